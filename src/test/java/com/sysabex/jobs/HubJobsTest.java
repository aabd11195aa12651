/*
 * Exercises the hub's background jobs through the real hub service and the local server. These are
 * Shake activation through Robolectric's sensor shadow, the request cache that holds posts while
 * offline or while the server is down, the daily update alarm, and clock correction on a time
 * change. Private helpers read results from three places: the server's state JSON and logs folder,
 * the hub's request table through DatabaseHelperFactory, and Robolectric shadows for network,
 * sensors and alarms. setNetwork broadcasts the connectivity change and idles the main looper, so
 * the hub has seen the new network state before the next step runs.
 */
package com.sysabex.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.Issue;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.models.PackageInfo;
import com.sysabex.common.transactions.TransactionConverter;
import com.sysabex.common.utils.PreferenceCache;
import com.sysabex.common.utils.TransactCode;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.DefaultSysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.PostIssueController;
import com.sysabex.service.controllers.StartController;
import com.sysabex.service.db.DatabaseHelper;
import com.sysabex.service.db.DatabaseHelperFactory;
import com.sysabex.service.db.RequestDAO;
import com.sysabex.service.model.CachedRequest;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.views.UberView;
import com.sysabex.service.webapi.NetworkStateChecker;
import com.sysabex.stubs.WebServer;
import com.sysabex.test.HubHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hub's Shake mode, offline request cache, daily update check and time sync, through the SDK,
 * the real hub Service and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HubJobsTest extends HubHarness {

    /**
     * Looks only at the first feed and assumes one exists. Returns true as soon as any of its
     * sessions is suspended.
     */
    private boolean serverSuspended() throws Exception {
        JSONObject feeds = serverState().getJSONObject("feeds");
        JSONObject sessions = feeds.getJSONObject(feeds.keys().next()).getJSONObject("sessions");
        for (Iterator<String> keys = sessions.keys(); keys.hasNext(); ) {
            if ("suspended".equals(sessions.getJSONObject(keys.next()).getString("state"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first file in the server's logs folder, or null when the folder is missing,
     * since listFiles gives null then, or when it is empty.
     */
    private File serverLogs() {
        File[] files = new File(mServerData, "logs").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * The number of rows in the hub's request table, that is, requests cached and not yet sent.
     */
    private long cachedRequests() throws Exception {
        return DatabaseHelperFactory.getHelper().getRequestDAO().countOf();
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network to Wi-Fi, either connected or disconnected, with matching
        // detailed and coarse states.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shakeOpensMenuTakesAwaitedScreenshotAndIsIgnoredOutsideShakeMode() throws Exception {
        // A resumed activity is set up before the hub starts.
        Robolectric.buildActivity(Activity.class).setup();
        // Both the accelerometer feature and a registered sensor are provided, so the hub has a
        // sensor to listen to.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // From rest, a jump of the acceleration's magnitude to 25 crosses the indicator's threshold.
        Runnable shake = () -> shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 25f}).build());
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Shake);
        authorized();
        UberView view = ((DefaultSysabexService) UberService.instance()).getUberView();

        // The first shake opens the menu.
        shake.run();
        waitFor(() -> view.isMenuOpened() && Controller.getCurrent() instanceof StartController);

        view.findViewById(R.id.post_issue).performClick();
        waitFor(() -> Controller.getCurrent() instanceof PostIssueController);
        // Taking a screenshot hides the UT page. The capture then waits for the next shake.
        view.getUtPageView().findViewById(R.id.take_screen).performClick();
        waitFor(() -> !view.isUTPageVisible());
        shake.run();
        // The second shake takes the capture and leaves exactly one attachment, whose file is not
        // empty.
        waitFor(() -> AttachmentHelper.getInstance().getFilePathes().size() == 1);
        assertTrue(new File(AttachmentHelper.getInstance().getFilePathes().get(0)).length() > 0);

        // Switching to Slider mode unregisters the hub's accelerometer listener.
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Slider);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // Back in Shake mode, then another app under test registers in Widget mode.
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Shake);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        // A second package info is built by serializing the current one to JSON and parsing it
        // back. Its package, id and mode are then changed.
        PackageInfo other = TransactionConverter.toPackageInfo(TransactionConverter.toJson(UberService.instance().getPackageInfo()));
        other.getAppInfo().setPackageName("com.example.other");
        other.getAppInfo().setAppId("other");
        other.setActivationMode(ActivationMode.Widget);
        // The parcel is written in this order: the JSON, an int, then LIB_VERSION. It goes to the
        // hub's binder under the PACKAGE_INFO_V2 code.
        Parcel data = Parcel.obtain();
        data.writeString(TransactionConverter.toJson(other));
        data.writeInt(1248);
        data.writeString(Sysabex.LIB_VERSION);
        ((DefaultSysabexService) UberService.instance()).getBinder().transact(TransactCode.PACKAGE_INFO_V2.getValue(), data, Parcel.obtain(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After the other app registers in Widget mode, the hub no longer listens to the
        // accelerometer.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void offlinePostsStayCachedAndGoInPriorityOrderOnceOnline() throws Exception {
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Widget);
        authorized();
        setNetwork(false);
        // Offline, both the log line and the suspend that follows are cached, giving two rows.
        Sysabex.logger().info("written offline");
        setForeground(false);
        waitFor(() -> cachedRequests() == 2);
        // After one tick of the sender, nothing has been sent or removed while the network is
        // down.
        Thread.sleep(3500); // one tick of the cache sender
        assertEquals(2, cachedRequests());
        assertFalse(serverSuspended());
        assertNull(serverLogs());

        setNetwork(true);
        // The later suspend (priority 0) goes before the earlier logs (priority 2).
        waitFor(this::serverSuspended);
        // When the suspend arrives, the logs have not been posted yet.
        assertNull(serverLogs());
        waitFor(() -> serverLogs() != null && cachedRequests() == 0);
        assertTrue(new String(Files.readAllBytes(serverLogs().toPath()), "UTF-8").contains("\"message\":\"written offline\""));
    }

    @Test
    public void postsWaitWhileServerIsDownUntilProbeSeesItBack() throws Exception {
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Widget);
        authorized();
        // The port is kept, so the restarted server answers at the same address.
        int port = mServer.getPort();
        mServer.stop();
        setForeground(false);
        // A failed post marks the server disabled and leaves the suspend cached as one row.
        waitFor(() -> NetworkStateChecker.getInstance().isServerDisabled());
        assertEquals(1, cachedRequests());
        assertFalse(serverSuspended());

        mServer = WebServer.start("127.0.0.1", port, mServerData);
        // The probe must first see the server again. Only then does the cache empty and the
        // suspend arrive.
        waitFor(() -> !NetworkStateChecker.getInstance().isServerDisabled());
        waitFor(() -> serverSuspended() && cachedRequests() == 0);
    }

    @Test
    public void dailyUpdateCheckAsksServerForHubVersion() throws Exception {
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Widget);
        authorized();
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm, which this test expects to be the update check.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());

        waitFor(() -> serverState().has("hub_version"));
        // The hub reports its own version, "1.0", and the response it logs carries the available
        // version "2.1.0".
        assertEquals("1.0", serverState().getString("hub_version"));
        waitFor(() -> ShadowLog.getLogsForTag("UtServiceWebClient").stream()
                .anyMatch(log -> log.msg.startsWith("Method: version Response:") && log.msg.contains("\"available_version\":\"2.1.0\"")));
    }

    @Test
    public void timeChangeSetsHubClockFromLastServerTime() throws Exception {
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Widget);
        authorized();
        // The preferences file that holds the hub's time offset and last server time.
        SharedPreferences preferences = mApp.getSharedPreferences("comubertesterscommon", Context.MODE_PRIVATE);

        // Online the hub posts empty logs and keeps its offset.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        waitFor(() -> serverLogs() != null);
        assertFalse(preferences.contains(PreferenceCache.TIME_OFFSET));

        setNetwork(false);
        // The last server time stored from the earlier online exchange.
        long serverTime = preferences.getLong(PreferenceCache.LAST_SERVER_TIME, 0);
        // The sleep puts the local clock at least 500 ms past serverTime. A hub time within 250 ms
        // of serverTime therefore shows the clock was reset to the stored server time and not left
        // on the local clock.
        Thread.sleep(500);
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - serverTime >= 500);
        assertEquals(serverTime, UberService.instance().getCurrentTime(), 250);
    }

    @Test
    public void upgradedDatabaseOpensAndCacheGivesTheAskedPriority() throws Exception {
        // The database is marked as version 11 and reopened, so the helper's upgrade path runs
        // before the DAO is used.
        DatabaseHelper old = new DatabaseHelper(mApp);
        old.getWritableDatabase().setVersion(11);
        old.close();
        DatabaseHelper helper = new DatabaseHelper(mApp);
        helper.getWritableDatabase();
        RequestDAO requests = helper.getRequestDAO();
        requests.create(new CachedRequest("key", "suspend", "{}", (byte) 0, 1L));
        requests.create(new CachedRequest("key", "post_logs", "{}", (byte) 2, 2L));
        // With these arguments, the priority 2 row is returned even though the priority 0 row was
        // inserted first.
        assertEquals(2, requests.selectFirsOrderedByPriority(true, 2).getPriority());
        helper.close();
    }

    @Test
    public void resumeAndIssueForAnAppWithNoStoredDataAreSkipped() throws Exception {
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Widget);
        DefaultSysabexService hub = authorized();
        long cached = cachedRequests();
        // Resume and issue calls for a package the hub holds no stored data for add no cached
        // requests.
        hub.getNetworkConnector().webResume("com.example.other", null);
        hub.getNetworkConnector().webPostIssue("com.example.other", new Issue(), null, false);
        assertEquals(cached, cachedRequests());
    }
}
