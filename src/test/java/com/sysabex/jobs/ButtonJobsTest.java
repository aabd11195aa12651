/*
 * Drives the floating button through startup and the activation modes. Tests wait on the button's
 * SliderState, click the button to open and close the start page, and dispatch touch sequences to
 * check the fling to the screen edge. The button is reached through UberService.instance(), which
 * is null until the service runs, so the helper returns null then and tests poll with waitFor.
 * Server answers are changed with restartServer before initialization, and holding the server's
 * lock keeps the hub in the middle of authorization. The last test checks the acceleration formula
 * on three motion events.
 */
package com.sysabex.jobs;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.LockingMode;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.StartController;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.utils.AnimationHelper;
import com.sysabex.service.views.UberView;
import com.sysabex.test.HubHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * H3 and H4: the floating button the tester sees over the app under test.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonJobsTest extends HubHarness {

    private UberView button() {
        // Returns null before the service starts, so waits can poll this without a
        // NullPointerException.
        return UberService.instance() == null ? null : UberService.instance().getUberView();
    }

    private View uberButton() {
        return button().findViewById(R.id.uber_button);
    }

    private String text(int id) {
        return ((TextView) button().findViewById(id)).getText().toString();
    }

    private boolean shown(View view) {
        // A view counts as shown when it is attached and VISIBLE. The visibility of its parents is
        // not checked.
        return view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE;
    }

    private void drag(float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        // Five equal steps: DOWN at fromX, four MOVEs 5 ms apart, then UP at toX after 25 ms. For
        // example, 200 to 100 gives moves at 180, 160, 140 and 120.
        float step = (toX - fromX) / 5;
        uberButton().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i < 5; i++) {
            uberButton().dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, fromX + step * i, y, 0));
        }
        uberButton().dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void buttonLoadsThenOpensStartPageAndFlingsToTheEdge() throws Exception {
        // The stand-in server answers one call at a time under its own lock; holding it keeps
        // the hub's auth waiting, so the loading state can be seen.
        synchronized (mServer) {
            Sysabex.initialize(mApp);
            // While the lock is held, authorization cannot finish, so the button stays LOADING
            // with its progress shown.
            waitFor(() -> button() != null && button().getState() == SliderState.LOADING);
            assertTrue(shown(uberButton()));
            assertTrue(shown(button().findViewById(R.id.progress)));
        }
        // Once the lock is released, authorization completes and the progress is hidden.
        waitFor(() -> button().getState() == SliderState.NORMAL);
        assertFalse(shown(button().findViewById(R.id.progress)));

        uberButton().performClick();
        waitFor(() -> Controller.getCurrent() instanceof StartController);
        assertTrue(button().isMenuOpened());
        assertEquals("Demo Organization", text(R.id.project_name));
        assertEquals("Rev. 1.0 (1)", text(R.id.revision_code));
        assertTrue(shown(button().findViewById(R.id.choose_test)));
        // A second click closes the menu and removes the start page's views from the button.
        uberButton().performClick();
        waitFor(() -> !button().isMenuOpened() && button().findViewById(R.id.project_name) == null);

        // A quick drag to the left flings the button to the left edge: its centre on the edge.
        drag(200, 100, 300);
        int half = button().getCalculatedWidth() / 2;
        // With its centre on the left edge, the button's x is minus half its width. The value is
        // polled because the fling animation moves the window step by step.
        waitFor(() -> UberService.instance().getParams().x == -half);
        // Example: with a half width of 40, the expected y is 300 - 80 = 220.
        assertEquals(300 - 2 * half, UberService.instance().getParams().y);

        // Opening and closing the menu brings the button back where the fling left it.
        uberButton().performClick();
        waitFor(() -> Controller.getCurrent() instanceof StartController);
        uberButton().performClick();
        // A width of -1, MATCH_PARENT, is waited out, so the position is read only after the
        // button's own size is restored.
        waitFor(() -> !button().isMenuOpened() && UberService.instance().getParams().width != -1);
        assertEquals(-half, UberService.instance().getParams().x);
        assertEquals(300 - 2 * half, UberService.instance().getParams().y);
    }

    @Test
    public void closedBuildDisablesTheButton() throws Exception {
        // The server answers the build as closed, so the button starts out DISABLED.
        restartServer("build", "closed", true);

        Sysabex.initialize(mApp);
        waitFor(() -> button() != null && button().getState() == SliderState.DISABLED);
        assertTrue(shown(uberButton()));
        uberButton().performClick();
        waitFor(() -> true);
        // Clicking the disabled button opens neither the menu nor the start page.
        assertFalse(button().isMenuOpened());
        assertNull(button().findViewById(R.id.project_name));
    }

    @Test
    public void sliderAndWidgetShowTheButton() throws Exception {
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Slider);
        authorized();
        assertTrue(shown(button()));
        // Initializing again switches the activation mode, and the button stays shown.
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Widget);
        waitFor(() -> UberService.instance().getActivationMode() == ActivationMode.Widget);
        assertTrue(shown(button()));
    }

    @Test
    public void manualShowsTheButtonOnlyOnShowMenu() throws Exception {
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Manual);
        authorized();
        waitFor(() -> true);
        // In Manual mode the button is absent or hidden after sign-in.
        assertFalse(button() != null && shown(button()));

        // showMenu both shows the button and opens the start page.
        Sysabex.showMenu();
        waitFor(() -> Controller.getCurrent() instanceof StartController);
        assertTrue(shown(button()));
        assertEquals("Demo Organization", text(R.id.project_name));

        Sysabex.hideMenu();
        waitFor(() -> button() == null || !shown(button()));
    }

    @Test
    public void sliderAfterManualShowsTheButtonAtOnce() throws Exception {
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Manual);
        authorized();
        // Switching from Manual to Slider shows the button without a call to showMenu.
        Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Slider);
        waitFor(() -> UberService.instance().getActivationMode() == ActivationMode.Slider);
        assertTrue(shown(button()));
    }

    @Test
    public void showMenuIsRefusedBeforeSignInAndWithARefusedKey() throws Exception {
        // The server answers with an API key other than the app's, so the key is refused once
        // authorization runs.
        restartServer("project", "api_key", "another-project-key");
        synchronized (mServer) {
            Sysabex.initialize(mApp, LockingMode.DisableSysabex, ActivationMode.Manual);
            waitFor(() -> button() != null);
            // Before sign-in completes, showMenu does not open the menu.
            Sysabex.showMenu();
            waitFor(() -> true);
            assertFalse(button().isMenuOpened());
        }
        // After the refusal the button is DISABLED, and showMenu still does not open the menu.
        waitFor(() -> button().getState() == SliderState.DISABLED);
        Sysabex.showMenu();
        waitFor(() -> true);
        assertFalse(button().isMenuOpened());
    }

    @Test
    public void accelerationIsTheChangeOfSpeedOverTheTimeBetween() {
        MotionEvent first = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        MotionEvent second = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 0, 0);
        MotionEvent third = MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 50, 0, 0);
        // 1 px/ms over the first 10 ms, 2 px/ms over the next 20 ms: their middles are 15 ms apart.
        assertEquals(1 / 15f, AnimationHelper.getAcceleration(first, second, third), 1e-6f);
    }
}
