/*
 * Shows a confirmation dialog from a layout with a title, a message, an always-visible confirm
 * button and an optional second button. Callers store texts and click actions through the setters;
 * setup copies the texts into the inflated views and hooks up the buttons. Each button runs its
 * stored action, if any, and then dismisses. Tapping the shadow view dismisses only when the
 * dialog is cancelable.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sysabex.service.R;

public class AlertDialog extends Dialog implements View.OnClickListener {

    private String mMessage;
    private String mTitle;
    private Runnable mOkClick;
    private Runnable mNoClick;
    private String mYesText;
    private String mNoText;

    public AlertDialog(Context context, WindowManager windowManager) {
        super(context, windowManager);
    }

    public void setMessage(String value) {
        mMessage = value;
    }

    public void setTitle(String value) {
        mTitle = value;
    }

    public void setOkRunnable(Runnable value) {
        mOkClick = value;
    }

    public void setNoRunnable(Runnable value) {
        mNoClick = value;
    }

    public void setYesText(String value) {
        mYesText = value;
    }

    public void setNoText(String value) {
        mNoText = value;
    }

    @Override
    public void onClick(View v) {
        // Only the shadow view is registered with this listener, in setup; the buttons use their
        // own listeners.
        if (v.getId() == R.id.shadow && mIsCancelable) {
            dismiss();
        }
    }

    @Override
    protected void setLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.alert_dialog, this);
    }

    @Override
    protected void setup() {

        View shadow = findViewById(R.id.shadow);
        if (shadow != null) {
            shadow.setOnClickListener(this);
        }

        // Texts are read here, so setters called after setup has run do not change what is shown,
        // whereas the click actions are read only when a button is clicked.
        setText((TextView) findViewById(R.id.title), mTitle);
        setText((TextView) findViewById(R.id.message), mMessage);

        Button ok = (Button) findViewById(R.id.ok_btn);
        Button no = (Button) findViewById(R.id.cancel_btn);

        ok.setVisibility(View.VISIBLE);
        // A null or empty yes text keeps the label from the layout; any other text is shown
        // upper-cased, e.g. "Save" as "SAVE".
        if (!TextUtils.isEmpty(mYesText)) {
            ok.setText(mYesText.toUpperCase());
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before dismiss; a null action just dismisses.
                if (mOkClick != null) {
                    mOkClick.run();
                }
                dismiss();
            }
        });

        // The second button appears only when a no text is set; without one it is GONE and
        // mNoClick can never run.
        if (!TextUtils.isEmpty(mNoText)) {
            no.setVisibility(View.VISIBLE);
            no.setText(mNoText.toUpperCase());
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNoClick != null) {
                        mNoClick.run();
                    }
                    dismiss();
                }
            });
        } else {
            no.setVisibility(View.GONE);
        }
    }
}
