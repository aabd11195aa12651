package com.sysabex.service;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sysabex.common.models.PackageInfo;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.db.DatabaseHelperFactory;
import com.sysabex.service.utils.AppStateChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under test and the hub run as one Robolectric application; surefire's
 * -Drobolectric.bindRealServices=true makes the SDK's bind create the real SysabexService.
 */
@RunWith(RobolectricTestRunner.class)
public class SysabexServiceTest {

    private Application mApp;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Sysabex keeps its state in statics, which live on from test to test.
        setSdkStatic("mInstance", null);
        setSdkStatic("mIsStarted", false);

        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UsageStatsManager usm = (UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(mApp.getPackageName(), System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        // The server setting points at a loopback port nothing listens on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "ut_config.txt"))) {
            writer.write("http://127.0.0.1:" + port + "/\n");
        }
    }

    @After
    public void tearDown() {
        // initialize installs the SDK's crash handler for the whole JVM.
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
        DatabaseHelperFactory.releaseHelper();
        OpenHelperManager.setOpenHelperClass(null);
    }

    @Test
    public void initializeBindsHubWhichRegistersAppAndStopsCleanly() {
        Sysabex.initialize(mApp);
        shadowOf(Looper.getMainLooper()).idle();

        ISysabexService hub = UberService.instance();
        assertTrue(hub instanceof DefaultSysabexService);
        PackageInfo info = hub.getPackageInfo();
        assertEquals("com.sysabex.identity", info.getAppInfo().getPackageName());
        assertEquals("demo-project-key", info.getAppInfo().getApiKey());
        assertEquals("2.0.8", info.getLibraryInfo().getVersion());
        assertTrue(AppStateChecker.getIsRunning());

        for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(mApp).getBoundServiceConnections())) {
            mApp.unbindService(connection);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(UberService.instance());
        assertFalse(AppStateChecker.getIsRunning());
    }

    private static void setSdkStatic(String name, Object value) throws Exception {
        Field field = Sysabex.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
