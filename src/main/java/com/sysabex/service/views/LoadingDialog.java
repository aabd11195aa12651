package com.sysabex.service.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysabex.service.R;

public class LoadingDialog extends Dialog {
	private String mText;

	public LoadingDialog(Context context, WindowManager windowManager) {
		super(context, windowManager);
	}

	public LoadingDialog(Context context, WindowManager windowManager, String text) {
		super(context, windowManager);
		// Set after the base constructor has already run setLayout, so only setup can read it.
		mText = text;
	}

	@Override
	protected void setLayout() {
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(R.layout.loading_dialog, this);
	}

	@Override
	protected void setup() {
		try {
			// Falls back to the loading string when no text was given.
			if (!TextUtils.isEmpty(mText))
				((TextView)findViewById(R.id.loading)).setText(mText);
			else
				((TextView)findViewById(R.id.loading)).setText(getContext().getResources()
                        .getString(R.string.loading));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
