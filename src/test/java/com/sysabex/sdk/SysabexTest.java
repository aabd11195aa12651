/*
 * These Robolectric tests cover the SDK's static entry points: the logger, crash forwarding
 * through CrashLogger, activity tracking of touches, keys and mouse events, and initialize's
 * checks for storage permission and the hub. setUp resets private statics of Sysabex by reflection
 * and saves the JVM-wide default uncaught-exception handler. tearDown restores that handler,
 * because enabling crash logging replaces it for every later test in the JVM. mRecorder appends
 * each LogData it receives, so tests can assert on the count, order and content of records. Tests
 * that need a running SDK call initializeWithoutHub, which lets initialize go ahead while the hub
 * cannot be bound.
 */
package com.sysabex.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LogData;
import com.sysabex.sdk.utility.ActivityTracker;
import com.sysabex.sdk.utility.CrashLogger;
import com.sysabex.sdk.utility.LockScreen;
import com.sysabex.sdk.utility.Logger;
import com.sysabex.sdk.utility.StringProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SysabexTest {

    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<LogData> mLogs = new ArrayList<LogData>();
    /**
     * Only onLogUpdate records anything; the idle and un-idle notifications are ignored by these
     * tests.
     */
    private final Logger.OnTrackerLogListener mRecorder = new Logger.OnTrackerLogListener() {
        @Override
        public void onLogUpdate(LogData log) {
            mLogs.add(log);
        }

        @Override
        public void onIdle() {
        }

        @Override
        public void onUnIdle() {
        }
    };

    private Application mApp;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The handler is saved before any test enables crash logging, so tearDown restores the
        // JVM's original handler and not one a test installed.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Sysabex keeps its state in statics, which live on from test to test.
        setStatic("mInstance", null);
        setStatic("mIsStarted", false);
        setStatic("mAppDir", "");
    }

    @After
    public void tearDown() {
        // Without this, a CrashLogger installed by one test would keep receiving uncaught
        // exceptions from later tests in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
    }

    @Test
    public void loggerLineReachesTrackerListener() {
        // This test never calls initialize: setting the static listener and calling logger() is
        // enough for a line to reach the listener.
        Logger.setOnLogUpdatedListener(mRecorder);

        Sysabex.logger().warning("cart emptied");

        assertEquals(1, mLogs.size());
        assertEquals("cart emptied", mLogs.get(0).getMessage());
        // The level arrives as the lowercase word matching the logger method called.
        assertEquals("warning", mLogs.get(0).getLevel());
    }

    @Test
    public void sendCrashReachesOnCrashAndAppLives() {
        final List<Object[]> crashes = new ArrayList<Object[]>();
        CrashLogger.enableCrashLogging(new CrashLogger.IListener() {
            @Override
            public void onCrash(Thread.UncaughtExceptionHandler previousHandler, Thread t, Throwable throwable, String logs) {
                crashes.add(new Object[]{t, throwable, logs});
            }
        }, false);
        // This info line is logged before the crash; the check on the logs string further down
        // shows that earlier log lines travel with the crash report.
        Sysabex.logger().info("payment started");

        // sendCrash reports an error by hand rather than throwing it. onCrash gets a null thread,
        // a throwable carrying the message, and a stack trace with no sendCrash frame, so the
        // trace starts at the caller.
        Sysabex.sendCrash("payment failed");

        assertEquals(1, crashes.size());
        // The thread is null for a report from sendCrash. For a real uncaught exception, the dying
        // thread is passed instead, as the next test checks.
        assertNull(crashes.get(0)[0]);
        Throwable throwable = (Throwable) crashes.get(0)[1];
        assertEquals("payment failed", throwable.getMessage());
        for (StackTraceElement element : throwable.getStackTrace()) {
            assertFalse(element.toString().contains("Sysabex.sendCrash"));
        }
        assertTrue(((String) crashes.get(0)[2]).contains("payment started"));
    }

    @Test
    public void uncaughtExceptionReachesOnCrashWithPreviousHandlerUntilDisabled() throws Exception {
        Thread.UncaughtExceptionHandler previous = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
            }
        };
        // The previous handler is installed before crash logging is enabled, so CrashLogger finds
        // it and passes it on as previousHandler.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        final List<Object[]> crashes = new ArrayList<Object[]>();
        CrashLogger.enableCrashLogging(new CrashLogger.IListener() {
            @Override
            public void onCrash(Thread.UncaughtExceptionHandler previousHandler, Thread t, Throwable throwable, String logs) {
                crashes.add(new Object[]{previousHandler, t, throwable});
            }
        }, false);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("worker died");
            }
        });
        thread.start();
        // The uncaught exception is handled on the worker thread before that thread ends, so join
        // returns only after onCrash has run.
        thread.join();

        assertEquals(1, crashes.size());
        // The listener receives the handler that was in place before, which lets it chain to that
        // handler.
        assertSame(previous, crashes.get(0)[0]);
        assertSame(thread, crashes.get(0)[1]);
        assertEquals("worker died", ((Throwable) crashes.get(0)[2]).getMessage());

        // Disabling puts back the handler that was saved when crash logging was enabled.
        Sysabex.disableCrashHandler();
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void tapTouchAndKeyOnTrackedActivityBecomeActionLogs() throws Exception {
        // Activity tracking only starts after initialize, so this call must come before the
        // activity is built.
        initializeWithoutHub();
        ActivityTracker.setOnLogUpdatedListener(mRecorder);

        // The activity is only created here, so its content can be set before it is started,
        // resumed and made visible.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout content = new LinearLayout(activity);
        Button button = new Button(activity);
        button.setText("Pay");
        content.addView(button);
        activity.setContentView(content);
        controller.start().resume().visible();
        // Idling runs layout, so the button has real bounds before its rectangle is read.
        shadowOf(Looper.getMainLooper()).idle();

        Rect buttonRect = new Rect();
        button.getGlobalVisibleRect(buttonRect);
        View decor = activity.getWindow().getDecorView();
        // A touch at the button's centre should produce a "touch" record naming the button's
        // class, its item index and its text.
        touch(activity, buttonRect.centerX(), buttonRect.centerY());
        // This point is 5 px above the bottom of the window, away from the button. It should
        // produce a "tap" record whose y equals decor height minus 5; for example, a 470 px decor
        // gives y 465.
        touch(activity, decor.getWidth() / 2, decor.getHeight() - 5);
        // The key event goes through the window callback, the same path as the touches, and
        // becomes its own action record.
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));

        // Four records in order: "activate" from the activity coming up, then touch, tap and
        // volume_down. Each is a LogData whose message is JSON text.
        assertEquals(4, mLogs.size());
        JSONObject activate = record(0);
        assertEquals("activate", activate.getString("action"));
        assertEquals(Activity.class.getName(), activate.getString("activity"));

        JSONObject touch = record(1);
        assertEquals("touch", touch.getString("action"));
        assertEquals(Button.class.getName(), touch.getString("view"));
        // The item is 0 here, and the button is the layout's only child.
        assertEquals(0, touch.getInt("item"));
        assertEquals("Pay", touch.getString("text"));

        JSONObject tap = record(2);
        assertEquals("tap", tap.getString("action"));
        assertEquals(decor.getHeight() - 5, tap.getInt("y"));

        assertEquals("volume_down", record(3).getString("action"));
        // Action records use ActivityTracker.ACTION as their level. Their action ids increase, so
        // the key's id is above the tap's.
        assertEquals(ActivityTracker.ACTION, mLogs.get(3).getLevel());
        assertTrue(mLogs.get(3).getActionId() > mLogs.get(2).getActionId());
    }

    @Test
    public void initializeWithoutStoragePermissionStaysOff() {
        // The storage permission is not granted here, so initialize shows a toast, leaves the app
        // directory unset and does not install CrashLogger as the default handler.
        Sysabex.initialize(mApp);

        // The toast text is the StringProvider prefix followed directly by the permission name,
        // with no separator added in between.
        assertEquals(StringProvider.addPermission() + Manifest.permission.WRITE_EXTERNAL_STORAGE, ShadowToast.getTextOfLatestToast());
        assertEquals("", Sysabex.getAppDir());
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger);
    }

    @Test
    public void initializeWithoutHubShowsInstallLockScreen() {
        initializeWithoutHub();

        assertEquals("Beta", LibraryInfo.getInstance().getType());
        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        LockScreen lockScreen = null;
        // The lock screen is added through the application's WindowManager, so the test scans
        // every view the shadow window manager has recorded.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof LockScreen) lockScreen = (LockScreen) view;
        }
        assertNotNull(lockScreen);
        assertNotNull(find(lockScreen, StringProvider.installLatestVersion()));

        // Clicking install should open a browser VIEW intent at the hub's download page and then
        // kill the process. Robolectric only records the kill in ShadowProcess, so the test JVM
        // keeps running.
        find(lockScreen, StringProvider.install()).performClick();
        // Idling runs any work the click posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://beta.sysabex.com/m", browser.getDataString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The host grants the storage permission; the hub's service can't be bound.
     */
    private void initializeWithoutHub() {
        // Granting storage permission gets initialize past the permission check, which the
        // previous test shows it otherwise stops at.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Declaring the hub's service unbindable makes Robolectric's bindService fail for it, as
        // happens on a device without the hub installed.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName("com.sysabex.identity", "com.sysabex.identity.services.SysabexService"));
        Sysabex.initialize(mApp);
    }

    private static void touch(Activity activity, int x, int y) {
        // Down and up share the same down time and point, 10 ms apart. Sending them through the
        // window callback goes through whatever the tracker has installed there.
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private JSONObject record(int index) throws Exception {
        // Action records carry their fields as JSON text in the message; a non-JSON message would
        // throw JSONException here.
        return new JSONObject(mLogs.get(index).getMessage());
    }

    /**
     * This is a depth-first search for the first TextView whose text matches exactly, returning
     * null if there is none. Button extends TextView, so buttons are found by their label too.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void setStatic(String name, Object value) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the name does not match a field declared
        // on Sysabex exactly, which fails setUp. Passing null to set is how a static field is
        // written.
        Field field = Sysabex.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * This covers a pause and resume without a stop, as when a permission prompt briefly covers
     * the activity. One later touch must still give exactly one record. After pause and stop, the
     * activity must be its own window callback again.
     */
    @Test
    public void activityPausedAndResumedWithoutStopIsTrackedOnceAndGetsItsCallbackBack() {
        initializeWithoutHub();
        ActivityTracker.setOnLogUpdatedListener(mRecorder);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // A permission prompt covers the activity for a moment.
        controller.pause().resume();
        // Clearing drops the records from setup and resume, so the count below covers only the
        // touch.
        mLogs.clear();

        touch(activity, 5, 5);
        assertEquals(1, mLogs.size());

        controller.pause().stop();
        assertSame(activity, activity.getWindow().getCallback());
    }

    @Test
    public void secondInstanceOfAnActivityLeavesEachItsOwnCallback() {
        initializeWithoutHub();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.pause();
        // The second instance of the same activity class comes up while the first is paused but
        // not yet stopped.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();

        // Stopping the first instance must give it back its own callback, not the second's. The
        // second instance must get its own back in turn.
        assertSame(first.get(), first.get().getWindow().getCallback());
        second.pause().stop();
        assertSame(second.get(), second.get().getWindow().getCallback());
    }

    @Test
    public void mouseWheelOnTrackedActivityReachesItsView() {
        initializeWithoutHub();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        final List<MotionEvent> wheel = new ArrayList<MotionEvent>();
        View content = new View(activity);
        content.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // List.add returns true, so the listener consumes the event, and that is what
                // makes the dispatch below return true.
                return wheel.add(event);
            }
        });
        activity.setContentView(content);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = content.getWidth() / 2;
        coords.y = content.getHeight() / 2;
        // The wheel step sits on the vertical scroll axis at the view's centre. Pointer-source
        // generic motion is routed to the view under the pointer, so the coordinates decide which
        // view gets it.
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        long now = SystemClock.uptimeMillis();
        // The source is SOURCE_MOUSE and the tool type is mouse, so this counts as a pointer event
        // rather than a joystick or trackball event.
        MotionEvent scroll = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);

        // The event is sent through the window callback, so passing shows that the tracked
        // activity's callback still forwards generic motion to its views.
        assertTrue(activity.getWindow().getCallback().dispatchGenericMotionEvent(scroll));
        assertEquals(1, wheel.size());
    }
}
