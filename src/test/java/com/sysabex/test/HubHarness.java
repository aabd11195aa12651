/*
 * HubHarness is the base class for end-to-end tests of the app under test together with the hub.
 * Before each test it resets static state in Sysabex, StorageManager and Controller, grants
 * storage permission, reports the app as foreground and posts a sticky battery broadcast. It then
 * starts a WebServer on a free port over a temporary data folder and writes that server's base URL
 * into ut_config.txt on external storage. After each test it unbinds every service connection and
 * idles, then, in a finally block so it runs even if unbinding fails, restores the default crash
 * handler, stops the server and releases the database helper. The helpers poll the looper until a
 * condition holds, restart the server with a changed seed, read the server's state and drive the
 * hub's pages and dialogs.
 */
package com.sysabex.test;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.DefaultSysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.StartController;
import com.sysabex.service.controllers.WaitFor;
import com.sysabex.service.db.DatabaseHelperFactory;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.views.AlertDialog;
import com.sysabex.service.views.UberView;
import com.sysabex.stubs.WebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests of the whole program: the app under test and the hub run as one
 * Robolectric application, the stand-in web server runs on 127.0.0.1, and ut_config.txt points
 * the hub at it.
 */
public abstract class HubHarness {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    protected Application mApp;
    protected WebServer mServer;
    protected File mServerData;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Before
    public void setUpHost() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Sysabex keeps its state in statics, which live on from test to test.
        setStatic(Sysabex.class, "mInstance", null);
        setStatic(Sysabex.class, "mIsStarted", false);
        // So do the hub's StorageManager (with the database helper of its first test) and pages.
        setStatic(StorageManager.class, "mInstance", null);
        // Clearing the navigation stack and the current post controller, and waiting for nothing,
        // means a test does not start on a page left over from the previous test.
        Controller.clearNavigationStack(true);
        Controller.clearCurrentPostController();
        Controller.setWaitFor(WaitFor.Nothing);

        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Tests can switch foreground later by calling setForeground(false), which records a newer
        // event for another package.
        setForeground(true);
        // A device always holds the sticky battery broadcast, which the hub's reports read.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, 0));

        mServerData = mTemp.newFolder("server");
        // Port 0 lets the OS choose a free port; getPort returns the one actually bound.
        mServer = WebServer.start("127.0.0.1", 0, mServerData);
        // Reporting external storage as mounted makes the config file's directory count as usable
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "ut_config.txt"))) {
            // The config is a single line: the server's base URL with a trailing slash and a
            // newline.
            writer.write("http://127.0.0.1:" + mServer.getPort() + "/\n");
        }
    }

    @After
    public void tearDownHost() {
        try {
            // The connection list is copied because unbinding changes it during the loop.
            for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(mApp).getBoundServiceConnections())) {
                mApp.unbindService(connection);
            }
            // Idling lets the service's unbind and teardown run while the server is still up.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // initialize installs the SDK's crash handler for the whole JVM.
            Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
            mServer.stop();
            // Releasing the helper and clearing the OpenHelperManager class makes the next test's
            // hub build its database helper afresh.
            DatabaseHelperFactory.releaseHelper();
            OpenHelperManager.setOpenHelperClass(null);
        }
    }

    /** Reports the app under test as the foreground app, or another app. */
    protected void setForeground(boolean appUnderTest) {
        UsageStatsManager usm = (UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE);
        // This adds a MOVE_TO_FOREGROUND usage event one second in the past, for either this
        // package or some other package.
        shadowOf(usm).addEvent(appUnderTest ? mApp.getPackageName() : "com.example.other",
                System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * Runs the main looper, 100 ms of its clock a step, until the condition holds, while the hub's
     * requests run on their threads. The first hub of a JVM takes several seconds of class loading.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 s of wall-clock time. Each round advances the looper's clock by 100
        // ms and sleeps 20 ms of real time so worker threads can progress. About 1500 rounds of
        // roughly 20 ms each would move the looper clock by about 150 s.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A null result counts as false, so the condition may return null before the thing it
            // checks exists.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 30 s");
    }

    /** Waits until the hub has authorized the app under test, and returns the hub. */
    protected DefaultSysabexService authorized() throws Exception {
        // The instance is checked for null first, because it is null until the bind has created
        // the service.
        waitFor(() -> UberService.instance() != null && UberService.instance().isAuthorized());
        return (DefaultSysabexService) UberService.instance();
    }

    /**
     * Restarts the server on its port with a seed.json in its data folder: stubs/seed.json with
     * seed[object][key] = value; object may name a nested object, as "project.props".
     */
    protected void restartServer(String object, String key, Object value) throws Exception {
        // The base seed is read from stubs/seed.json relative to the working directory. Each
        // dotted name is followed with getJSONObject, which throws JSONException if a level is
        // missing.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath()), StandardCharsets.UTF_8));
        JSONObject target = seed;
        for (String name : object.split("\\.")) {
            target = target.getJSONObject(name);
        }
        target.put(key, value);
        // The changed seed goes into the data folder, where the WebServer constructor reads it in
        // preference to stubs/seed.json. The state.json already in that folder is kept, so
        // existing feeds survive the restart.
        Files.write(new File(mServerData, "seed.json").toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        int port = mServer.getPort();
        mServer.stop();
        // Restarting on the same port keeps the URL already written in ut_config.txt valid for the
        // hub.
        mServer = WebServer.start("127.0.0.1", port, mServerData);
    }

    /** The stand-in server's state.json. */
    protected JSONObject serverState() throws Exception {
        // The server rewrites state.json after every state change. Before the first change the
        // file may not exist, and readAllBytes then throws NoSuchFileException.
        return new JSONObject(new String(Files.readAllBytes(new File(mServerData, "state.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The hub's current page as the tester sees it: the menu for the start page, else the page
     * window.
     */
    protected View page() {
        UberView view = UberService.instance().getUberView();
        // On the start page the tester sees the whole UberView menu; on any other page only its
        // page view is searched.
        return Controller.getCurrent() instanceof StartController ? view : view.getUtPageView();
    }

    protected void click(int id) {
        page().findViewById(id).performClick();
        // Idling 100 ms of looper time runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The newest overlay window of the type (dialogs, pages), or null. */
    protected <T extends View> T window(Class<T> type) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(UberService.instance().getWindowManager())).getViews();
        // The window list is walked from the end, so the most recently added window of the type
        // wins.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (type.isInstance(views.get(i))) {
                return type.cast(views.get(i));
            }
        }
        return null;
    }

    /** Waits for the hub's alert, taps its first button and returns its message. */
    protected String answer() throws Exception {
        // The wait covers both the dialog being added and its OK button getting a click listener,
        // so the tap below is not lost on a dialog that is only half set up.
        waitFor(() -> window(AlertDialog.class) != null && window(AlertDialog.class).findViewById(R.id.ok_btn).hasOnClickListeners());
        AlertDialog alert = window(AlertDialog.class);
        String message = ((TextView) alert.findViewById(R.id.message)).getText().toString();
        alert.findViewById(R.id.ok_btn).performClick();
        return message;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // This is the same reflection used in SysabexTest. The field must be static, because set
        // is given no instance.
        field.setAccessible(true);
        field.set(null, value);
    }
}
