/*
 * Wraps an activity's existing window callback. Each Window.Callback method passes its event on to
 * the wrapped callback, while key presses, touches and gestures are turned into reports through
 * action readers. A one-minute idle timer on the main looper tells a shared tracker when touches
 * stop. Touch dispatch drives most of this: each event feeds the gesture detector, re-arms the
 * idle timer and is forwarded, and then a finger-down is matched to a touchable view.
 * onStopCallback retires the wrapper by dropping the wrapped callback and cancelling the timer.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.sysabex.common.utils.DeviceState;
import com.sysabex.sdk.actions.ActivityActionReader;
import com.sysabex.sdk.actions.ScrollActionReader;
import com.sysabex.sdk.actions.TapActionReader;
import com.sysabex.sdk.actions.UTViewFactory;
import com.sysabex.sdk.actions.ViewActionReader;
import com.sysabex.sdk.utility.ActivityTracker;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

class UTCallBack implements Window.Callback {

    private final Handler scheduler = new Handler(Looper.getMainLooper());
    private final String TAG = getClass().getSimpleName();
    /**
     * The wrapped callback; it becomes null once onStopCallback has run.
     */
    private Window.Callback mOldCallback;
    private GestureDetector mGestureDetector;
    private Activity mActivity;
    private View mDecorView;
    /**
     * True from the moment the idle runnable fires until the next restart, so unIdle is only sent
     * after idle.
     */
    private boolean mIsIdleTimerDone;
    /**
     * Allows one long-press or scroll report per gesture; it is cleared when a report is sent and
     * set again on ACTION_UP.
     */
    private boolean mCanSendActivityLog = true;


    public UTCallBack(Activity activity, Window.Callback oldCallback) {
        mOldCallback = oldCallback;
        mActivity = activity;
        mDecorView = mActivity.getWindow().getDecorView();
        mGestureDetector = new GestureDetector(activity, mSimpleOnGestureListener);
        mGestureDetector.setOnDoubleTapListener(mSimpleOnGestureListener);
        // The idle timer runs on the UI thread's looper, like the touches that reset it.
        startIdleTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {

        // Only ACTION_DOWN is tracked; a held key repeats ACTION_DOWN, so each repeat is reported
        // too.
        if (KeyEvent.ACTION_DOWN == keyEvent.getAction()) {
            Log.i(TAG, "Key pressed with code - " + keyEvent.getKeyCode());
            trackKey(mActivity, keyEvent.getKeyCode());
        }
        return mOldCallback.dispatchKeyEvent(keyEvent);
    }

    @Override
    public
    boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return mOldCallback.dispatchKeyShortcutEvent(keyEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The gesture detector sees each event first; its return value is not used, so gesture
        // handling never consumes a touch.
        mGestureDetector.onTouchEvent(motionEvent);

        // Any touch, including moves, postpones the idle timer by a full minute; key events do
        // not.
        restartIdleTimer();

        boolean handled = mOldCallback.dispatchTouchEvent(motionEvent);
        // Matching the touch to a view runs only after the window has handled the event.
        processEvent(motionEvent);

        // Resetting here, after the detector has seen the ACTION_UP, opens the next gesture to one
        // long-press or scroll report.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            mCanSendActivityLog = true;
        }

        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        return mOldCallback.dispatchTrackballEvent(motionEvent);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return mOldCallback.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        return mOldCallback.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return mOldCallback.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return mOldCallback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return mOldCallback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return mOldCallback.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        return mOldCallback.onMenuItemSelected(featureId, menuItem);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        mOldCallback.onWindowAttributesChanged(layoutParams);
    }

    @Override
    public void onContentChanged() {
        mOldCallback.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mOldCallback.onWindowFocusChanged(hasFocus);
        Log.i(TAG, mActivity.getLocalClassName() + (hasFocus ? " gain a focus" : " lost a focus"));
    }

    @Override
    public void onAttachedToWindow() {
        mOldCallback.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // mOldCallback is null after onStopCallback; in that case the detach is not forwarded.
        if (mOldCallback != null) {
            mOldCallback.onDetachedFromWindow();
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        mOldCallback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return mOldCallback.onSearchRequested();
    }

    @Override
    public
    boolean onSearchRequested(SearchEvent searchEvent) {
        return mOldCallback.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return mOldCallback.onWindowStartingActionMode(callback);
    }

    @Nullable
    @Override
    public
    ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return mOldCallback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode actionMode) {
        mOldCallback.onActionModeStarted(actionMode);
    }

    @Override
    public void onActionModeFinished(ActionMode actionMode) {
        mOldCallback.onActionModeFinished(actionMode);
    }

    // Only motion events are processed.
    private void processEvent(InputEvent event) {
        if (event instanceof MotionEvent) {
            processMotionEvent((MotionEvent) event);
        }
    }

    /**
     * Clears the wrapped callback and removes any pending idle runnable so that it cannot fire
     * after the stop.
     */
    public void onStopCallback() {
        mOldCallback = null;
        cancelIdleTimer(idleTimer);
    }

    private void trackKey(Activity activity, int keyCode) {

        try {
            String key = null;

            // Only menu, back and the two volume keys are named; any other key code leaves key
            // null, and nothing is reported.
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    key = "menu";
                    break;
                case KeyEvent.KEYCODE_BACK:
                    key = "back";
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    key = "volume_down";
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    key = "volume_up";
                    break;

            }

            if (key == null) {
                return;
            }

            // The reader carries the current orientation and the activity, and the key name
            // becomes its action.
            ActivityActionReader reader = new ActivityActionReader(DeviceState.getOrientation(activity));
            reader.setParent(activity);
            reader.performAction(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processMotionEvent(MotionEvent event) {
        // Only the exact ACTION_DOWN value passes, so only the first finger of a gesture is
        // matched; moves, ups and further pointers are not.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }

        // The order of getTouchables decides which view wins when rectangles overlap, and it also
        // drives the item numbering below.
        ArrayList<View> touchablesViews = mDecorView.getTouchables();

        int x = (int) event.getX();
        int y = (int) event.getY();

        Rect rect = new Rect();

        View view = null;

        for (View touchable : touchablesViews) {
            // Views whose touch-security filtering would refuse this event, for example when they
            // are obscured, are skipped.
            if (!touchable.onFilterTouchEventForSecurity(event)) {
                continue;
            }
            touchable.getGlobalVisibleRect(rect);
            // The first touchable whose visible rectangle contains the point is taken.
            if (rect.contains(x, y)) {
                view = touchable;
                break;
            }
        }

        // A touch that lands on no touchable view is reported as a plain tap at its coordinates.
        if (view == null) {
            TapActionReader tapActionReader = new TapActionReader(DeviceState.getOrientation(mActivity), new Point(x, y));
            tapActionReader.setParent(mActivity);
            tapActionReader.performAction("tap");
            return;
        }

        try {
            // itemNumber counts the touchables before the hit view that share its simple class
            // name; with touchables Button, TextView, Button and the second Button hit, it is 1.
            int itemNumber = 0;
            for (View touchable : touchablesViews) {
                if (touchable.equals(view)) {
                    break;
                }
                if (touchable.getClass().getSimpleName().equals(view.getClass().getSimpleName())) {
                    itemNumber++;
                }
            }
            // When the factory returns null, the touch is not reported.
            ViewActionReader reader = UTViewFactory.getViewReader(view);
            if (reader != null) {
                reader.setParent(mActivity);
                reader.setItemNumber(itemNumber);
                reader.performAction("touch");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * onLongPress and onScroll share mCanSendActivityLog, so whichever fires first in a gesture is
     * the only one reported.
     */
    GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent motionEvent) {
            if (mCanSendActivityLog) {
                mCanSendActivityLog = false;

                // The point comes from the event the detector passes, which is the finger-down
                // position.
                TapActionReader actionReader = new TapActionReader(DeviceState.getOrientation(mActivity),
                        new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
                actionReader.setParent(mActivity);
                actionReader.performAction("long_tap");
            }
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            if (mCanSendActivityLog) {
                mCanSendActivityLog = false;
                // Reports the down point with the distances of the first scroll callback, taken as
                // previous minus current position; a finger moving 30 pixels right gives a
                // distanceX of -30.
                ScrollActionReader actionReader = new ScrollActionReader(
                        new Point((int) downEvent.getX(), (int) downEvent.getY()),
                        DeviceState.getOrientation(mActivity),
                        distanceX,
                        distanceY);

                actionReader.setParent(mActivity);
                actionReader.performAction();
            }

            // Returning false leaves the scroll unconsumed for the detector; dispatchTouchEvent
            // ignores the detector's result anyway.
            return false;
        }
    };

    /**
     * Start idle timer of 1 min
     */
    private void startIdleTimer() {

        Log.i(TAG, "startIdleTimer");
        mIsIdleTimerDone = false;
        // The main-looper handler runs idleTimer 60,000 ms later unless it is removed first.
        scheduler.postDelayed(idleTimer, TimeUnit.MINUTES.toMillis(1));
    }

    /**
     * Runs on the main thread, where touches also restart it, so the flag is read and written from
     * one thread.
     */
    private final Runnable idleTimer = new Runnable() {
        @Override
        public void run() {
            mIsIdleTimerDone = true;
            Log.i(TAG, "run Idle timer");
            ActivityTracker.getInstance().idle();
        }
    };

    /**
     * Cancel idle timer
     *
     * @param timer idle timer
     */

    private void cancelIdleTimer(Runnable timer) {
        Log.i(TAG, "cancelIdleTimer");
        // removeCallbacks drops every pending post of this runnable on the scheduler.
        scheduler.removeCallbacks(timer);
    }

    private void restartIdleTimer() {
        Log.i(TAG, "restartIdleTimer");
        // After the timer fired the tracker is taken out of idle before the timer is re-armed.
        if (mIsIdleTimerDone) {
            ActivityTracker.getInstance().unIdle();
        }

        // Cancelling before posting keeps at most one idle runnable pending, so idle fires one
        // minute after the last touch.
        cancelIdleTimer(idleTimer);
        startIdleTimer();
    }
}
