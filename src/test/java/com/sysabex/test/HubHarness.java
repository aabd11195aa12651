package com.sysabex.test;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.db.DatabaseHelperFactory;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.stubs.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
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
        // So does the hub, whose process would start afresh.
        setStatic(StorageManager.class, "mInstance", null);
        Controller.clearNavigationStack(true);

        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setForeground(true);

        mServerData = mTemp.newFolder("server");
        mServer = WebServer.start("127.0.0.1", 0, mServerData);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "ut_config.txt"))) {
            writer.write("http://127.0.0.1:" + mServer.getPort() + "/\n");
        }
    }

    @After
    public void tearDownHost() {
        for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(mApp).getBoundServiceConnections())) {
            mApp.unbindService(connection);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // initialize installs the SDK's crash handler for the whole JVM.
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
        mServer.stop();
        DatabaseHelperFactory.releaseHelper();
        OpenHelperManager.setOpenHelperClass(null);
    }

    /** Reports the app under test as the foreground app, or another app. */
    protected void setForeground(boolean appUnderTest) {
        UsageStatsManager usm = (UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(appUnderTest ? mApp.getPackageName() : "com.example.other",
                System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * Runs the main looper, 100 ms of its clock a step, until the condition holds, while the hub's
     * requests run on their threads.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
