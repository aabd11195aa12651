/*
 * Draws a floating button in a system overlay window that the service owns, plus a full-screen
 * menu that grows out of that button. Touches on the button move the window through the service's
 * shared layout params; a tap is dispatched by the current SliderState to a screenshot, a video
 * start or stop, or opening and closing the menu. Opening the menu stretches the window to full
 * screen, animates it and loads a StartController into the menu layout. Closing it shrinks the
 * window back to the saved location, or removes the button, depending on the activation mode. Most
 * UI work is posted to the service's Handler, and a second overlay window (UtServiceView) takes
 * window focus from this one while it is published.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.utils.PreferenceCache;
import com.sysabex.service.ISysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.StartController;
import com.sysabex.service.controllers.UserController;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.model.User;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.utils.AnimationHelper;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.BitmapLoader;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.webapi.NetworkStateChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * One onTouch handler serves the button, the main layout, the menu layout and the offline icon,
 * and it tells them apart by the View argument; onClick serves the button and the user icon.
 */
public class UberView extends FrameLayout implements NetworkStateChecker.NetworkStateListener, View.OnClickListener, View.OnTouchListener {
	
	private final String TAG = "UberView";
	
	/**
	 * Cap on mMovePath: when a sixth event is added, the oldest is dropped, so flyToBorder sees at
	 * most the last five positions of a drag.
	 */
	private final int MAX_PATH_COUNT = 5;
	
	/**
	 * Created lazily in publishUtPage and set back to null in removeUtPage; mUtPageParams is
	 * created together with it and reused for every add or update.
	 */
	private UtServiceView mUtPageView;
	private WindowManager.LayoutParams mUtPageParams;
	
	private ImageView mOfflineIcon;
	private UberButton mUberButton;	
	private ProgressBar mProgress;
	private ViewGroup mMenuLayout;
	private ViewGroup mMainLayout;
	/**
	 * Set to true at the start of showMenu and to false in hideMenu before the close animation
	 * runs; while it is true, drags do not move the window and the back key closes the menu.
	 */
	private boolean mIsMenuOpened = false;
	private View mOfflineIndicator;
	private View mPointer;
	
	/**
	 * Starts at 0x0, so the first setScreenSize call skips the proportional rescaling of the
	 * window position.
	 */
	private Point mScreenSize = new Point();
	/**
	 * Top-left corner that the window returns to when the menu closes (wrapViews); it is set from
	 * preferences on attach, at the end of a drag while the menu is closed, and by flyToBorder.
	 */
	private Point mLocationOnScreen = new Point();
	
	/**
	 * Logical state; the button may briefly show a pressed variant, and ACTION_UP and hideMenu put
	 * it back to this value.
	 */
	private SliderState mState = SliderState.NORMAL;

	private CircularImageView mUserIcon;
	
	private Bitmap mUserBitmap;
	private ViewGroup mContentHolder;
	
	/**
	 * A copy taken with MotionEvent.obtain, because the framework reuses the event object it
	 * passes to onTouch.
	 */
	private MotionEvent mCurrentDownEvent;
	private List<MotionEvent> mMovePath = new ArrayList<MotionEvent>();
	/**
	 * Becomes true once the drag leaves the touch slop and stays true until the next ACTION_DOWN;
	 * it decides between a tap and a fling.
	 */
	private boolean mWasMovement = false;
	private int mTouchSlop = 0;	
	
	/**
	 * Created on the first sound played while the notification volume is above zero, then reused
	 * for later sounds.
	 */
	private MediaPlayer mShootSound;
	
	/**
	 * Hint window shown next to the button; it is removed by the next ACTION_DOWN or by the 4000
	 * ms delayed hideCameraToast, whichever comes first.
	 */
	private ToastUberView mCameraToast;
	
	/**
	 * Delay in milliseconds passed to UberButton.setTransparent when the button returns to its
	 * idle look.
	 */
	private long DEFAULT_TRANSPARENT_DELAY =  1000;

	private ISysabexService mService;
				
	/**
	 * The layout is inflated into this FrameLayout before initViews, because initViews looks up
	 * the inflated children by id. The theme is set on the context before inflation, and the view
	 * starts GONE until onAttachedToWindow or showMenu makes it visible.
	 */
	public UberView(Context context) {
		super(context);
		
		context.setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
		
		mService = UberService.instance();
		
		LayoutInflater.from(context).inflate(R.layout.uber_view, this);

		ViewConfiguration conf = ViewConfiguration.get(context);
		// Window touch slop in pixels, scaled for the screen density; onTouch compares its square
		// with the squared drag distance.
		mTouchSlop = conf.getScaledWindowTouchSlop();
		
		initViews();
		
		setVisibility(View.GONE);
	}
	
	public boolean isAddedToWindow() {
		return getParent() != null;
	}
	
	private Handler handler() {
		return mService.getHandler();
	}
	
	public boolean isMenuOpened() {
		return mIsMenuOpened;
	}
	
	/**
	 * True only when the page view exists, has a parent and is VISIBLE.
	 */
	public boolean isUTPageVisible() {
		return getUtPageView() != null && getUtPageView().isAddedToWindow() && getUtPageView().getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Called with the new display size, for example after rotation, so the button keeps its
	 * relative position.
	 */
	public void setScreenSize(Point size) {
		
		// Uses the old size, so it must run before mScreenSize is overwritten. Example: old
		// 1080x1920 with params at (540, 960) and new 1920x1080 gives newX = 540*1920/1080 = 960
		// and newY = 960*1080/1920 = 540. Multiplying before dividing keeps integer precision.
		if (mScreenSize != null && mScreenSize.x > 0 && mScreenSize.y > 0)
		{
			WindowManager.LayoutParams params = mService.getParams();
			int newX = params.x * size.x / mScreenSize.x;
			int newY = params.y * size.y / mScreenSize.y;
			updatePosition(newX, newY);
		}

		mScreenSize = new Point(size.x, size.y);	

		if (mLocationOnScreen == null ) {
			updatePosition(size.x - getCalculatedWidth(), 0);			
			mLocationOnScreen = new Point(size.x - getCalculatedWidth(), 0);
		}

		if (mUtPageView != null) {
			mUtPageView.setScreenSize(size);
		}
	}
	
	public Point getSavedLocation() {
		return mLocationOnScreen;
	}
	
	/**
	 * isAppRecall stops the button from being removed when the state change does not come from the
	 * user's own action.
	 */
	public void setState(SliderState state, boolean isAppRecall) {		
		
		ActivationMode activationMode = mService.getActivationMode();
		// Leaving any of the six camera states (photo, video play or video stop, pressed or not)
		// for a non-camera state removes the button in the Manually and Manual activation modes,
		// unless this is an app recall.
		if ((mState == SliderState.PHOTO_CAM_PRESSED || mState == SliderState.PHOTO_CAM || 
			 mState == SliderState.VIDEO_CAM_PLAY || mState == SliderState.VIDEO_CAM_PLAY_PRESSED || 
			 mState == SliderState.VIDEO_CAM_STOP || mState == SliderState.VIDEO_CAM_STOP_PRESSED) &&
			(state != SliderState.PHOTO_CAM && state != SliderState.PHOTO_CAM_PRESSED && 
			 state != SliderState.VIDEO_CAM_PLAY && state != SliderState.VIDEO_CAM_PLAY_PRESSED && 
			 state != SliderState.VIDEO_CAM_STOP && state != SliderState.VIDEO_CAM_STOP_PRESSED)) {
			if ((activationMode == ActivationMode.Manually || activationMode == ActivationMode.Manual) &&
				!isAppRecall){
				mService.removeUberButton();
			}
		}
		 
		mState = state;
		if (mUberButton != null) {
			mUberButton.setState(state);
		}
		
		// Camera states and DISABLED close an open menu, so the button goes back to its small form
		// with the new look.
		if (mIsMenuOpened && (state == SliderState.PHOTO_CAM || state == SliderState.PHOTO_CAM_PRESSED || 
							  state == SliderState.DISABLED || state == SliderState.VIDEO_CAM_PLAY ||
							  state == SliderState.VIDEO_CAM_PLAY_PRESSED || state == SliderState.VIDEO_CAM_STOP ||
							  state == SliderState.VIDEO_CAM_STOP_PRESSED)) {
			hideMenu();																
		}
		
		// The progress bar shows only in LOADING; every other state hides it.
		setProgressVisibility(mState == SliderState.LOADING ? View.VISIBLE : View.GONE);
	}
	
	private void setProgressVisibility(int visibility) {
		if (mProgress != null) {
			mProgress.setVisibility(visibility);
		}
	}
	
	public SliderState getState() {
		return mState;
	}
	
	public boolean isLocked() {
		return mUtPageView != null ? mUtPageView.getIsLocked() : false;
	}
	
	public void setMainLayoutVisibility(int visibility) {
		if (mMainLayout != null) {
			mMainLayout.setVisibility(visibility);
		}
	}
	
	/**
	 * Intrinsic width of the ut_button drawable, loaded from resources on each call; all position
	 * math uses it as the button size.
	 */
	public int getCalculatedWidth() {
		Drawable drawable = getResources().getDrawable(R.drawable.ut_button);
		return  drawable.getIntrinsicWidth();
	}
	
	public UtServiceView getUtPageView() {
		return mUtPageView;
	}
	
	/**
	 * Restores the overlay after the host resumes. It can republish the UT page, re-apply a camera
	 * look to the button and, in NORMAL, start the fade to transparent.
	 */
	public void onResume() {
		Log.i(TAG, "onResume()");
		Controller currentController = Controller.getCurrent();
		//если текущий контрoоллер - юзера, то стрелочку вернуть обратно
		if (currentController != null && currentController instanceof UserController) { 
			Log.i(TAG, "mCurrentController != null && mCurrentController instanceof UserController");
			moveArrow(0, -getCalculatedWidth());
		}
		
		// Only an enabled controller other than StartController needs the separate page window;
		// StartController is shown inside the menu layout.
		currentController = Controller.getCurrent();
		if (currentController != null && 
				!(currentController instanceof StartController) && currentController.isEnabled()) {
			Log.i(TAG, "mUtPageVisible");
			publishUtPage();
		}
		
		if (mState == SliderState.PHOTO_CAM || mState == SliderState.VIDEO_CAM_PLAY || mState == SliderState.VIDEO_CAM_STOP) {
			mUberButton.setState(mState);
		}
		
		if (mState == SliderState.NORMAL) {
			mUberButton.setTransparent(true, DEFAULT_TRANSPARENT_DELAY);
		}
	}

	/**
	 * Does nothing while the service is locked. onTouch also calls this directly after a tap
	 * without movement, and for the two layouts neither id matches, so nothing happens.
	 */
	@Override
	public void onClick(View v) {
		if (mService.getIsLocked()) return;
		
		int id = v.getId();
		if (id == R.id.uber_button) {			
			// From PHOTO_CAM or PHOTO_CAM_PRESSED a tap takes a screenshot; VIDEO_CAM_PLAY and
			// VIDEO_CAM_STOP start or stop recording; any other enabled state, including PRESSED
			// and the pressed video states, toggles the menu through onLogoClick.
			if (mState == SliderState.LOADING || mState == SliderState.DISABLED) return;
			
			if (mState == SliderState.PHOTO_CAM || mState == SliderState.PHOTO_CAM_PRESSED) {
				takeScreenshot();
			} else if (mState == SliderState.VIDEO_CAM_PLAY) {
				startRecordVideo();
			} else if (mState == SliderState.VIDEO_CAM_STOP) {
				stopRecordVideo();
			} else {
				onLogoClick();
			}
		} else if (id == R.id.user_img) {				
			// The user icon switches to UserController only when it is not already current; the
			// arrow slides from 0 to minus one button width.
			if (!(Controller.getCurrent() instanceof UserController)) {
				handler().post(new Runnable() {
					
					@Override
					public void run() {
						moveArrow(0, -getCalculatedWidth());
						mUberButton.setState(SliderState.NORMAL);
						setController(new UserController());
					}
				});
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
				
		switch(action) {
			case MotionEvent.ACTION_DOWN: {
				
				// Any touch first removes a camera hint that is still showing.
				if (mCameraToast != null)  {
					try {
						mService.getWindowManager().removeViewImmediate(mCameraToast);
						mCameraToast = null;
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}

				mCurrentDownEvent = MotionEvent.obtain(event);		
				mWasMovement = false;				
				
				// The button shows the pressed variant of its current state; the logical mState
				// stays the same. breakDelay and setTransparent(false, 0) make it opaque at once.
				if (v == mUberButton) {
					if (mState == SliderState.PHOTO_CAM) {
						mUberButton.setState(SliderState.PHOTO_CAM_PRESSED);
					} else if (mState == SliderState.VIDEO_CAM_PLAY) {
						mUberButton.setState(SliderState.VIDEO_CAM_PLAY_PRESSED);
					} else if (mState == SliderState.VIDEO_CAM_STOP) {
						mUberButton.setState(SliderState.VIDEO_CAM_STOP_PRESSED);
					} else if (mState != SliderState.DISABLED) {
						mUberButton.setState(SliderState.PRESSED);
					}

					mUberButton.breakDelay();
					mUberButton.setTransparent(false, 0);
				}

				// A touch on the dimmed area outside the menu content closes the menu.
				if (v == mMainLayout || v == mMenuLayout) {
					boolean onContent = wasTapOnContent((int) event.getRawX(), (int) event.getRawY());
					if (!onContent) {
						hideMenu();
					}
				}				
				break;
			}
				
			case MotionEvent.ACTION_MOVE: {
								
				if (!mWasMovement) {
					// Compares squared lengths, so no square root is needed. With a slop of 16 the
					// limit is 256: a drag of (10, 12) gives 244 and is still a tap, while (12,
					// 12) gives 288 and counts as movement.
					int x = (int) (event.getRawX() - mCurrentDownEvent.getRawX());
					int y = (int) (event.getRawY() - mCurrentDownEvent.getRawY());						
					int distance = (x*x) + (y*y);						
					mWasMovement = (distance > mTouchSlop*mTouchSlop);
				}
				
				// The window is dragged only while the menu is closed. The finger is kept at the
				// bottom centre of the button: with a 120x120 button and a touch at (500, 800),
				// the window moves to (440, 680).
				if (!mIsMenuOpened) {
					mMovePath.add(MotionEvent.obtain(event));
						
					if (mMovePath.size() > MAX_PATH_COUNT) {
						mMovePath.remove(0);
					}
						
					int x = (int) event.getRawX() - (int) (getCalculatedWidth() * 0.5);
					int y = (int) event.getRawY() - getCalculatedHeight();

					updatePosition(x, y);
					
				}
				
				break;
			}
			
			case MotionEvent.ACTION_UP: 
			case MotionEvent.ACTION_CANCEL: {		
												
				// Puts the button back from its pressed variant to the logical state.
				mUberButton.setState(mState);
				
				mMovePath.add(MotionEvent.obtain(event));
					
				if (mMovePath.size() > MAX_PATH_COUNT) {
					mMovePath.remove(0);
				}

				// Same bottom-centre offset as during the drag; the width is halved with integer
				// division before the float subtraction.
				float x = event.getRawX() - getCalculatedWidth() / 2;
				float y = event.getRawY() - getCalculatedHeight();				

				// While the menu is open, the window is full screen at (0, 0), so the saved
				// location is not updated.
				if (!mIsMenuOpened) {	
					mLocationOnScreen = new Point((int)x, (int)y);						
				}
				
				if (!mWasMovement) {
					onClick(v);
				}	
				else {
					// After a drag, the button flies on toward the screen edge and starts fading
					// after 3000 ms.
					flyToBorder();	
					mUberButton.setTransparent(true, 3000);
				}
				
				// The path belongs to one gesture and is cleared after each release.
				mMovePath.clear();	
				return true;
			}
		}					
		
		return false;
	}

	
	/**
	 * Uses the content holder's on-screen origin, but takes the size from the menu layout's first
	 * child, or from the menu layout itself when it has no children. Strict comparisons put the
	 * edge pixels outside. If there is no content holder, the result is false and the caller hides
	 * the menu.
	 */
	private boolean wasTapOnContent(int x, int y) {
		boolean result = false;
		
		if (mContentHolder != null) {
			
			int[] location = new int[2];
			mContentHolder.getLocationOnScreen(location);
		
			int viewX = location[0];
			int viewY = location[1];
			int viewHeight = mMenuLayout.getChildCount() > 0 ? 
					mMenuLayout.getChildAt(0).getMeasuredHeight() : 
					mMenuLayout.getMeasuredHeight();
							
			int viewWidth = mMenuLayout.getChildCount() > 0 ? 
					mMenuLayout.getChildAt(0).getMeasuredWidth() : 
					mMenuLayout.getMeasuredWidth();
					
			result = x > viewX && x < (viewX + viewWidth) && y > viewY && y < (viewY + viewHeight);	
		}
		
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu and consumes the key; every other key returns false.
		if (mIsMenuOpened && keyCode == KeyEvent.KEYCODE_BACK)
		{
			hideMenu();
			return true;
		}
		
		return false;
	}

	private void showAlert(String msg) {
		DialogUtils.showAlertDialog(msg, getResources().getString(R.string.ok), null);
	}
	
	/**
	 * Does nothing while the service is locked; the rest runs as a post on the service handler.
	 */
	public void takeScreenshot(){		  
		if (mService.getIsLocked()) return;
		
		handler().post(new Runnable() {
			
			@Override
			public void run() {
				if (mState == SliderState.PHOTO_CAM || mState == SliderState.PHOTO_CAM_PRESSED)
				{
					// Leaving the photo state goes through setState, which in the manual
					// activation modes also removes the button.
					setState(SliderState.NORMAL, false);					
				}

				// When the attachment limit is reached, only an alert is shown, and neither the
				// view nor the state changes back.
				if (!AttachmentHelper.canAddScreenshot()) {
					String msg = String.format(getResources().getString(R.string.attach_number_warning), AttachmentHelper.MaxAttachmentCount);
					showAlert(msg);
					return;	
				}

				// The view is hidden first, and the sound and intent follow 100 ms later, so the
				// GONE state has time to take effect before the screenshot intent is sent.
				setVisibility(View.GONE);

				handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						shootSound();
						mService.sendScreenshotIntent();
					}
				}, 100);
			}
		});
	}
	
	/**
	 * Checks the video limit first and then the total attachment limit; if either fails, an alert
	 * is shown and nothing else happens.
	 */
	public void startRecordVideo() {
		if (mService.getIsLocked()) return;
		
		if (!AttachmentHelper.canRecordVideo()) {
			String msg = getResources().getString(R.string.attach_video_number_warning);
			showAlert(msg);
			return;
		}
		
		if (!AttachmentHelper.canAddScreenshot()) {
			String msg = String.format(getResources().getString(R.string.attach_number_warning), AttachmentHelper.MaxAttachmentCount);
			showAlert(msg);
			return;											
		}
		
		// Moves from play to stop, so the next tap stops the recording. Both are camera states, so
		// setState does not remove the button. Unlike screenshots and stopping, the view stays
		// visible.
		if (mState == SliderState.VIDEO_CAM_PLAY || mState == SliderState.VIDEO_CAM_PLAY_PRESSED) {
			setState(SliderState.VIDEO_CAM_STOP, false);
		}

		handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				shootSound();
				mService.sendStartRecordVideoIntent();
			}
		}, 100);	
	}

	/**
	 * Leaving VIDEO_CAM_STOP for NORMAL goes through setState, which in the manual modes removes
	 * the button. The view is then hidden, and the stop intent is sent 100 ms later.
	 */
	public void stopRecordVideo() {
		if (mService.getIsLocked()) return;
		
		if (mState == SliderState.VIDEO_CAM_STOP || mState == SliderState.VIDEO_CAM_STOP_PRESSED) {
			setState(SliderState.NORMAL, false);				
		}

		setVisibility(View.GONE);

		handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				shootSound();
				mService.sendStopRecordVideoIntent();
			}
		}, 100);
	}

	/**
	 * Acts only when Controller.getCurrent() returns a controller, and then initializes that
	 * current controller into the menu layout.
	 */
	public void setController(Controller controller) {
		if (Controller.getCurrent() != null){
			initializeCurrentController();
		}
	}

	/**
	 * display, initViews and navigate run in this order on the menu layout; clearAnimation then
	 * drops any scale animation still on it.
	 */
	public void initializeCurrentController() {
		Controller currentController = Controller.getCurrent();

		if (currentController != null) {

			currentController.display(mMenuLayout);
			currentController.initViews();
			currentController.navigate();

			mMenuLayout.clearAnimation();
		}
	}

	/**
	 * The flag is set before the 400 ms delay, so an openUtPage call in that gap does not start a
	 * second showMenu. The main layout stays GONE until the window has been moved and stretched.
	 */
	public void showMenu() {
		mIsMenuOpened = true;

		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}

		mUberButton.setTransparent(false, 0);
		mMainLayout.setVisibility(View.GONE);	

		handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Moves the window to (0, 0) and makes it full screen before the content shows,
				// and resets the arrow.
				updatePosition(0, 0);
				stretchViews();
				moveArrow(0, 0);

				ActivationMode activationMode = mService.getActivationMode();
				if (activationMode != ActivationMode.Slider && 
					activationMode != ActivationMode.Widget) {
					showMenuWithoutAnimation();
				}
				else {
					// Scales from nothing to full size around the top-right corner of the screen
					// (mScreenSize.x, 0), in pixels.
					ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, mScreenSize.x, 0);
					anim.setDuration(300);
					anim.setInterpolator(new OvershootInterpolator());
					anim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							mMainLayout.setVisibility(View.VISIBLE);
							mContentHolder.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mUberButton.setState(SliderState.PRESSED);
							mUberButton.clearAnimation();
							// Taking focus lets the back key reach onKeyDown. The navigation stack
							// is cleared before StartController is loaded, so it begins empty.
							setFocusable(true);
							mMainLayout.setBackgroundColor(getResources().getColor(R.color.black_transp));
							setFocusableInTouchMode(true);
							requestFocus();
							Controller.getNavigationStack().clear();

							setupUser();
							mUserIcon.setVisibility(View.VISIBLE);

							if (!NetworkStateChecker.getInstance().isNetworkConnected()) {
								mOfflineIndicator.setVisibility(View.VISIBLE);
							}

							setController(new StartController());	
							mMainLayout.clearAnimation();
						}
					});		
					mMainLayout.startAnimation(anim);
				}
			}
		}, 400);
	}
	
	/**
	 * Performs the same steps as onAnimationEnd in showMenu, for activation modes other than
	 * Slider and Widget; changes to one usually belong in both.
	 */
	private void showMenuWithoutAnimation(){
		mMainLayout.setVisibility(View.VISIBLE);
		mContentHolder.setVisibility(View.VISIBLE);
		mUberButton.setState(SliderState.PRESSED);
		mUberButton.clearAnimation();
		setFocusable(true);
		mMainLayout.setBackgroundColor(getResources().getColor(R.color.black_transp));
		setFocusableInTouchMode(true);
		requestFocus();
		Controller.getNavigationStack().clear();

		setupUser();
		mUserIcon.setVisibility(View.VISIBLE);

		if (!NetworkStateChecker.getInstance().isNetworkConnected()) {
			mOfflineIndicator.setVisibility(View.VISIBLE);
		}

		setController(new StartController());	
		mMainLayout.clearAnimation();
	}

	/**
	 * Writes into the params object the service shares and pushes it back; if the service has no
	 * params, nothing happens.
	 */
	public void updatePosition(int x, int y) {
		WindowManager.LayoutParams params = mService.getParams();
		if (params != null) {
			params.x = x;
			params.y = y;
			mService.updateUberButton(params);
		}
	}

	/**
	 * Also called when the menu is already closed, for example from a layout touch outside the
	 * content.
	 */
	public void hideMenu() {			
		mUberButton.setState(mState);
		mUserIcon.setVisibility(View.GONE);
		mOfflineIndicator.setVisibility(View.GONE);

		setFocusable(false);
		setFocusableInTouchMode(false);
		
		WindowManager.LayoutParams params = mService.getParams();
		// Assigning the flags replaces every earlier flag with FLAG_NOT_FOCUSABLE alone, so the
		// overlay stops taking key input.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mService.updateUberButton(params);
		
		Controller.clearNavigationStack(true);
		// Cleared before the animation, so touches during the 300 ms close already drag instead of
		// hitting menu logic.
		mIsMenuOpened = false;
		mMainLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		ScaleAnimation anim = new ScaleAnimation(1, 0, 1, 0, mScreenSize.x, 0);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mMainLayout.setVisibility(View.GONE);
				mContentHolder.setVisibility(View.GONE);

				ActivationMode activationMode = mService.getActivationMode();
				// Outside the Slider and Widget modes, and when not in a camera state, closing the
				// menu removes the button. Otherwise the window shrinks back to its saved place,
				// and 100 ms later the emptied menu content is cleared and the button fades.
				if (activationMode != ActivationMode.Slider && 
					activationMode != ActivationMode.Widget &&
					mState != SliderState.PHOTO_CAM && mState != SliderState.PHOTO_CAM_PRESSED &&
					mState != SliderState.VIDEO_CAM_PLAY && mState != SliderState.VIDEO_CAM_PLAY_PRESSED &&
					mState != SliderState.VIDEO_CAM_STOP && mState != SliderState.VIDEO_CAM_STOP_PRESSED){
					mService.removeUberButton();
				}
				else
				{
					wrapViews();
					handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mMainLayout.setVisibility(View.VISIBLE);
							mMenuLayout.removeAllViews();
							mUberButton.setTransparent(true, DEFAULT_TRANSPARENT_DELAY);
						}
					}, 100);
				}
				
				// The hint is shown for PHOTO_CAM, PHOTO_CAM_PRESSED, VIDEO_CAM_PLAY and
				// VIDEO_CAM_STOP, and only while the preference flag is unset; showCameraToast
				// sets that flag. If reading it throws, no hint is shown.
				if (mState == SliderState.PHOTO_CAM || mState == SliderState.PHOTO_CAM_PRESSED ||
					mState == SliderState.VIDEO_CAM_PLAY || mState == SliderState.VIDEO_CAM_STOP) {
					
					boolean shouldShow = false;
					
					try {
						//если показали кнопку, то отображаем пояснение
						shouldShow = !PreferenceCache.getInstance().getBoolean(getContext(), PreferenceCache.CAMERA_WAS_SHOWING);
					}catch(Exception ex) {
						ex.printStackTrace();
					}
					
					if (shouldShow) {
						showCameraToast();
					}
					
				}
				else if (activationMode != ActivationMode.Slider && activationMode != ActivationMode.Widget) {	
					setVisibility(View.GONE);
				}
			}
		});		
		mMainLayout.startAnimation(anim);
	}

	/**
	 * If the menu is open, this window first takes back focus. The page window is removed, and the
	 * current controller cleared, only when the page is attached. The reference is then nulled, so
	 * publishUtPage builds a new page.
	 */
	public void removeUtPage() {
		if (mIsMenuOpened)
		{
			showForGetWindowFocus();
		}
		
		try{
			if (mUtPageView != null && mUtPageView.isAddedToWindow()) {
				mService.getWindowManager().removeViewImmediate(mUtPageView);
				Controller.clearCurrentController();
			}	
			mUtPageView = null;
		}
		catch (Exception e){
			e.printStackTrace();
		}		
	}

	/**
	 * After 200 ms it makes the button opaque, hides the soft keyboard for this window and removes
	 * the page window. It keeps mUtPageView and the current controller, so publishUtPage can add
	 * the same page back.
	 */
	public void removeUtPageOnClose()
	{	
		handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					mUberButton.setTransparent(false, 0);
					
					InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(getWindowToken(), 0);
					
					if (mUtPageView != null && mUtPageView.isAddedToWindow()) {
						
						mService.getWindowManager().removeViewImmediate(mUtPageView);				
					}					
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 200);	
	}
	
	public void clearLock() {
		if (mUtPageView != null) {
			mUtPageView.clearLock();
		}
	}
	
	/**
	 * Refuses while locked, loading, disabled or not authorized. The toast appears only outside
	 * the Slider and Widget modes.
	 */
	public void openUtPage() {
		if (UberService.instance().getIsLocked() || mState == SliderState.LOADING || mState == SliderState.DISABLED || !mService.isAuthorized()) {			
			ActivationMode activationMode = mService.getActivationMode();
			if (activationMode != ActivationMode.Slider && 
				activationMode != ActivationMode.Widget) {
				Toast.makeText(getContext(), getResources().getString(R.string.auth_in_progress), Toast.LENGTH_LONG).show();
			}
			return;
		}
				
		handler().post(new Runnable() {
			
			@Override
			public void run() {
				Log.i(TAG, "openUtPage()");
				// The service is asked to show the button window before the menu opens inside it.
				mService.displayUberButton();
				
				if (!mIsMenuOpened) {
					showMenu();		
				}	
			}
		});
	}
	
	/**
	 * When controller is null, the page is not published, so mUtPageView must already exist.
	 */
	public void displayController(Controller controller, boolean needInit) {
		
		Log.i(TAG, String.format("displayController(); mUtPageVisible: %s; needInit: %s;", 
				Boolean.toString(isUTPageVisible()), Boolean.toString(needInit)));
		
		if (controller != null) {
			publishUtPage();				
		}
		
		mUtPageView.displayController(controller, needInit);
	}
	
	/**
	 * The hint goes on the side of the button that faces the screen centre. With a screen width of
	 * 1080, a button at x = 100 is on the left, so the hint is placed at 100 + the button width;
	 * at x = 900 it is placed at 900 minus the hint width.
	 */
	private void showCameraToast() {		
		WindowManager.LayoutParams currentParams = mService.getParams();			
		mCameraToast  = new ToastUberView(getContext());
			
		boolean isLeft = currentParams.x < mScreenSize.x / 2;
			
		int strId = 0;
		switch(mState) {
			case VIDEO_CAM_PLAY:
				strId = R.string.click_start_recording;
				break;
			
			case VIDEO_CAM_STOP:
				strId = R.string.click_stop_recording;
				break;
				
			default:
				strId = R.string.tap_to_screenshot;
				break;
		}
		
		mCameraToast.setIsLeft(isLeft);
		mCameraToast.setText(getResources().getString(strId));
		
		// Measured with UNSPECIFIED before it is added, so its measured width and height exist for
		// the position math below.
		mCameraToast.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);			

		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT, 
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			PixelFormat.TRANSLUCENT);
		
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.y = currentParams.y + mCameraToast.getMeasuredHeight() / 4;
		params.x = !isLeft ? currentParams.x - mCameraToast.getMeasuredWidth() : currentParams.x + mUberButton.getMeasuredWidth();
			
		mCameraToast.setLayoutParams(params);
		mService.getWindowManager().addView(mCameraToast, params);
		
		// The flag makes hideMenu show this hint only once.
		PreferenceCache.getInstance().putBoolean(getContext(), PreferenceCache.CAMERA_WAS_SHOWING, true);
		
		handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {							
				hideCameraToast();
			}
		}, 4000);		
	}
	
	/**
	 * Does nothing if the hint was already removed by a touch and the field is null.
	 */
	private void hideCameraToast() {
		if (mCameraToast != null) {
			Log.i(TAG, "mCameraToast != null");
			mService.getWindowManager().removeView(mCameraToast);		
			mCameraToast = null;
		}
	}
	
	/**
	 * Makes the three layouts match their parents and the service window fill the screen, so the
	 * menu can cover the display; wrapViews reverses this.
	 */
	private void stretchViews() {		
		ViewGroup.LayoutParams params = mMainLayout.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;			
		mMainLayout.setLayoutParams(params);			
		
		ViewGroup.LayoutParams menuParams = mMenuLayout.getLayoutParams();
		menuParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		menuParams.width = ViewGroup.LayoutParams.MATCH_PARENT;			
		mMenuLayout.setLayoutParams(menuParams);
		
		params = mContentHolder.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;			
		mContentHolder.setLayoutParams(params);
				
		WindowManager.LayoutParams uberButtonParams = mService.getParams();
		uberButtonParams.height = WindowManager.LayoutParams.FILL_PARENT;
		uberButtonParams.width = WindowManager.LayoutParams.FILL_PARENT;			
		mService.updateUberButton(uberButtonParams);
	}
	
	private void wrapViews() {		
		ViewGroup.LayoutParams params = mMainLayout.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;			
		mMainLayout.setLayoutParams(params);			
								
		ViewGroup.LayoutParams menuParams = mMenuLayout.getLayoutParams();
		menuParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		menuParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;			
		mMenuLayout.setLayoutParams(menuParams);
						
		params = mContentHolder.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;			
		mContentHolder.setLayoutParams(params);
				
		WindowManager.LayoutParams uberButtonParams = mService.getParams();
		uberButtonParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		uberButtonParams.width = WindowManager.LayoutParams.WRAP_CONTENT;	
		// The shrunken window goes back to the saved location.
		uberButtonParams.x = mLocationOnScreen.x;
		uberButtonParams.y = mLocationOnScreen.y;
		mService.updateUberButton(uberButtonParams);
	}
	
	private void setupUser() {
		// The user comes from the storage for this app's id. Without a user, or with an empty
		// image URL, the icon is left as it is.
		final User user = StorageManager.getInstance().getStorage(mService.getAppInfo().getAppId()).getUser();
		if (user != null) {
			new Thread(new Runnable() {
	
				@Override
				public void run() {
					
					if (TextUtils.isEmpty(user.getImageURL())) { return; }
					
					// The bitmap is loaded off the main thread once, at button-width size, and
					// cached for later openings; it is set on the icon through a handler post.
					if (mUserBitmap == null) {	
						try{					
							mUserBitmap = BitmapLoader.loadBitmap(user.getImageURL(), new Point(getCalculatedWidth(), getCalculatedWidth()), false);
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					
					if (mUserBitmap == null) { return; }								
					
					handler().post(new Runnable() {
						
						@Override
						public void run() {
							mUserIcon.setImageSource(new BitmapDrawable(mUserBitmap));						
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Needs at least two path events and a known screen size; otherwise the button stays where it
	 * was dropped.
	 */
	private void flyToBorder(){
		
		if (mMovePath.size() < 2 || mScreenSize == null) return;		
				
		MotionEvent lastEvent =  null;
		MotionEvent beforeLastEvent = null;	
		// The loop runs backwards and stops at the first differing pair, so the pair that is kept
		// is the latest one in the path.
		for (int i = mMovePath.size() - 1; i >=0; i--) {

			if (i > 0) {
				MotionEvent curEv = mMovePath.get(i);
				MotionEvent preEv = mMovePath.get(i-1);

				if (curEv.getRawX() != preEv.getRawX() || curEv.getRawY() != preEv.getRawY()) {
					lastEvent = curEv;			
					beforeLastEvent = preEv;
					break;
				}
			}
		}

		if (lastEvent == null || beforeLastEvent == null) return;
		
		float distance = AnimationHelper.getPointsDistance(beforeLastEvent, lastEvent);		
		float speed = AnimationHelper.getSpeed(beforeLastEvent, lastEvent);
		
		int bigSide = mScreenSize.x > mScreenSize.y ? mScreenSize.x : mScreenSize.y;
		
		// Extend the last movement vector proportionally to the gesture speed, clipped to the screen bounds
		float endLength = Math.abs(speed * (float)(0.1 * bigSide));		
		float ratio = endLength / distance;

		float x1 = ratio * (lastEvent.getRawX() - beforeLastEvent.getRawX()) + beforeLastEvent.getRawX();
		float y1 = ratio * (lastEvent.getRawY() - beforeLastEvent.getRawY()) + beforeLastEvent.getRawY();
		
		// An overshoot is clamped to the edge, and the other coordinate is recomputed on the same
		// line. Starting at x = 1000 with a step of (20, 10) and a screen width of 1080, the ratio
		// becomes (1080-1000)/20 = 4, so y moves by 40.
		if (x1 > mScreenSize.x || x1 < 0){
			x1 = x1 > mScreenSize.x ? mScreenSize.x : 0;			
			ratio = (x1 - beforeLastEvent.getRawX())/(lastEvent.getRawX() - beforeLastEvent.getRawX());
			
			y1 = ratio * (lastEvent.getRawY() - beforeLastEvent.getRawY()) + beforeLastEvent.getRawY();
		}

		if (y1 > mScreenSize.y || y1 < 0){
			y1 = y1 > mScreenSize.y ? mScreenSize.y : 0;			
			ratio = (y1 - beforeLastEvent.getRawY())/(lastEvent.getRawY() - beforeLastEvent.getRawY());
			
			x1 = ratio * (lastEvent.getRawX() - beforeLastEvent.getRawX()) + beforeLastEvent.getRawX();
		}
		
		// Turns the touch-point target into the window's top-left corner, using the same offset as
		// the drag.
		x1-=getCalculatedWidth()/2;
		y1-=getCalculatedHeight();
		
		if (x1 == Float.NEGATIVE_INFINITY || x1 == Float.POSITIVE_INFINITY || y1 == Float.NEGATIVE_INFINITY || y1 == Float.POSITIVE_INFINITY) return;
			
		mLocationOnScreen = new Point((int) x1, (int) y1);
		WindowManager.LayoutParams params = UberService.instance().getParams();
		PositionAnimation anim = new PositionAnimation(params.x, x1, params.y, y1);
		// The duration grows with the screen: 0.2 * 1920 = 384 ms, with a floor of 200 ms.
		long duration = (long)(0.2 * bigSide);
		if (duration < 200) duration = 200;
		anim.setDuration(duration);		
		anim.setInterpolator(new OvershootInterpolator());
		
		mMainLayout.startAnimation(anim);		
	}
	
	/**
	 * With the menu open, a tap on the logo in the user screen goes back to StartController and
	 * slides the arrow from minus one button width to 0; any other open screen closes the menu; a
	 * closed menu opens.
	 */
	private void onLogoClick() {
		Log.i(TAG, "onLogoClick()");
		
		if (mIsMenuOpened) {
			if (Controller.getCurrent() instanceof UserController) {
				Log.i(TAG, "onLogoClick():MoveArrow");
				setController(new StartController());
				mUberButton.setState(SliderState.PRESSED);
				moveArrow(-getCalculatedWidth(), 0);
			} else {
				Log.i(TAG, "onLogoClick():hideMenu");
				hideMenu();
			}			
		} else {
			Log.i(TAG, "onLogoClick():showMenu");
			showMenu();
		}
	}

	/**
	 * Sizes are derived from the button drawable: with a width of 100, the pointer gets a right
	 * margin of 20 and the user icon a radius of 80.
	 */
	private void initViews() {
		
		mOfflineIcon = (ImageView)findViewById(R.id.offline_icon);
		mUberButton = (UberButton)findViewById(R.id.uber_button);
		mProgress = (ProgressBar)findViewById(R.id.progress);
		mMenuLayout = (ViewGroup)findViewById(R.id.menu_layout);
		mMainLayout = (ViewGroup)findViewById(R.id.main_layout);
		mUserIcon = (CircularImageView)findViewById(R.id.user_img);
		mContentHolder = (ViewGroup)findViewById(R.id.content_holder);
		mPointer = findViewById(R.id.pointer);
		mOfflineIndicator = findViewById(R.id.offline_indicator);
		
		mMainLayout.setOnTouchListener(this);
		mMenuLayout.setOnTouchListener(this);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPointer.getLayoutParams();
		if (params==null) {
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}							
		params.rightMargin = (int) (getCalculatedWidth() * 0.2);
		mPointer.setLayoutParams(params);

		mUserIcon.setRadius((int) (getCalculatedWidth() * 0.8));
						
		mUberButton.setOnClickListener(this);
		mUberButton.setOnTouchListener(this);
		mOfflineIcon.setOnTouchListener(this);
		mUserIcon.setOnClickListener(this);
	}

	private int getCalculatedHeight() {
		Drawable d = getResources().getDrawable(R.drawable.ut_button);
		return  d.getIntrinsicHeight();
	}

	/**
	 * TYPE_SYSTEM_ALERT with FLAG_NOT_TOUCH_MODAL and top-left gravity. The screen size is pushed
	 * on every call, not only when the page is created.
	 */
	private void publishUtPage() {
		Log.i(TAG, "publishUtPage()");
		
		if (mUtPageView == null) {			
			
			Log.i(TAG, "mUtPageView == null");
			mUtPageView = new UtServiceView(getContext());
			mUtPageParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
								
			mUtPageParams.gravity = Gravity.TOP | Gravity.LEFT;			
		}
		
		mUtPageView.setScreenSize(mScreenSize);
		
		try{
			// With the menu open, this window gives up focus and hides, so the page window can
			// take input.
			if (mIsMenuOpened) {
				hideForCearWindowFocus();
			}
					
			if (mUtPageView.isAddedToWindow()) {
				mService.getWindowManager().updateViewLayout(mUtPageView, mUtPageParams);
			} else {
				mService.getWindowManager().addView(mUtPageView, mUtPageParams);
			}					
			
			mUtPageView.invalidate();
		}
		catch (Exception e) {
			e.printStackTrace();
		}					
	}
	
	/**
	 * Stays silent when the notification stream volume is 0; any failure is only printed.
	 */
	public void shootSound() {
		
		try{
			AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

			if (volume != 0) {
				if (mShootSound == null) {
					mShootSound = MediaPlayer.create(getContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
				}
				
				if (mShootSound != null) {
					mShootSound.setVolume(1f, 1f);
				}
				
				mShootSound.start();
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Offsets are in pixels from the pointer's layout position; fillAfter keeps the arrow at the
	 * end offset after the animation ends.
	 */
	private void moveArrow(int from, int to) {
		TranslateAnimation anim = new TranslateAnimation(from, to, 0, 0);

		anim.setDuration(200);
		anim.setFillAfter(true);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setFillEnabled(true);
		mPointer.startAnimation(anim);
	}
	
	/**
	 * Shrinks the window and sets its flags to FLAG_NOT_FOCUSABLE alone, so another overlay can
	 * get focus. mIsMenuOpened is left unchanged.
	 */
	public void hideForCearWindowFocus() {
		setVisibility(View.GONE);
		
		setFocusable(false);
        setFocusableInTouchMode(false);
        
		WindowManager.LayoutParams p = mService.getParams();
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
		p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mService.updateUberButton(p);				
	}
	
	/**
	 * Reverses hideForCearWindowFocus: a full-screen window whose flags are only
	 * FLAG_NOT_TOUCH_MODAL, so it can take focus, then requestFocus and VISIBLE.
	 */
	public void showForGetWindowFocus() {
		WindowManager.LayoutParams p = mService.getParams();
		
		p.height = WindowManager.LayoutParams.FILL_PARENT;
		p.width = WindowManager.LayoutParams.FILL_PARENT;	
		
		p.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		
		mService.updateUberButton(p);
		
		setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        
        setVisibility(View.VISIBLE);
	}
	
	/**
	 * The listener registration here is undone in onDetachedFromWindow. The saved position is read
	 * from preferences, and in the Slider and Widget modes the button shows at once with the
	 * current network state.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		NetworkStateChecker.getInstance().addNetworkStateListener(this);
		
		int x = PreferenceCache.getInstance().getInt(getContext(), PreferenceCache.LOCATION_ON_SCREEN_X);
		int y = PreferenceCache.getInstance().getInt(getContext(), PreferenceCache.LOCATION_ON_SCREEN_Y);
			
		updatePosition(x, y);
				
		mLocationOnScreen = new Point(x, y);
		
		ActivationMode activationMode = mService.getActivationMode();
		if (activationMode == ActivationMode.Slider || 
			activationMode == ActivationMode.Widget) {
			setVisibility(View.VISIBLE);
					
			this.onNetworkChanged(NetworkStateChecker.getInstance().isNetworkConnected());
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {	
		super.onDetachedFromWindow();	
		NetworkStateChecker.getInstance().removeNetworkStateListener(this);
	}
	
	/**
	 * Posted to the handler, so listener callbacks on other threads still touch the views on the
	 * handler's thread. In DISABLED, losing the network leaves the icons as they are; the
	 * indicator appears only while the menu is open.
	 */
	@Override
	public void onNetworkChanged(final boolean isNetworkEnabled) {
		handler().post(new Runnable() {
			
			@Override
			public void run() {
				if (isNetworkEnabled) {
					mOfflineIcon.setVisibility(View.GONE);
					mOfflineIndicator.setVisibility(View.GONE);
				} else if (mState != SliderState.DISABLED) {					
					mOfflineIcon.setVisibility(View.VISIBLE);
					if (mIsMenuOpened) {							
						mOfflineIndicator.setVisibility(View.VISIBLE);
					}
				}			
			}
		});	
	}
}
