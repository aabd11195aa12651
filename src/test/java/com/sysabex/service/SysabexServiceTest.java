/*
 * These tests cover the hub service and its editor views, using the application, server and config
 * that HubHarness prepares. The first test runs real binding: initialize starts a bind, idling the
 * main looper lets the service come up and register the app, and the test reads the package info
 * through UberService.instance(). It then unbinds every connection and checks that both the
 * instance and AppStateChecker's running flag are cleared. The other tests build views directly,
 * without the service, and check the zoom floor, text rotation, the crop area round trip and a
 * header attribute.
 */
package com.sysabex.service;

import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sysabex.common.models.PackageInfo;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.utils.AppStateChecker;
import com.sysabex.service.views.CropView;
import com.sysabex.service.views.ResizableImageView;
import com.sysabex.service.views.TextBarControl;
import com.sysabex.service.views.UtHeader;
import com.sysabex.test.HubHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // Idling lets the bind complete on the main looper, so the service exists before its
        // instance is read.
        shadowOf(Looper.getMainLooper()).idle();

        ISysabexService hub = UberService.instance();
        assertTrue(hub instanceof DefaultSysabexService);
        PackageInfo info = hub.getPackageInfo();
        assertEquals("com.sysabex.identity", info.getAppInfo().getPackageName());
        assertEquals("demo-project-key", info.getAppInfo().getApiKey());
        assertEquals("2.0.8", info.getLibraryInfo().getVersion());
        // The running flag is set while the hub holds a bound app.
        assertTrue(AppStateChecker.getIsRunning());

        // The list is copied first, so unbinding while looping does not change the list being
        // walked.
        for (ServiceConnection connection : new ArrayList<ServiceConnection>(shadowOf(mApp).getBoundServiceConnections())) {
            mApp.unbindService(connection);
        }
        // Idling runs the unbind and service teardown, which clear the instance and the running
        // flag.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(UberService.instance());
        assertFalse(AppStateChecker.getIsRunning());
    }

    /**
     * Sends down, move and up with a shared down time. The coordinates are in the dot's own frame,
     * and the events go to the dot directly, not through a window.
     */
    private static void turn(View dot, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        dot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        dot.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        dot.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void editorKeepsZoomTextTurnAndCropArea() {
        ResizableImageView image = new ResizableImageView(mApp);
        // After twelve zoom-outs the scale is still above zero, so repeated zooming out never
        // reaches zero scale.
        for (int i = 0; i < 12; i++) {
            image.zoomOut();
        }
        assertTrue(image.getCurrentScale() > 0);

        // Two quarter turns of the dot about the field's corner turn the text half round.
        TextBarControl bar = new TextBarControl(mApp, Color.RED, (ViewGroup) LayoutInflater.from(mApp).inflate(R.layout.edit_image, null));
        ((EditText) bar.getChildAt(0)).setText("Bug");
        // The first drag goes from (100, 0) to (0, 100), a 90 degree turn about the origin. The
        // second goes from (0, 100) to (-100, 0), another 90, for 180 in total.
        turn(bar.getChildAt(1), 100, 0, 0, 100);
        turn(bar.getChildAt(1), 0, 100, -100, 0);
        assertEquals(180, bar.getTextDegree());

        CropView crop = new CropView(mApp, 400, 400);
        crop.setLimits(10, 20, 30, 40);
        Rect area = crop.getCropArea();
        // Setting the area the view itself reported must leave it unchanged once limits are set.
        crop.setCropArea(area);
        assertEquals(area, crop.getCropArea());
    }

    @Test
    public void headerShowsBackToAppWhenAsked() {
        // With the attribute set to true, both the back-to-app control and the back button are
        // shown.
        UtHeader header = new UtHeader(mApp, Robolectric.buildAttributeSet().addAttribute(R.attr.back_to_app_visible, "true").build());
        assertEquals(View.VISIBLE, header.findViewById(R.id.back_to_app).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.back_btn).getVisibility());
    }
}
