/*
 * Shows a page for editing one text value. It displays the given text, uses the title as header
 * and as an italic hint, and opens the soft keyboard. The result goes to OnTextEditedListener
 * together with the relatedTextView id passed in, so one listener can serve several fields. The
 * action button saves. Back, from the hardware key through onKey or from the controller, asks to
 * save only when the text changed. Both ways out hide the keyboard first.
 */
package com.sysabex.service.controllers;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sysabex.service.R;
import com.sysabex.service.utils.DialogUtils;

public class EditTextController extends Controller implements View.OnKeyListener {

    private String mTitle = "";
    private EditText mEditText;
    private OnTextEditedListener mListener;
    /**
     * Opaque id passed back unchanged in onTextEdited.
     */
    private int mRelatedTextView;
    private String mText = "";

    public EditTextController(String title,
                              String text,
                              int relatedTextView,
                              OnTextEditedListener listener) {
        mTitle = title;
        mListener = listener;
        mRelatedTextView = relatedTextView;
        mText = text;
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();

        if (viewId == R.id.action_button) {
            save();
        } else {
            super.onClick(view);
        }
    }

    //region Helpers:

    private void save() {
        InputMethodManager mgr = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        // A null listener means Save only closes the page.
        if (mListener != null
                && mEditText.getText() != null
                && mEditText.getText().toString() != null) {
            mListener.onTextEdited(mRelatedTextView, mEditText.getText().toString());
        }

        // Calls the superclass directly, so saving never triggers this class's unsaved-changes
        // prompt.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        InputMethodManager mgr = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        // A prompt appears whenever the edited text differs from the original. For example, "abc"
        // kept as "abc" closes at once, while "abc" changed to "abd" asks.
        if ((TextUtils.isEmpty(mText)
                && !TextUtils.isEmpty(mEditText.getText().toString()))
                || !mText.equals(mEditText.getText().toString())) {

            DialogUtils.showAlertDialog("",
                    getResourceString(R.string.want_save_changes),
                    getResourceString(R.string.yes),
                    getResourceString(R.string.no),
                    new Runnable() {

                        @Override
                        public void run() {
                            save();
                        }
                    },
                    new Runnable() {

                        @Override
                        public void run() {
                            // No calls the superclass method so the prompt is not shown again.
                            EditTextController.super.onBackPressed();
                        }
                    }, false);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only key-down events are handled: Back is consumed and routed to onBackPressed, other
        // keys go to the view's onKeyDown, and key-up returns false for default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            } else {
                return v.onKeyDown(keyCode, event);
            }
        }

        return false;
    }

    //endregion

    @Override
    protected int getLayoutId() {
        return R.layout.edit_text_view;
    }

    @Override
    public void initViews() {
        mEditText = (EditText) mParent.findViewById(R.id.edit_text);

        if (mHeader != null) {
            mHeader.setClickListener(this);

            if (!TextUtils.isEmpty(mTitle)) {
                mHeader.setTitleText(mTitle);
            }
        }

        mEditText.setText(mText);
        mEditText.setHint(Html.fromHtml("<i>" + mTitle + "</i>"));
        mEditText.setOnKeyListener(this);
        mEditText.setFocusable(true);
        mEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);

        if (!TextUtils.isEmpty(mText)) {
            // Puts the caret after the existing text.
            mEditText.setSelection(mText.length(), mText.length());
        }

        if (mHeader != null) {
            mHeader.setTitleText(mTitle);
        }
    }

    //region Text Edited Listener:
    public interface OnTextEditedListener {
        /**
         * Receives the id given to the constructor and the edited text.
         */
        public void onTextEdited(int id, String text);
    }
    //endregion
}
