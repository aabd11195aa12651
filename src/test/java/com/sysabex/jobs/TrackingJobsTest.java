/*
 * Follows crashes, logger lines, action logs and idle sessions from the SDK calls to what the
 * server has stored. Before each test a default uncaught-exception handler is installed that
 * records what it gets, and only then is the SDK initialized and signed in, so any handler Sysabex
 * installs comes after it. Crashes are read from crashes/N.json, logs from the first file in the
 * logs folder with one JSON object per line, and sessions from the first feed in the server's
 * state. Each read waits until the file or state appears, since sending happens after the call
 * returns.
 */
package com.sysabex.jobs;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.Window;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.UberService;
import com.sysabex.test.HubHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * S6-S8 / H14: crashes, log lines, action logs and idle reach the stand-in server through the
 * SDK, the binder, the hub's request cache and its sender.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest extends HubHarness {

    /** An exception type of the app under test. */
    static class PaymentException extends RuntimeException {
        PaymentException(String message) {
            super(message);
        }
    }

    /**
     * Synchronized because crash threads add to it from outside the test thread.
     */
    private final List<Throwable> mPreviousHandlerGot = Collections.synchronizedList(new ArrayList<Throwable>());

    @Before
    public void startApp() throws Exception {
        // The handler the app had before Sysabex installed its own.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> mPreviousHandlerGot.add(e));
        // Initialized after the recording handler is set, so that handler is the one the app had
        // before.
        Sysabex.initialize(mApp);
        authorized();
    }

    @Test
    public void sendCrashPostsMessageTraceLogsAndExtrasAndAppGoesOn() throws Exception {
        // Extras added here must show up under extra in the crash.
        Sysabex.setBeforeSendCrashListener(new Sysabex.IBeforeSendCrashListener() {
            @Override
            public void addExtraIssueParameter(ExtraDataMap dataMap) {
                dataMap.put("cart", "3 items");
            }
        });
        // Logged before the crash so that it appears in the crash's log field.
        Sysabex.logger().info("checkout opened");

        Sysabex.sendCrash("payment failed");

        JSONObject crash = crash(1);
        assertEquals("payment failed", crash.getString("message"));
        // The trace starts at the caller of sendCrash, with no frame from inside
        // Sysabex.sendCrash.
        assertTrue(crash.getString("stack_trace").contains("TrackingJobsTest.sendCrashPosts"));
        assertFalse(crash.getString("stack_trace").contains("Sysabex.sendCrash"));
        assertTrue(crash.getString("log").contains("info: checkout opened"));
        assertEquals("3 items", crash.getJSONObject("extra").getString("cart"));
        // A crash sent on purpose does not reach the earlier handler, and the hub stays signed in.
        assertTrue(mPreviousHandlerGot.isEmpty());
        assertTrue(UberService.instance().isAuthorized());
    }

    @Test
    public void uncaughtExceptionIsPostedUntilCrashHandlerIsDisabled() throws Exception {
        // The thread is joined, so the handler has run before the next step.
        crashThread(new PaymentException("card declined"));
        Sysabex.disableCrashHandler();
        crashThread(new PaymentException("after disable"));
        // Logs go out after every crash in the cache (priority 2 after 1).
        Sysabex.logger().info("still here");

        JSONObject crash = crash(1);
        assertEquals("card declined", crash.getString("message"));
        // The trace begins with the throwable's toString, which is its class name, a colon and its
        // message.
        assertTrue(crash.getString("stack_trace").startsWith(PaymentException.class.getName() + ": card declined"));
        // The log is seen only after the first crash has gone out, so it also shows the send queue
        // has moved past the crash.
        waitFor(() -> logs().contains("still here"));
        // No second crash file exists, so the crash after disable was not posted.
        assertFalse(new File(mServerData, "crashes/2.json").exists());
        // The earlier handler got both exceptions, including the one Sysabex also posted.
        assertEquals(2, mPreviousHandlerGot.size());
    }

    @Test
    public void loggerLinesArePostedAsLogs() throws Exception {
        Sysabex.logger().info("cart opened");
        Sysabex.logger().error("price missing");

        // Waiting for the later line means both lines are in the file.
        waitFor(() -> logs().contains("price missing"));
        List<JSONObject> lines = logLines();
        // Lines keep their order, each with its own message and log_level.
        assertEquals("cart opened", lines.get(0).getString("message"));
        assertEquals("info", lines.get(0).getString("log_level"));
        assertEquals("price missing", lines.get(1).getString("message"));
        assertEquals("error", lines.get(1).getString("log_level"));
    }

    @Test
    public void trackedActivityActionsArePostedAsActionLogs() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Events go through the window callback, as the system would deliver them.
        Window.Callback callback = activity.getWindow().getCallback();
        long t = SystemClock.uptimeMillis();
        // A quick down and up at x 40.
        callback.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
        callback.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 300, 0));
        t = SystemClock.uptimeMillis();
        // This touch is held 100 ms past the long-press timeout before it is released.
        callback.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        callback.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, 300, 0));
        t = SystemClock.uptimeMillis();
        // The finger moves from y 300 to y 500 before it lifts.
        callback.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, 300, 0));
        callback.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 500, 0));
        callback.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80, 500, 0));
        callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // The back key is the last action, so once it is in the log the rest are too.
        waitFor(() -> logs().contains("back"));
        List<String> actions = new ArrayList<String>();
        for (JSONObject line : logLines()) {
            assertEquals("action", line.getString("log_level"));
            // Each action line's message is itself a JSON record naming the activity and the
            // action.
            JSONObject record = new JSONObject(line.getString("message"));
            assertEquals(Activity.class.getName(), record.getString("activity"));
            actions.add(record.getString("action"));
        }
        // Actions are posted in the asserted order, starting with the activity's activate.
        assertEquals(Arrays.asList("activate", "tap", "tap", "long_tap", "tap", "scroll", "back"), actions);
        // The sixth line is the scroll; the 200 px drag downward is stored as a dy of -200.
        assertEquals(-200.0, new JSONObject(logLines().get(5).getString("message")).getDouble("dy"), 0.1);
    }

    @Test
    public void aMinuteWithoutTouchSendsIdleAndTheNextTouchUnidle() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final JSONObject sessions = feed().getJSONObject("sessions");
        // The session that was active at start, taken as the feed's first session key.
        final String session = sessions.keys().next();

        // Advancing the main looper by a minute with no touch makes the session idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(() -> "idle".equals(feed().getJSONObject("sessions").getJSONObject(session).getString("state")));

        long t = SystemClock.uptimeMillis();
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
        // The next touch starts a new session instead of reviving the idle one.
        waitFor(() -> feed().getJSONObject("sessions").length() == 2);
        JSONObject after = feed().getJSONObject("sessions");
        // Removing the old session leaves only the new one to read.
        after.remove(session);
        String next = after.keys().next();
        assertNotEquals(session, next);
        assertEquals("active", after.getJSONObject(next).getString("state"));
    }

    /**
     * Throws on a new thread so that the default uncaught-exception handler receives it, and joins
     * so the handler has finished.
     */
    private void crashThread(final RuntimeException exception) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw exception;
        });
        thread.start();
        thread.join();
    }

    /**
     * Crash files are numbered from 1 in the order they arrive.
     */
    private JSONObject crash(int number) throws Exception {
        final File file = new File(mServerData, "crashes/" + number + ".json");
        waitFor(() -> file.isFile());
        return new JSONObject(read(file));
    }

    /**
     * Assumes the server holds one feed and returns the first.
     */
    private JSONObject feed() throws Exception {
        JSONObject feeds = serverState().getJSONObject("feeds");
        return feeds.getJSONObject(feeds.keys().next());
    }

    /**
     * listFiles gives null when the logs folder does not exist yet, and that case reads as empty
     * text.
     */
    private String logs() throws Exception {
        File[] files = new File(mServerData, "logs").listFiles();
        return files == null || files.length == 0 ? "" : read(files[0]);
    }

    /**
     * Empty logs split into one empty line, which is not valid JSON, so this must only be called
     * after waiting for content.
     */
    private List<JSONObject> logLines() throws Exception {
        List<JSONObject> lines = new ArrayList<JSONObject>();
        for (String line : logs().split("\n")) {
            lines.add(new JSONObject(line));
        }
        return lines;
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
