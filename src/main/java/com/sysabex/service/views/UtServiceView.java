/*
 * Hosts one controller's page at a time in a frame inside the inflated layout, and routes back
 * presses and right-edge swipes. displayController runs its work on the service handler: it
 * rewrites the window flags, swaps the framed page, then either initializes or resumes the
 * controller. Displaying a LockController sets a lock that makes every later controller be ignored
 * until clearLock. setScreenSize must be called before swipes and layout sizing use real
 * dimensions, because the default size is zero by zero.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.EditImageController;
import com.sysabex.service.controllers.LockController;

public class UtServiceView extends LinearLayout implements View.OnTouchListener {

    private static final String TAG = "UtServiceView";

    private View mMainLayout;

    private FrameLayout mUtPagePresenter;

    /**
     * Raw x of a press that began in the right-edge band, or 0 when the current press is not
     * tracked; onTouch compares it with the release position to measure the swipe.
     */
    private int mTouchX;

    /**
     * Starts at (0, 0) and is replaced by setScreenSize. While its width is zero, the edge band
     * computed in onTouch starts at 0, so every press is tracked.
     */
    private Point mScreenSize = new Point();

    private Controller mCurrentController;

    /**
     * Set only when a LockController is displayed and cleared only by clearLock. While it is true,
     * displayController ignores every controller and the back key is swallowed.
     */
    private boolean mIsLocked;

    public UtServiceView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.ut_service_view, this);
        initializeViews();
    }

    public boolean isAddedToWindow() {
        return this.getParent() != null;
    }

    public boolean getIsLocked() {
        return mIsLocked;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the controller reported by Controller.getCurrent(), not to
        // mCurrentController. When locked, the key is consumed without being forwarded, so back
        // cannot leave the lock page.
        if (keyCode == KeyEvent.KEYCODE_BACK && Controller.getCurrent() != null && !mIsLocked) {

            Controller.getCurrent().onBackPressed();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && Controller.getCurrent() != null && mIsLocked) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Scroll views, the image editor and the lock page keep their own touches, so no swipe is
        // tracked for them.
        if (view instanceof HorizontalScrollView) {
            return false;
        }

        if (mCurrentController instanceof EditImageController) {
            return false;
        }

        if (mCurrentController instanceof LockController) {
            return false;
        }
        switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mTouchX = 0;
                // only swipes starting at the right edge of the screen are tracked
                if (motionEvent.getRawX() >= (mScreenSize.x - (mScreenSize.x / 6))) {
                    mTouchX = (int) motionEvent.getRawX();
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:

                // Positive when the finger moved left. On a screen 1080 px wide the band starts at
                // 1080 - 180 = 900; a press at 1000 released at 700 gives 300 > 180 and removes
                // the page. An untracked press leaves mTouchX at 0, so moving is negative and
                // nothing is removed.
                int moving = mTouchX - (int) motionEvent.getRawX();

                if (moving > mScreenSize.x / 6) {
                    UberService.instance().getUberView().removeUtPage();
                    mTouchX = 0;
                }
                break;
        }

        // mTouchX is reset on each press and after a long enough swipe. After a shorter tracked
        // swipe it stays non-zero until the next press, so that swipe's events are consumed here.
        if (mTouchX != 0)
            return true;

        return super.onTouchEvent(motionEvent);
    }

    /**
     * Only drops the lock and empties the page frame. The window flags and mCurrentController stay
     * as the lock set them, so swipes stay ignored until the next displayController call replaces
     * them.
     */
    public void clearLock() {
        if (mIsLocked) {
            mIsLocked = false;
            mUtPagePresenter.removeAllViews();
        }
    }

    private void initializeViews() {
        mMainLayout = findViewById(R.id.main_layout);
        mUtPagePresenter = (FrameLayout) findViewById(R.id.ut_page_displayer);

        mMainLayout.setOnTouchListener(this);
        mUtPagePresenter.setOnTouchListener(this);
    }


    public void setScreenSize(Point screen) {

        Log.i(TAG, "setScreenSize");
        // Stores the given Point itself, not a copy, and stretches the main layout to its width
        // and height.
        mScreenSize = screen;

        Log.i(TAG, String.format("mUtPageHolder != null: %s", Boolean.toString(mMainLayout != null)));

        if (mMainLayout != null) {
            ViewGroup.LayoutParams params = mMainLayout.getLayoutParams();
            params.height = mScreenSize.y;
            params.width = mScreenSize.x;

            Log.i(TAG, screen.toString());

            mMainLayout.setLayoutParams(params);
        }
    }

    public void displayController(final Controller controller, final boolean needInit) {

        // The body runs later, when the service handler executes it, so views and the window
        // layout are changed on that handler's thread rather than inside this call.
        UberService.instance().getHandler().post(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, String.format("displayController() controller: %s; needInit: %s; mIsLocked: %s;", controller.toString(), Boolean.toString(needInit), Boolean.toString(mIsLocked)));

                if (!mIsLocked) {
                    if (controller instanceof LockController) {

                        mIsLocked = true;

                        // The lock window becomes FLAG_NOT_FOCUSABLE. The flags field is assigned,
                        // not combined, so any flags set earlier are cleared.
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                        UberService.instance().getWindowManager().updateViewLayout(UtServiceView.this, params);

                        mUtPagePresenter.removeAllViews();

                        mCurrentController = controller;

                        mCurrentController.display(mUtPagePresenter);

                        showUtPage();

                        mCurrentController.initViews();
                        mCurrentController.navigate();

                    } else if (UberService.instance().isAuthorized()) {
                        // Non-lock controllers are shown only when the service reports
                        // authorization; otherwise the call does nothing. FLAG_NOT_TOUCH_MODAL
                        // lets touches outside the view reach windows behind it, and because it is
                        // assigned whole it also drops the lock's FLAG_NOT_FOCUSABLE.
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                        UberService.instance().getWindowManager().updateViewLayout(UtServiceView.this, params);

                        // The old page is removed before display() is given the frame, so the
                        // frame holds a single page.
                        mUtPagePresenter.removeAllViews();

                        mCurrentController = controller;

                        mCurrentController.display(mUtPagePresenter);

                        // With needInit false the controller gets only onResume: focus is not
                        // requested, and initViews and navigate are skipped.
                        if (needInit) {
                            showUtPage();

                            mCurrentController.initViews();
                            mCurrentController.navigate();

                        } else {
                            mCurrentController.onResume();
                        }

                    }

                }

            }
        });

    }

    public void showUtPage() {

        // Hides the soft keyboard for this window, then makes the view focusable and focused so
        // that onKeyDown receives the back key.
        InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getWindowToken(), 0);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

    }

    public void appear() {
        // Fades the main layout from transparent to opaque over 500 ms; the overshoot interpolator
        // makes alpha briefly pass 1 before settling.
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setInterpolator(new OvershootInterpolator());
        alphaAnimation.setDuration(500);
        mMainLayout.startAnimation(alphaAnimation);
    }
}
