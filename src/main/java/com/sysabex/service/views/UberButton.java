/*
 * Shows a button whose drawable state follows a SliderState value, through one custom state
 * attribute per enum constant. setState stores the state and rebuilds the drawable state. It also
 * adds a spinning loading image for PHOTO_CAM, PHOTO_CAM_PRESSED and VIDEO_CAM_STOP, and removes
 * the spin when leaving PHOTO_CAM or VIDEO_CAM_STOP. setTransparent fades the whole button between
 * full and half alpha with an optional delay, and breakDelay cancels that animation.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sysabex.service.R;
import com.sysabex.service.model.SliderState;

public class UberButton extends FrameLayout {

  private static final float ALPHA_TRANSPARENT = 0.5f;
  private static final float ALPHA_FULL = 1.0f;

  /**
   * Each array holds one custom attribute that onCreateDrawableState merges in for the matching
   * SliderState.
   */
  private static int[] DISABLED_STATE = {R.attr.state_disabled};
  private static int[] LOADING_STATE = {R.attr.state_loading};
  private static int[] NORMAL_STATE = {R.attr.state_normal};
  private static int[] PRESSED_STATE = {R.attr.state_pressed};
  private static int[] PHOTO_CAM_STATE = {R.attr.state_photo_cam};
  private static int[] PHOTO_CAM_PRESSED_STATE = {R.attr.state_photo_cam_pressed};
  private static int[] VIDEO_CAM_PLAY_STATE = {R.attr.state_video_cam_play};
  private static int[] VIDEO_CAM_PLAY_PRESSED_STATE = {R.attr.state_video_cam_play_pressed};
  private static int[] VIDEO_CAM_STOP_STATE = {R.attr.state_video_cam_stop};
  private static int[] VIDEO_CAM_STOP_PRESSED_STATE = {R.attr.state_video_cam_stop_pressed};

  private ImageView mLoadingView;

  private SliderState mState = SliderState.NORMAL;

  /**
   * Last transparency requested; repeated calls with the same value do nothing.
   */
  private boolean mIsTransparent = false;

  public UberButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setTransparent(boolean isTransparent, long delay) {
    if (mIsTransparent != isTransparent) {
      mIsTransparent = isTransparent;

      // The flag is updated before this check, so in PHOTO_CAM or PHOTO_CAM_PRESSED a request to
      // fade out is recorded but no fade runs.
      final float alpha = isTransparent ? ALPHA_TRANSPARENT : ALPHA_FULL;

      if (alpha == ALPHA_TRANSPARENT && (mState == SliderState.PHOTO_CAM
          || mState == SliderState.PHOTO_CAM_PRESSED)) {
        return;
      }
      // The animation always starts at full alpha, and fill-after keeps the end alpha on screen
      // once it finishes.
      AlphaAnimation animation = new AlphaAnimation(ALPHA_FULL, alpha);
      animation.setFillAfter(true);
      animation.setFillEnabled(true);
      animation.setDuration(500);

      // Only the fade out waits for the delay; fading back in starts at once.
      if (isTransparent) {
        animation.setStartOffset(delay);
      }

      startAnimation(animation);
    }
  }

  public void breakDelay(){
    // Removing the animation also drops its kept end alpha and any pending start offset, so the
    // button draws at full alpha again.
    clearAnimation();
  }

  public void setState(SliderState state) {
    // The spinner is stopped and hidden only when leaving PHOTO_CAM or VIDEO_CAM_STOP for another
    // state.
    if (mState == SliderState.PHOTO_CAM && state != SliderState.PHOTO_CAM
        || mState == SliderState.VIDEO_CAM_STOP && state != SliderState.VIDEO_CAM_STOP) {
      clearAnimation();
      if (mLoadingView != null) {
        mLoadingView.clearAnimation();
        mLoadingView.setVisibility(GONE);
      }
    }
    mState = state;

    drawableStateChanged();
    // Makes the view call onCreateDrawableState again, so the background picks up the custom state
    // for mState.
    refreshDrawableState();

    if (mState == SliderState.PHOTO_CAM || mState == SliderState.PHOTO_CAM_PRESSED
        || mState == SliderState.VIDEO_CAM_STOP) {
      showLoadingView();
    }
  }

  private void showLoadingView() {
    // The spinner is created and added once, then reused by showing it again on later calls.
    if (mLoadingView == null) {
      mLoadingView = new ImageView(getContext());
      LayoutParams params = new LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      mLoadingView.setLayoutParams(params);
      mLoadingView.setImageDrawable(getResources().getDrawable(R.drawable.load));
      addView(mLoadingView);
    } else {
      mLoadingView.setVisibility(VISIBLE);
    }

    RotateAnimation animation;

    // Turns around its own centre, one full turn per second, at a steady speed and with no end.
    animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    animation.setRepeatCount(RotateAnimation.INFINITE);
    animation.setDuration(1000);
    animation.setInterpolator(new LinearInterpolator());
    mLoadingView.startAnimation(animation);
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // One extra slot is reserved because each case below merges exactly one custom attribute.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

    // With a null state only the base view states are returned.
    if (mState != null) {
      switch (mState) {
        case PRESSED:
          mergeDrawableStates(drawableState, PRESSED_STATE);
          break;
        case DISABLED:
          mergeDrawableStates(drawableState, DISABLED_STATE);
          break;
        case NORMAL:
          mergeDrawableStates(drawableState, NORMAL_STATE);
          break;
        case LOADING:
          mergeDrawableStates(drawableState, LOADING_STATE);
          break;
        case PHOTO_CAM:
          mergeDrawableStates(drawableState, PHOTO_CAM_STATE);
          break;
        case PHOTO_CAM_PRESSED:
          mergeDrawableStates(drawableState, PHOTO_CAM_PRESSED_STATE);
          break;
        case VIDEO_CAM_PLAY:
          mergeDrawableStates(drawableState, VIDEO_CAM_PLAY_STATE);
          break;
        case VIDEO_CAM_PLAY_PRESSED:
          mergeDrawableStates(drawableState, VIDEO_CAM_PLAY_PRESSED_STATE);
          break;
        case VIDEO_CAM_STOP:
          mergeDrawableStates(drawableState, VIDEO_CAM_STOP_STATE);
          break;
        case VIDEO_CAM_STOP_PRESSED:
          mergeDrawableStates(drawableState, VIDEO_CAM_STOP_PRESSED_STATE);
          break;
      }
    }

    return drawableState;
  }
}
