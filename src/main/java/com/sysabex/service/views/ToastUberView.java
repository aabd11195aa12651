/*
 * Inflates a toast-style bubble with a text line and a left or a right arrow image. The arrows are
 * hidden whenever the bubble itself stops being visible, so each showing starts with no arrow
 * until setIsLeft picks one.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysabex.service.R;

public class ToastUberView extends FrameLayout {
  private ImageView mArrowLeft;
  private ImageView mArrowRight;
  private TextView  mTextView;
  private String    mText;

  public ToastUberView(Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.toast_uber, this);
    initViews();
  }

  public void setText(String value) {
    mText = value;
    if (mTextView != null) {
      mTextView.setText(mText);
    }
  }

  /**
   * Only turns an arrow on. The other arrow keeps whatever visibility it had, which
   * onVisibilityChanged resets when the bubble hides.
   */
  public void setIsLeft(boolean isLeft) {
    if (isLeft) {
      mArrowLeft.setVisibility(View.VISIBLE);
    } else {
      mArrowRight.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Reacts only to this view's own visibility, not to changes passed down from its ancestors.
    if (visibility != View.VISIBLE && changedView == this) {
      mArrowRight.setVisibility(GONE);
      mArrowLeft.setVisibility(GONE);
    }
  }

  private void initViews() {
    mArrowLeft = (ImageView) findViewById(R.id.arrow_left);
    mArrowRight = (ImageView) findViewById(R.id.arrow_right);
    mTextView = (TextView) findViewById(R.id.text);
    // Reapplies text stored before the views were found; an empty or null value leaves the
    // layout's text.
    if (!TextUtils.isEmpty(mText)) {
      mTextView.setText(mText);
    }
  }
}
