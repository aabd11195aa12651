/*
 * Drives the hub's menu pages under Robolectric: the requirements list with its paging and status
 * drawer, a requirement's page with its start and status buttons, and the user page with logout,
 * plus checks on row recycling, dialog hiding, edge swipes and locking. Helpers open the menu
 * through the floating button, reach the requirements list, tap list rows, answer confirmation
 * dialogs found among the window manager's views, and read a test's status from the server's
 * stored state. Before each click, a test waits for the expected Controller and page visibility,
 * because the hub switches pages after the click returns. Status changes are asserted on the
 * server's feed, not on the page.
 */
package com.sysabex.jobs;

import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.LockingMode;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.DefaultSysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.adapters.RequirementsAdapter;
import com.sysabex.service.adapters.TestStatusAdapter;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.LockController;
import com.sysabex.service.controllers.PostIssueController;
import com.sysabex.service.controllers.RequirementController;
import com.sysabex.service.controllers.RequirementsController;
import com.sysabex.service.controllers.StartController;
import com.sysabex.service.controllers.UserController;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.model.Test;
import com.sysabex.service.model.TestStatus;
import com.sysabex.service.utils.DialogUtils;
import com.sysabex.service.views.AlertDialog;
import com.sysabex.service.views.Dialog;
import com.sysabex.service.views.UberView;
import com.sysabex.service.views.UtServiceView;
import com.sysabex.service.webapi.NetworkStateChecker;
import com.sysabex.test.HubHarness;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * H6, H7 and H8: the hub's pages the tester opens from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest extends HubHarness {

    /**
     * Reads UberService.instance() on every call, so it fails once the service is gone, as it is
     * after logout.
     */
    private UberView button() {
        return UberService.instance().getUberView();
    }

    /**
     * Casts straight to TextView, so the id must name a TextView that is inside root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so a
     * hidden parent also counts as not shown.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).isShown();
    }

    /**
     * Initializes the SDK and signs in only when no service exists yet, so repeated calls within a
     * test reuse the same hub.
     */
    private void openMenu() throws Exception {
        if (UberService.instance() == null) {
            // The tester's taps put the screen in touch mode, where lists have no selected item.
            ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
            Sysabex.initialize(mApp);
            authorized();
        }
        // Waits for both the menu and the page to be closed, so the click on the floating button
        // always starts from the same state.
        waitFor(() -> !button().isMenuOpened() && !button().isUTPageVisible());
        button().findViewById(R.id.uber_button).performClick();
        // The start page is up once StartController is the current controller.
        waitFor(() -> Controller.getCurrent() instanceof StartController);
    }

    /**
     * Opens the menu, then the requirements page, and returns its list after the first page of
     * tests has loaded.
     */
    private ListView openRequirements() throws Exception {
        openMenu();
        button().findViewById(R.id.choose_test).performClick();
        waitFor(() -> Controller.getCurrent() instanceof RequirementsController && button().isUTPageVisible());
        ListView list = (ListView) page().findViewById(R.id.tab_content);
        // The list can hold entries that are not Test while it loads, so loading is taken as done
        // only when the last row is a Test.
        waitFor(() -> list.getCount() > 0 && list.getItemAtPosition(list.getCount() - 1) instanceof Test);
        return list;
    }

    /**
     * Casts every row to Test, so it must only be called after loading has finished, or a non-Test
     * row throws ClassCastException.
     */
    private static List<String> codes(ListView list) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            codes.add(((Test) list.getItemAtPosition(i)).getCode());
        }
        return codes;
    }

    private static void tap(ListView list, int position) {
        // getChildAt indexes visible rows only, so the adapter position is shifted by the first
        // visible one; for example, position 3 with row 2 at the top gives child 1. A row that is
        // scrolled out gives null.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    /** Answers the hub's confirmation dialog with yes, after checking its question. */
    private void confirm(String message) throws Exception {
        // Rebuilt on every poll so the list holds only the dialogs present now, and exactly one
        // dialog with a non-empty message must be shown before it is answered.
        List<AlertDialog> dialogs = new ArrayList<>();
        waitFor(() -> {
            dialogs.clear();
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(UberService.instance().getWindowManager())).getViews()) {
                // Dialogs with an empty message are skipped, so only a dialog that asks a question
                // counts.
                if (view instanceof AlertDialog && ((TextView) view.findViewById(R.id.message)).length() > 0) {
                    dialogs.add((AlertDialog) view);
                }
            }
            return dialogs.size() == 1;
        });
        assertEquals(message, text(dialogs.get(0), R.id.message));
        dialogs.get(0).findViewById(R.id.ok_btn).performClick();
    }

    /** The status of a test that the server holds for the hub's feed. */
    private int serverStatus(long rid) throws Exception {
        // Uses the first feed key, which assumes the server holds a single feed; optInt gives -1
        // when it has no status for rid.
        JSONObject feeds = serverState().getJSONObject("feeds");
        return feeds.getJSONObject(feeds.keys().next()).getJSONObject("statuses").optInt(String.valueOf(rid), -1);
    }

    private void waitForServerStatus(long rid, int status) throws Exception {
        // Also waits for the menu and page to close after the change, so the next openMenu finds
        // the hub at rest.
        waitFor(() -> serverStatus(rid) == status && !button().isMenuOpened() && !button().isUTPageVisible());
    }

    @org.junit.Test
    @Config(qualifiers = "w320dp-h320dp")
    public void requirementsListFiltersByStatusAndPagesOnScroll() throws Exception {
        // On the 320dp square screen the first page of three tests fills more than the view.
        ListView list = openRequirements();
        assertEquals("Pending", text(page(), R.id.back_btn));
        assertEquals(List.of("TC-1", "TC-2", "TC-3"), codes(list));

        // Three rows overflow this screen; scrolling to the end loads the next page.
        long t = SystemClock.uptimeMillis();
        // A finger drag upward from y 250 to y 20 over 100 ms scrolls the list to its end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 250, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 20, 0));
        // The fourth row may first appear without a code while it loads, so the wait also requires
        // a non-null code.
        waitFor(() -> list.getCount() == 4 && ((Test) list.getItemAtPosition(3)).getCode() != null);
        assertEquals(List.of("TC-1", "TC-2", "TC-3", "TC-4"), codes(list));

        // The header button opens the status drawer; a status there filters the list.
        // Nothing draws windows here, so the test runs the drawer's slide frames.
        page().findViewById(R.id.back_btn).performClick();
        // The drawer's slide is driven by scroller frames, and each poll runs one frame through
        // computeScroll.
        DrawerLayout drawerLayout = (DrawerLayout) page().findViewById(R.id.drawer_layout);
        waitFor(() -> {
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(GravityCompat.START);
        });
        ListView drawer = (ListView) page().findViewById(R.id.left_drawer);
        // The drawer's fourth row is Failed; tapping the third row filters by the status that the
        // header then shows as Passed.
        assertEquals("Failed", ((TextView) drawer.getChildAt(3)).getText().toString());
        tap(drawer, 2);
        ListView filtered = (ListView) page().findViewById(R.id.tab_content);
        waitFor(() -> {
            drawerLayout.computeScroll();
            // Waits for the drawer to slide shut and for the list to refill with exactly one Test.
            return !drawerLayout.isDrawerOpen(GravityCompat.START) && filtered.getCount() == 1
                    && filtered.getItemAtPosition(0) instanceof Test;
        });
        assertEquals("Passed", text(page(), R.id.back_btn));
        assertEquals(List.of("TC-5"), codes(filtered));
    }

    @org.junit.Test
    public void requirementStartedThenPassedWithStatusButton() throws Exception {
        // Row 0 is TC-1, whose server id is 101.
        ListView list = openRequirements();
        tap(list, 0);
        waitFor(() -> Controller.getCurrent() instanceof RequirementController && text(page(), R.id.req_id).length() > 0);
        assertEquals("TC-1", text(page(), R.id.req_id));
        assertEquals("Sign in with a valid account", text(page(), R.id.req_title));
        assertEquals("HIGH", text(page(), R.id.req_prior));
        // A test that has not been started offers start and hides restart.
        assertTrue(shown(page(), R.id.start));
        assertFalse(shown(page(), R.id.restart));

        page().findViewById(R.id.start).performClick();
        confirm("Change the status of this test?");
        // The server's status for 101 becomes 1 once the start is confirmed.
        waitForServerStatus(101, 1);

        // The started test is now the current one on the start page, with its status buttons.
        openMenu();
        // Uses startsWith because the start page's title can carry more text after the test's
        // title.
        assertTrue(text(button(), R.id.req_title).startsWith("Sign in with a valid account"));
        ViewGroup buttons = (ViewGroup) button().findViewById(R.id.issue_btn_layout);
        assertEquals("Passed", ((TextView) buttons.getChildAt(0)).getText().toString());
        assertEquals("Failed", ((TextView) buttons.getChildAt(1)).getText().toString());
        // While a test is current, the start page shows its status buttons in place of
        // choose_test.
        assertFalse(shown(button(), R.id.choose_test));

        // The first status button is Passed, and confirming it sets the server status to 2.
        buttons.getChildAt(0).performClick();
        confirm("Change the status of this test?");
        waitForServerStatus(101, 2);
        openMenu();
        // With no current test left, the start page offers choose_test again and hides the
        // requirement holder.
        assertTrue(shown(button(), R.id.choose_test));
        assertFalse(shown(button(), R.id.requirement_holder));
    }

    @org.junit.Test
    public void statusThatAsksForAnIssueFromThePopupOffersTheIssuePage() throws Exception {
        // Row 1 has server id 102; it is started first so that the start page has a current test
        // with a status popup.
        ListView list = openRequirements();
        tap(list, 1);
        waitFor(() -> Controller.getCurrent() instanceof RequirementController && text(page(), R.id.req_id).length() > 0);
        page().findViewById(R.id.start).performClick();
        confirm("Change the status of this test?");
        waitForServerStatus(102, 1);

        openMenu();
        button().findViewById(R.id.select_status).performClick();
        // The status popup is the latest PopupWindow, and its content view is the list of
        // statuses.
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        ListView statuses = (ListView) popup.getContentView();
        waitFor(() -> statuses.getChildCount() == 2);
        assertEquals("Failed", ((TextView) statuses.getChildAt(1)).getText().toString());
        // Picking Failed asks two questions in order, first the status change and then the issue
        // report, and both are answered yes.
        tap(statuses, 1);
        confirm("Change the status of this test?");
        confirm("Report an issue for this test?");
        // After both answers the server holds status 3 for 102, and the hub shows its issue page.
        waitFor(() -> serverStatus(102) == 3 && Controller.getCurrent() instanceof PostIssueController
                && button().isUTPageVisible());
    }

    @org.junit.Test
    public void userPageShowsTheTesterAndLogsOut() throws Exception {
        // The user avatar opens the user page with the signed-in tester's name, role, app revision
        // and project.
        openMenu();
        button().findViewById(R.id.user_img).performClick();
        waitFor(() -> Controller.getCurrent() instanceof UserController && button().findViewById(R.id.user_name) != null);
        assertEquals("Alex Tester", text(button(), R.id.user_name));
        assertEquals("Tester", text(button(), R.id.role));
        assertEquals("1.0 (1)", text(button(), R.id.revision));
        assertEquals("Demo Shop", text(button(), R.id.project));

        button().findViewById(R.id.sysabex).performClick();
        // The sysabex button starts an activity that carries the hub's open URI as its data.
        assertEquals("sysabex://open", shadowOf(mApp).getNextStartedActivity().getDataString());

        // The overlay is kept before logout because button() would dereference the null service
        // afterwards.
        UberView overlay = button();
        overlay.findViewById(R.id.logout).performClick();
        // Logout disables the floating button, starts the logout page in a browser activity, drops
        // the service and detaches the overlay.
        assertEquals(SliderState.DISABLED, overlay.getState());
        assertEquals("https://sysabex.example/logout", shadowOf(mApp).getNextStartedActivity().getDataString());
        assertNull(UberService.instance());
        assertFalse(overlay.isAttachedToWindow());
    }

    /**
     * Moves through the midpoint of the two y values; for example, 250 to 20 passes 135. Dragging
     * upward scrolls toward the end of the list.
     */
    private static void drag(ListView list, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @org.junit.Test
    @Config(qualifiers = "w320dp-h320dp")
    public void nextPageThatFailedLoadsOnTheNextScroll() throws Exception {
        ListView list = openRequirements();
        // The server is down while the tester scrolls to the end, so the next page fails.
        mServer.stop();
        // Reaching the end while the server is stopped starts a page request that fails.
        drag(list, 250, 20);
        // The adapter stays busy until the failed request has ended, so the next scroll is not
        // blocked by it.
        waitFor(() -> !((RequirementsAdapter) list.getAdapter()).isBusy());
        // The restarted server again serves pages of three, so TC-4 starts the next page.
        restartServer("project", "page_size", 3);
        // The hub marks the server as disabled after the failure, and it is read again only once
        // that mark has cleared.
        waitFor(() -> !NetworkStateChecker.getInstance().isServerDisabled());
        // Back to the top and down to the end again.
        drag(list, 20, 250);
        // A second drag to the end must retry the page that failed.
        drag(list, 250, 20);
        waitFor(() -> list.getCount() == 4 && "TC-4".equals(((Test) list.getItemAtPosition(3)).getCode()));
        assertEquals(List.of("TC-1", "TC-2", "TC-3", "TC-4"), codes(list));
    }

    @org.junit.Test
    public void recycledRowsShowOnlyTheirOwnItem() throws Exception {
        // Only the adapters are exercised here, so the SDK is initialized without opening the
        // menu.
        Sysabex.initialize(mApp);
        authorized();
        FrameLayout parent = new FrameLayout(mApp);
        // A test with no code, title or known priority, bound to the row of TC-1.
        RequirementsAdapter tests = new RequirementsAdapter();
        tests.setItems(new ArrayList<>(List.of(new Test(101L, 1, 0, "TC-1", "Sign in", "", "", 2),
                new Test(107L, 7, 0, "", "", "", "", 9))));
        // Binds the second item into the row made for TC-1, so every field must be overwritten
        // rather than left from the previous item.
        View row = tests.getView(1, tests.getView(0, null, parent), parent);
        assertEquals("", text(row, R.id.req_code));
        assertEquals("", text(row, R.id.req_title));
        assertEquals("", text(row, R.id.req_prior));
        // A status with no colour, bound to the row of a coloured one, has the layout's colour.
        TestStatusAdapter statuses = new TestStatusAdapter(mApp, R.layout.item_list, List.of(
                new TestStatus(2, "Passed", "#4CAF50", "", true, true, false, false),
                new TestStatus(7, "Blocked", "", "", true, true, false, false)));
        // The same row reuse, but for statuses: the colourless Blocked status is bound into the
        // row of Passed.
        TextView status = (TextView) statuses.getView(1, statuses.getView(0, null, parent), parent);
        // The text colour is the layout's own, not the colour of Passed left over from the reused
        // row.
        assertEquals(0xFF212121, status.getCurrentTextColor());
    }

    @org.junit.Test
    public void hidingAllDialogsEndsWhenOneIsAlreadyDetached() throws Exception {
        openMenu();
        // An alert with no listener is shown through DialogUtils so that Dialog tracks it.
        DialogUtils.showAlertDialog("Detached", "OK", null);
        waitFor(() -> window(AlertDialog.class) != null);
        // Removing the view directly leaves it on Dialog's list while it is no longer attached, so
        // hideAllDialogs meets a detached view.
        UberService.instance().getWindowManager().removeViewImmediate(window(AlertDialog.class));
        // Each failed removal prints its stack trace; a loop that does not end is stopped by
        // emptying the list under it.
        PrintStream err = System.err;
        // Standard error is silenced because every failed removal prints a stack trace.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        // Runs on its own thread so that a loop that never ends cannot hang the test.
        Thread hide = new Thread(Dialog::hideAllDialogs);
        hide.start();
        hide.join(5000);
        // Whether the thread finished within the five seconds is recorded before the list is
        // emptied, which would end any loop.
        boolean ended = !hide.isAlive();
        // sPublishedDialogs is static, so the reflective get takes null as its target.
        Field dialogs = Dialog.class.getDeclaredField("sPublishedDialogs");
        dialogs.setAccessible(true);
        ((List<?>) dialogs.get(null)).clear();
        // After the list is cleared, the thread is joined and stderr is restored before the
        // assert, so a failure still leaves the output stream as it was.
        hide.join();
        System.setErr(err);
        assertTrue(ended);
    }

    @org.junit.Test
    public void shortEdgeSwipeLeavesALaterTapAlone() throws Exception {
        openRequirements();
        UtServiceView pageView = button().getUtPageView();
        View layout = pageView.findViewById(R.id.main_layout);
        // The swipe starts 5 px from the right edge of the screen.
        int width = mApp.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        // Down at width - 5 and up at width - 15 make an edge swipe of only 10 px.
        pageView.onTouch(layout, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 5, 100, 0));
        pageView.onTouch(layout, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, width - 15, 100, 0));
        // A separate tap near the left edge follows 500 ms later.
        pageView.onTouch(layout, MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_DOWN, 5, 100, 0));
        pageView.onTouch(layout, MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, 5, 100, 0));
        // A second of main-looper time runs any delayed work the touches posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The page is still visible, so neither the short swipe nor the later tap closed it.
        assertTrue(button().isUTPageVisible());
    }

    @org.junit.Test
    public void lockWhileSignedInKeepsTheLockPageUnfocusable() throws Exception {
        // Initializes with application locking and widget activation for this test only.
        Sysabex.initialize(mApp, LockingMode.LockApplication, ActivationMode.Widget);
        DefaultSysabexService hub = authorized();
        // Sending the app to the background detaches the floating button before the server's build
        // is closed.
        setForeground(false);
        waitFor(() -> !button().isAttachedToWindow());
        // Restarts the server with the build marked closed, which the hub should see when the app
        // returns.
        restartServer("build", "closed", true);
        setForeground(true);
        // Waits until the hub reports the lock and shows the lock page as the current controller.
        waitFor(() -> hub.getIsLocked() && button().isUTPageVisible() && Controller.getCurrent() instanceof LockController);
        // Comparing flags for equality also proves that no other window flag is set on the lock
        // page.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, ((WindowManager.LayoutParams) page().getLayoutParams()).flags);
    }
}
