package com.sysabex.service;

import android.content.ServiceConnection;
import android.os.Looper;

import com.sysabex.common.models.PackageInfo;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.utils.AppStateChecker;
import com.sysabex.test.HubHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
public class SysabexServiceTest extends HubHarness {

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
}
