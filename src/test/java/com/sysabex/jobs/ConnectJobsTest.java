/*
 * Runs the SDK's connect path end to end under Robolectric and checks the result in two places:
 * the hub service's own state, and the server's stored JSON, where feeds are keyed by id and each
 * feed holds sessions with a state. Each test calls initialize, waits through harness helpers
 * until the hub is authorized or locked, and then acts through SDK calls, by reseeding the server,
 * or by clicking the hub's views. Private helpers read the window list from Robolectric's window
 * manager shadow to see whether the hub's floating view or an alert is attached. Other helpers
 * search view trees for exact text. A process restart is imitated by unbinding and by clearing
 * static singletons with setStatic.
 */
package com.sysabex.jobs;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.DefaultSysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.LockController;
import com.sysabex.service.controllers.StartController;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.storage.StorageManager;
import com.sysabex.service.views.AlertDialog;
import com.sysabex.test.HubHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under test calls Sysabex.initialize; the hub binds, registers it and authorizes it with
 * the stand-in server. (S9, the install lock screen without a hub, is SysabexTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest extends HubHarness {

    @Test
    public void initializeAuthorizesAndSecondInitializeChangesModes() throws Exception {
        Sysabex.initialize(mApp);
        DefaultSysabexService hub = authorized();

        // onlyFeed asserts that exactly one feed exists, so a second feed opened by initialize
        // fails the test here.
        JSONObject feed = onlyFeed();
        assertEquals(AppInfo.getInstance().getAppId(), feed.getString("app_id"));
        assertEquals("active", onlySession(feed).getString("state"));
        assertTrue(windows().contains(hub.getUberView()));

        // The second initialize reaches the hub that is already bound, and the mode change lands
        // later, so the test polls for it instead of asserting at once.
        Sysabex.initialize(mApp, LockingMode.LockApplication, ActivationMode.Manual);
        waitFor(() -> hub.getActivationMode() == ActivationMode.Manual);

        assertEquals(LockingMode.LockApplication, hub.getPackageInfo().getLockingMode());
        // In Manual activation the hub's view is no longer among the attached windows.
        assertFalse(windows().contains(hub.getUberView()));
    }

    @Test
    public void showAndHideMenuOpenAndCloseTheHubMenu() throws Exception {
        Sysabex.initialize(mApp);
        DefaultSysabexService hub = authorized();

        Sysabex.showMenu();
        // Opening the menu makes StartController the current controller.
        waitFor(() -> Controller.getCurrent() instanceof StartController);
        assertTrue(hub.getUberView().isMenuOpened());
        assertNotNull(find(hub.getUberView(), "Demo Organization"));

        Sysabex.hideMenu();
        waitFor(() -> !hub.getUberView().isMenuOpened());
        // Closing the menu leaves no current controller.
        assertNull(Controller.getCurrent());

        // showUtPage and hideUtPage end in the same states as showMenu and hideMenu.
        Sysabex.showUtPage();
        waitFor(() -> Controller.getCurrent() instanceof StartController);
        Sysabex.hideUtPage();
        waitFor(() -> !hub.getUberView().isMenuOpened());
    }

    @Test
    public void firstAuthWithApiKeyThenSuspendAndResumeWithStoredFeed() throws Exception {
        Sysabex.initialize(mApp);
        DefaultSysabexService hub = authorized();
        // The toast after the first authorization carries the account name seeded on the server.
        assertEquals("Signed in as Alex Tester", ShadowToast.getTextOfLatestToast());
        // The first session's key is kept so it can be told apart from the session that resume
        // adds.
        String first = onlyFeed().getJSONObject("sessions").keys().next();

        setForeground(false);
        waitFor(() -> "suspended".equals(onlyFeed().getJSONObject("sessions").getJSONObject(first).getString("state")));
        assertFalse(windows().contains(hub.getUberView()));

        // Resume opens a new session instead of reactivating the suspended one, which is why the
        // feed ends up with two sessions.
        setForeground(true);
        // the button turns normal again once the resume's answer is in
        waitFor(() -> onlyFeed().getJSONObject("sessions").length() == 2 && hub.getUberView().getState() == SliderState.NORMAL);
        JSONObject sessions = onlyFeed().getJSONObject("sessions");
        // With the first key dropped, the only key left belongs to the session the resume created.
        sessions.remove(first);
        assertEquals("active", sessions.getJSONObject(sessions.keys().next()).getString("state"));
        assertTrue(windows().contains(hub.getUberView()));
    }

    @Test
    public void newBuildOfTheAppAsksToDropOldAttachments() throws Exception {
        // Robolectric's package info for the app is mutable, so the version fields set here are
        // the ones the SDK reads.
        PackageInfo app = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        app.versionName = "1.0";
        app.versionCode = 1;
        Sysabex.initialize(mApp);
        authorized();
        // The first launch of a build raises no alert.
        assertNull(alert());

        // The app under test is closed, updated and started again.
        for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(mApp).getBoundServiceConnections())) {
            mApp.unbindService(connection);
        }
        // Idling the main looper runs the unbind callbacks before the next initialize.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the static instance and the started flag makes the next initialize behave as a
        // fresh start.
        setStatic(Sysabex.class, "mInstance", null);
        setStatic(Sysabex.class, "mIsStarted", false);
        // Only versionCode changes, from 1 to 2, while versionName stays "1.0". That change alone
        // is enough to raise the alert.
        app.versionCode = 2;
        Sysabex.initialize(mApp);
        authorized();

        waitFor(() -> alert() != null && find(alert(), "Build updated") != null);
        assertNotNull(find(alert(), "A new build is installed. Delete the attachments kept from the previous build?"));
    }

    @Test
    public void closedBuildLocksAppUntilTryAgainIsAccepted() throws Exception {
        // The server is restarted with its build marked closed, so authorization is refused.
        restartServer("build", "closed", true);
        Sysabex.initialize(mApp, LockingMode.LockApplication);
        DefaultSysabexService hub = locked();
        View page = hub.getUberView().getUtPageView();
        assertEquals("This build is closed", text(page, R.id.error_msg));
        assertEquals(View.VISIBLE, page.findViewById(R.id.try_again).getVisibility());

        // Reopening the build before tapping Try again lets the new authorization succeed, which
        // hides the page and lifts the lock.
        restartServer("build", "closed", false);
        page.findViewById(R.id.try_again).performClick();
        waitFor(() -> hub.isAuthorized() && !hub.getUberView().isUTPageVisible());
        assertFalse(hub.getIsLocked());

        // The menu opens normally once the lock is gone.
        Sysabex.showMenu();
        waitFor(() -> Controller.getCurrent() instanceof StartController);
    }

    @Test
    public void unknownAppLocksAppAndLinkOpensHub() throws Exception {
        // The server's project lists only another package, so this app is unknown to it.
        restartServer("project", "packages", new JSONArray().put("com.example.shop"));
        Sysabex.initialize(mApp, LockingMode.LockApplication);
        DefaultSysabexService hub = locked();
        View page = hub.getUberView().getUtPageView();
        assertEquals("Application not found", text(page, R.id.error_msg));
        assertEquals("Open Sysabex", text(page, R.id.open_ident_btn));

        // The open button fires an ACTION_VIEW intent with a fixed URI, and the hub service stops,
        // leaving no instance.
        page.findViewById(R.id.open_ident_btn).performClick();

        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("sysabex://open", intent.getDataString());
        assertNull(UberService.instance());
    }

    @Test
    public void closedBuildWithoutLockModeOnlyDisablesTheButton() throws Exception {
        restartServer("build", "closed", true);
        Sysabex.initialize(mApp);
        // Without LockApplication, a closed build only disables the view and shows no page.
        waitFor(() -> UberService.instance() != null && UberService.instance().getUberView() != null
                && UberService.instance().getUberView().getState() == SliderState.DISABLED);
        assertFalse(UberService.instance().getIsLocked());
        assertFalse(UberService.instance().getUberView().isUTPageVisible());
    }

    @Test
    public void unknownApiKeyIsRefusedWithoutLockEvenInLockMode() throws Exception {
        restartServer("project", "api_key", "another-project-key");
        Sysabex.initialize(mApp, LockingMode.LockApplication, ActivationMode.Widget);
        // An unknown API key leaves the view DISABLED, unauthorized and unlocked, even though
        // LockApplication was asked for.
        waitFor(() -> UberService.instance() != null && UberService.instance().getUberView() != null
                && UberService.instance().getUberView().getState() == SliderState.DISABLED);
        assertFalse(UberService.instance().isAuthorized());
        assertFalse(UberService.instance().getIsLocked());
        // the server opened no feed
        assertFalse(new File(mServerData, "state.json").exists());
    }

    private DefaultSysabexService locked() throws Exception {
        // All three conditions must hold together: the service reports locked, the UT page is
        // visible, and LockController is current.
        waitFor(() -> UberService.instance() != null && UberService.instance().getIsLocked()
                && UberService.instance().getUberView().isUTPageVisible()
                && Controller.getCurrent() instanceof LockController);
        return (DefaultSysabexService) UberService.instance();
    }

    private JSONObject onlyFeed() throws Exception {
        JSONObject feeds = serverState().getJSONObject("feeds");
        assertEquals(1, feeds.length());
        return feeds.getJSONObject(feeds.keys().next());
    }

    private static JSONObject onlySession(JSONObject feed) throws Exception {
        JSONObject sessions = feed.getJSONObject("sessions");
        assertEquals(1, sessions.length());
        return sessions.getJSONObject(sessions.keys().next());
    }

    /**
     * Lists the views added through the WindowManager, as recorded by Robolectric's shadow.
     */
    private List<View> windows() {
        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Returns the first attached AlertDialog, or null when none is attached.
     */
    private AlertDialog alert() {
        for (View view : windows()) {
            if (view instanceof AlertDialog) return (AlertDialog) view;
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first in pre-order and returns the first TextView whose whole text equals the
     * given string, or null. The instanceof check in the loop condition stops at leaf views.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void restoredStorageKeepsItsInitializeTime() throws Exception {
        Sysabex.initialize(mApp);
        String appId = authorized().getAppInfo().getAppId();
        long initialized = StorageManager.getInstance().getStorage(appId).initializeTimeSpan();
        // Clearing the StorageManager singleton makes getInstance build a new one. The new one
        // must read back the stored initialize time rather than take a fresh one.
        setStatic(StorageManager.class, "mInstance", null);
        assertEquals(initialized, StorageManager.getInstance().getStorage(appId).initializeTimeSpan());
    }
}
