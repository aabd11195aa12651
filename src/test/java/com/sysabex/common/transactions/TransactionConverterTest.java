/*
 * Checks that a PackageInfo built from the AppInfo and LibraryInfo singletons survives a round
 * trip through TransactionConverter's JSON form, field by field. The parsed library info must be a
 * new object, and isSamePackage must tell an empty PackageInfo from a filled one while matching
 * two parses of the same data. Further checks cover the derived build number, made from version
 * name and code, and the conversion of a null extras map back to null.
 */
package com.sysabex.common.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.models.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionConverterTest {

    @Test
    public void packageInfoReachesTheHubWholeAndExtrasStayNull() {
        // as Sysabex.setupAppInfo, parseLibInfo and sendPackageInfo build it
        AppInfo appInfo = AppInfo.getInstance();
        appInfo.setApiKey("key-1");
        appInfo.setAppId("Ml9jb20uZXhhbXBsZQ");
        appInfo.setPackageName("com.example");
        appInfo.setVersionCode("21");
        appInfo.setVersionName("2.1");
        LibraryInfo libInfo = LibraryInfo.getInstance();
        libInfo.setVersion("2.0.8");
        libInfo.setApi("2.0");
        PackageInfo sent = new PackageInfo();
        sent.setActivationMode(ActivationMode.Shake);
        sent.setLockingMode(LockingMode.LockApplication);
        sent.setAppDir("/cache");
        sent.setAppInfo(appInfo);
        sent.setLibInfo(libInfo);

        // The data goes through the JSON string, so each field asserted below must be both written
        // and read by the converter.
        PackageInfo received = TransactionConverter.toPackageInfo(TransactionConverter.toJson(sent));

        assertEquals(ActivationMode.Shake, received.getActivationMode());
        assertEquals(LockingMode.LockApplication, received.getLockingMode());
        assertEquals("/cache", received.getAppDir());
        assertEquals("key-1", received.getAppInfo().getApiKey());
        assertEquals("Ml9jb20uZXhhbXBsZQ", received.getAppInfo().getAppId());
        assertEquals("2.0", received.getLibraryInfo().getApi());
        assertEquals("2.0.8", received.getLibraryInfo().getVersion());
        // The parsed library info is a fresh object, not the singleton configured above.
        assertNotSame(libInfo, received.getLibraryInfo());
        // The build number is the version name followed by the code in parentheses: 2.1 and 21
        // give "2.1 (21)".
        assertEquals("2.1 (21)", received.getAppInfo().getBuildNumber());
        // the hub's empty initial PackageInfo matches nothing; the same app sent again matches
        assertFalse(new PackageInfo().isSamePackage(received));
        assertTrue(received.isSamePackage(TransactionConverter.toPackageInfo(TransactionConverter.toJson(sent))));

        // The cast selects the ExtraDataMap overload of toJson for the null argument, and the map
        // read back is null as well.
        assertNull(TransactionConverter.toExtraDataMap(TransactionConverter.toJson((ExtraDataMap) null)));
    }

    @Test
    public void buildNumberIsNeverNull() {
        // With neither name nor code the build number is empty, never null. With a name but no
        // code it is the name alone, without parentheses.
        assertEquals("", new PackageInfo().getAppInfo().getBuildNumber());

        AppInfo appInfo = new AppInfo();
        appInfo.setVersionName("1.0");
        assertEquals("1.0", appInfo.getBuildNumber());
    }
}
