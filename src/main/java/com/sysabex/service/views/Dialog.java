package com.sysabex.service.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.UberService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for overlays added straight to the WindowManager as system alert windows. Each published
 * instance stays in sPublishedDialogs until dismissed.
 */
public abstract class Dialog extends FrameLayout {

	private static List<Dialog> sPublishedDialogs = new ArrayList<Dialog>();
	protected WindowManager mWindowManager;
	protected boolean mIsVisible = false;

	protected boolean mIsCancelable = true;

	public boolean getIsVisible() {
		return mIsVisible;
	}

	public boolean getIsCancelable() {
		return mIsCancelable;
	}

	public void setIsCancelable(boolean isCancelable) {
		mIsCancelable = isCancelable;
	}

	public Dialog(Context context, WindowManager windowManager) {
		super(context);

		mWindowManager = windowManager;
		// Runs from the base constructor, before subclass fields are initialised, so setLayout
		// must not rely on them.
		setLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsCancelable)
				dismiss();

			// Back is consumed even when not cancelable, so it never reaches views behind.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * set resource layout for a dialog
	 */
	protected abstract void setLayout();

	protected abstract void setup();

	public void dismiss() {
		try {
			mWindowManager.removeViewImmediate(this);
			// If removal throws, the dialog stays listed and marked visible.
			mIsVisible = false;
			sPublishedDialogs.remove(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void hideAllDialogs() {
		// The head entry is taken off first, so the loop ends even when a dismiss fails.
		while (sPublishedDialogs.size() > 0)
			sPublishedDialogs.remove(0).dismiss();
	}

	/**
	 * show dialog to the screen
	 */
	public void publish() {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);

		// Focus is needed for onKeyDown to receive the back key.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();

		layoutParams.screenOrientation = UberService.instance()
				.getCurrentOrientation();

		try {
			mWindowManager.addView(this, layoutParams);
			mIsVisible = true;
			sPublishedDialogs.add(this);
			// setup runs 100ms after the window is added, on the service handler. If addView
			// throws, setup never runs.
			UberService
					.instance()
					.getHandler()
					.postDelayed((new Runnable() {
						public void run() {
							View holder = Dialog.this
									.findViewById(R.id.layout_displayer);
							ViewGroup.LayoutParams params;
							if (holder != null) {
								params = holder.getLayoutParams();
								if (params == null)
									params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
											ViewGroup.LayoutParams.WRAP_CONTENT);

								holder.setLayoutParams(params);
							}

							Dialog.this.setup();
						}
					}), 100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void setText(TextView textView, String text) {
		// Empty or null text hides the view; a null view is ignored.
		if (TextUtils.isEmpty(text) || textView == null) {
			if (textView != null)
				textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
	}
}
