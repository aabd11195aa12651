/*
 * Shows a black header bar with back, action, back-to-app and user-image controls, each set from
 * XML attributes when the view is built. Clicks on those four controls go to one listener set with
 * setClickListener, while the read-more link opens an offline-mode info dialog. An offline line
 * starts from the current network state. It then follows NetworkStateChecker updates while the
 * view is attached, registering on attach and removing itself on detach, unless showing it has
 * been turned off.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.webapi.NetworkStateChecker;

public class UtHeader extends FrameLayout implements View.OnClickListener,
    NetworkStateChecker.NetworkStateListener {

  private Button mButtonBack;
  private CircularImageView mUserImage;
  private ImageTextButton mActionButton;
  private Button mBackToApp;
  private ViewGroup mOfflineLayout;
  private OnClickListener mListener;
  /**
   * Gates only the network-change updates; initViews sets the first visibility without looking at
   * it.
   */
  private boolean mCanShowOfflineIndicator = true;
  private TextView mReadMore;

  public UtHeader(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.ut_header, this);
    setBackgroundColor(getResources().getColor(R.color.ut_black));
    initViews();

    TypedArray typedArray = context.getTheme().obtainStyledAttributes(
        attrs, R.styleable.UtHeader, 0, 0);

    // Each attribute is applied only when present and non-empty, so otherwise the inflated
    // layout's values remain.
    if (typedArray.hasValue(R.styleable.UtHeader_title_text)) {
      String text = typedArray.getString(R.styleable.UtHeader_title_text);
      if (!TextUtils.isEmpty(text)) {
        mButtonBack.setText(text);
      }
    }

    if (typedArray.hasValue(R.styleable.UtHeader_action_text)) {
      String text = typedArray.getString(R.styleable.UtHeader_action_text);
      if (!TextUtils.isEmpty(text)) {
        mActionButton.setText(text);
      }
    }

    if (typedArray.hasValue(R.styleable.UtHeader_action_button_visible)) {
      boolean visible = typedArray.getBoolean(R.styleable.UtHeader_action_button_visible, false);
      // The visibility attributes can only make a control visible; false leaves the layout's own
      // visibility.
      if (visible) {
        mActionButton.setVisibility(View.VISIBLE);
      }
    }

    if (typedArray.hasValue(R.styleable.UtHeader_back_to_app_visible)) {
      boolean visible = typedArray.getBoolean(R.styleable.UtHeader_back_to_app_visible, false);
      if (visible) {
        mBackToApp.setVisibility(View.VISIBLE);
      }
    }

    if (typedArray.hasValue(R.styleable.UtHeader_back_visible)) {
      boolean visible = typedArray.getBoolean(R.styleable.UtHeader_back_visible, false);
      if (visible) {
        mButtonBack.setVisibility(View.VISIBLE);
      }
    }

    if (typedArray.hasValue(R.styleable.UtHeader_user_visible)) {
      boolean visible = typedArray.getBoolean(R.styleable.UtHeader_user_visible, false);
      if (visible) {
        mUserImage.setVisibility(View.VISIBLE);
      }
    }

    if (typedArray.hasValue(R.styleable.UtHeader_action_icon)) {
      Drawable icon = typedArray.getDrawable(R.styleable.UtHeader_action_icon);
      mActionButton.setImage(icon);
      mActionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_btn_background));

      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mActionButton.getLayoutParams();
      if (params == null) {
        params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
      }

      // Keeps the left and right margins and sets the top and bottom margins to 0.
      params.setMargins(
          params.leftMargin,
          0,
          params.rightMargin,
          0
      );
    }
    // Returns the styled attribute array to the system; it must not be read after this.
    typedArray.recycle();
  }

  public void setCanShowOfflinIndicator(boolean value) {
    mCanShowOfflineIndicator = value;
    // Either value hides the offline line now; the flag only decides whether later network changes
    // may show it again.
    if(mOfflineLayout != null) {
      mOfflineLayout.setVisibility(View.GONE);
    }
  }

  private void initViews() {
    mButtonBack = (Button) findViewById(R.id.back_btn);
    mActionButton = (ImageTextButton) findViewById(R.id.action_button);
    mUserImage = (CircularImageView) findViewById(R.id.user_img);
    mBackToApp = (Button) findViewById(R.id.back_to_app);
    mOfflineLayout = (ViewGroup) findViewById(R.id.offline_line);
    mReadMore = (TextView) findViewById(R.id.read_more);
    mReadMore.setOnClickListener(this);

    // The first visibility comes from the connectivity state at inflation time.
    if(!NetworkStateChecker.getInstance().isNetworkConnected()) {
      mOfflineLayout.setVisibility(View.VISIBLE);
    }
    else {
      mOfflineLayout.setVisibility(View.GONE);
    }

    mButtonBack.setOnClickListener(this);
    mActionButton.setOnClickListener(this);
    mBackToApp.setOnClickListener(this);
    mUserImage.setOnClickListener(this);
  }

  public void setUserHasData(boolean value) {
    if (mUserImage != null) {
      mUserImage.setHasData(value);
    }
  }

  public void setClickListener(OnClickListener listener) {
    mListener = listener;
  }

  public void setActionEnabled(boolean value) {
    if (mActionButton != null) {
      mActionButton.setEnabled(value);
    }
  }

  public void setTitleText(String text) {
    if (mButtonBack != null) {
      // The back button also shows the title; null becomes empty text.
      if (text == null) {
        text = "";
      }
      mButtonBack.setText(text);
    }
  }

  public void setActionButtonVisible(boolean value) {
    if (mActionButton == null) {
      return;
    }

    if (value) {
      mActionButton.setVisibility(VISIBLE);
    } else {
      mActionButton.setVisibility(GONE);
    }
  }

  @Override
  public void onClick(View v) {
    // The read-more link is handled here and never reaches the outside listener; other clicks are
    // dropped when no listener is set.
    if(v.getId() == R.id.read_more) {
      DialogUtils.showAlertDialog(getResources().getString(R.string.offline_mode_info),
          getResources().getString(R.string.ok),
          null);
    }
    else if (mListener != null) {
      mListener.onClick(v);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registers while attached and removes on detach, so a header that has left the window gets no
    // network updates.
    NetworkStateChecker.getInstance().addNetworkStateListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    NetworkStateChecker.getInstance().removeNetworkStateListener(this);
  }

  @Override
  public void onNetworkChanged(final boolean isNetworkEnabled) {
    // The change is posted through the service's handler instead of changing the view inside the
    // callback.
    UberService.instance().getHandler().post(new Runnable() {
      @Override
      public void run() {
        // When showing is turned off, network changes leave the offline line as it is.
        if(mCanShowOfflineIndicator) {
          mOfflineLayout.setVisibility((isNetworkEnabled) ? View.GONE : View.VISIBLE);
        }
      }
    });
  }
}
