package com.sysabex.service.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysabex.service.R;

public class ImageTextButton extends FrameLayout {
	private FrameLayout mMainLayout;
	private TextView mText;
	private ImageView mImage;

	public ImageTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.image_text_view, this);

		mMainLayout = (FrameLayout) findViewById(R.id.main_layout);
		// Padding from XML moves to the inner layout and is cleared here, so it is not applied
		// twice.
		mMainLayout.setPadding(getPaddingLeft(), getPaddingTop(),
				getPaddingRight(), getPaddingBottom());
		setPadding(0, 0, 0, 0);

		mImage = (ImageView) findViewById(R.id.image);
		mText = (TextView) findViewById(R.id.text);

		TypedArray attributes = context.getTheme()
				.obtainStyledAttributes(attrs,
                        R.styleable.ImageTextButton, 0, 0);

		// The image attribute wins; text is read only when no image is given.
		if (attributes.hasValue(R.styleable.ImageTextButton_image)) {
			Drawable image = attributes
					.getDrawable(R.styleable.ImageTextButton_image);
			this.setImage(image);
		} else if (attributes.hasValue(R.styleable.ImageTextButton_text)) {
			String text = attributes
					.getString(R.styleable.ImageTextButton_text);
			this.setText(text);
		}
		attributes.recycle();
	}

	/**
	 * Null is ignored, and the view is only ever shown, never hidden, so earlier content stays.
	 */
	public void setImage(Drawable image) {
		if (image != null) {
			mImage.setImageDrawable(image);
			mImage.setVisibility(View.VISIBLE);
		}
	}

	public void setText(String text) {
		if (!TextUtils.isEmpty(text)) {
			// Upper-cased with the default locale.
			mText.setText(text.toUpperCase());
			mText.setVisibility(View.VISIBLE);
		}
	}
}
