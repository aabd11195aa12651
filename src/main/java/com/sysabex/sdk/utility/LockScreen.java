/*
 * Builds a dimmed, nearly opaque overlay in code, with a centred message and a single button. A
 * button press runs the Runnable given at construction. While the view has key focus, the back key
 * is swallowed and its release is reported to an optional listener. Whoever shows the overlay
 * decides what either action does.
 */
package com.sysabex.sdk.utility;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-screen view that covers the app with a message and one button.
 */
public class LockScreen extends FrameLayout {

    public interface OnBackPressed {
        void onBackPressed();
    }

    private OnBackPressed mListener;

    public LockScreen(Context context, String message, String buttonText, final Runnable onClick) {
        super(context);
        // Alpha 0xEE of 0xFF leaves the app faintly visible behind the overlay.
        setBackgroundColor(Color.argb(0xEE, 0x20, 0x20, 0x20));
        // Touches end here, so the app underneath can't be used.
        setClickable(true);

        // 24 dp in pixels for this screen, for example 72 px at density 3.0. It serves both as the
        // padding and as the gap above the button.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageView.setGravity(Gravity.CENTER);
        content.addView(messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button button = new Button(context);
        button.setText(buttonText);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.run();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        content.addView(button, buttonParams);

        // The content spans the full width and is centred vertically by the frame's gravity.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setListener(OnBackPressed listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key release calls the listener, so one press reports once. Down and up are
            // both consumed, so back does not go on to the default handling through this view.
            if (event.getAction() == KeyEvent.ACTION_UP && mListener != null) {
                mListener.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
