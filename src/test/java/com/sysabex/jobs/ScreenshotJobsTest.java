/*
 * Checks screenshot capture end to end: the start page's button and the issue page's shutter each
 * save a JPEG in the UT-Screenshots folder of the external cache and attach it to the issue page.
 * A full folder refuses a new shot, an app's own ScreenshotProvider is given the folder and file
 * name and its file becomes the attachment, and a screenshot broadcast from another package is
 * ignored. Before each test an activity is put on screen and mShots is set to the folder the hub
 * writes to.
 */
package com.sysabex.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.sysabex.sdk.Sysabex;
import com.sysabex.sdk.utility.screenshot.ScreenshotProvider;
import com.sysabex.service.DefaultSysabexService;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.AttachmentsController;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.PostIssueController;
import com.sysabex.service.controllers.StartController;
import com.sysabex.service.model.SliderState;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.test.HubHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * S3 and S4: the hub asks the app for a screenshot (broadcast "screen"), the app saves a JPEG in
 * its UT-Screenshots folder, and SCREENSHOT_SAVED attaches it to the issue.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotJobsTest extends HubHarness {

    /**
     * The hub's screenshot folder; showApp sets it but does not create it.
     */
    private File mShots;

    @Before
    public void showApp() throws Exception {
        // The app under test is on screen, so there is something to capture.
        Robolectric.buildActivity(Activity.class).setup();
        // The folder is resolved under the app's external cache directory and is expected to hold
        // nothing from earlier tests.
        mShots = new File(mApp.getExternalCacheDir(), "UT-Screenshots");
    }

    /**
     * Counts the attachment previews on the page that is showing now.
     */
    private int attachmentsShown() {
        return ((ViewGroup) page().findViewById(R.id.attach_list)).getChildCount();
    }

    @Test
    public void startPageButtonAndShutterAttachJpegsToTheIssuePage() throws Exception {
        Sysabex.initialize(mApp);
        authorized();
        Sysabex.showMenu();
        waitFor(() -> Controller.getCurrent() instanceof StartController);

        // The start page's button captures a screenshot and opens the issue page with it.
        click(R.id.take_screenshot);
        // The issue page opens with the new screenshot's preview over it.
        waitFor(() -> Controller.getCurrent() instanceof AttachmentsController);
        // The first entry of the navigation stack is the issue page, while the preview is the
        // current controller.
        assertTrue(Controller.getNavigationStack().get(0) instanceof PostIssueController);
        // Back closes the preview and leaves the issue page with its one attachment.
        click(R.id.back_btn);
        waitFor(() -> Controller.getCurrent() instanceof PostIssueController);
        assertEquals(1, attachmentsShown());

        // The issue page's own button hides the page and turns the floating button into a shutter.
        click(R.id.take_screen);
        // Running the main looper applies the hide that take_screen posts before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UberService.instance().getUberView().isUTPageVisible());
        // In PHOTO_CAM state a tap on the floating button takes the picture.
        assertEquals(SliderState.PHOTO_CAM, UberService.instance().getUberView().getState());
        UberService.instance().getUberView().findViewById(R.id.uber_button).performClick();
        // After the shutter the page returns with a second attachment.
        waitFor(() -> UberService.instance().getUberView().isUTPageVisible() && attachmentsShown() == 2);

        String[] names = mShots.list();
        assertEquals(2, names.length);
        for (String name : names) {
            // Names are digits, _screenshot, digits and .jpg.
            assertTrue(name, name.matches("\\d+_screenshot\\d+\\.jpg"));
            byte[] jpeg = Files.readAllBytes(new File(mShots, name).toPath());
            // Each file must begin with the JPEG start-of-image marker; the masks stop the bytes
            // from sign-extending, since byte 0xFF reads as -1.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        }
    }

    @Test
    public void sixthScreenshotIsRefused() throws Exception {
        // Fills the folder with MaxAttachmentCount one-byte files, so it is already full when the
        // screenshot is asked for.
        mShots.mkdirs();
        for (int i = 1; i <= AttachmentHelper.MaxAttachmentCount; i++) {
            Files.write(new File(mShots, i + "_screenshot.jpg").toPath(), new byte[] {1});
        }
        Sysabex.initialize(mApp);
        authorized();

        Sysabex.takeScreenshot();

        // The refusal comes back as the attach_number_warning text for a limit of 5.
        assertEquals(mApp.getString(R.string.attach_number_warning, 5), answer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time there are still only the five files and no page is open.
        assertEquals(5, mShots.list().length);
        assertNull(Controller.getCurrent());
    }

    @Test
    public void appsScreenshotProviderTakesTheScreenshot() throws Exception {
        Sysabex.initialize(mApp);
        authorized();
        // asked[0] holds the folder from setFolderPath and asked[1] holds "name quality" from
        // takeScreenshot.
        final String[] asked = new String[2];
        Sysabex.setScreenshotProvider(new ScreenshotProvider() {
            @Override
            public void takeScreenshot(String name, int quality) {
                asked[1] = name + " " + quality;
                // Builds the file from asked[0], so the hub must call setFolderPath before
                // takeScreenshot.
                File file = new File(asked[0], "own_" + name + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                // Reports the saved file back, and that report is what attaches it to the issue.
                mListener.onScreenshotSaved(file.getAbsolutePath());
            }

            @Override
            public void setFolderPath(String folderPath) {
                asked[0] = folderPath;
            }
        });

        Sysabex.takeScreenshot();

        waitFor(() -> Controller.getCurrent() instanceof AttachmentsController);
        // The folder handed to the provider ends with a slash.
        assertEquals(mShots.getAbsolutePath() + "/", asked[0]);
        // The hub asks for a name of the form screenshot plus digits, with quality 55.
        assertTrue(asked[1], asked[1].matches("screenshot\\d+ 55"));
        String own = mShots.list()[0];
        assertTrue(own.startsWith("own_screenshot"));
        // Only the provider's own file is attached, by its absolute path.
        assertEquals(Arrays.asList(new File(mShots, own).getAbsolutePath()), AttachmentHelper.getInstance().getFilePathes());
        assertTrue(Controller.getNavigationStack().get(0) instanceof PostIssueController);
    }

    @Test
    public void anotherAppsScreenshotRequestIsIgnoredAndTheHubsIsTaken() throws Exception {
        Sysabex.initialize(mApp);
        DefaultSysabexService hub = authorized();
        final List<String> asked = new ArrayList<String>();
        Sysabex.setScreenshotProvider(new ScreenshotProvider() {
            @Override
            public void takeScreenshot(String name, int quality) {
                asked.add(name);
            }

            @Override
            public void setFolderPath(String folderPath) {
            }
        });
        // Installs a second package so that a broadcast can come from its context.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(other);
        Context otherApp = mApp.createPackageContext(other.packageName, 0);

        // A screen request broadcast from the other package must not reach the provider.
        otherApp.sendBroadcast(new Intent("com.sysabex.identity").putExtra("screen", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asked.isEmpty());

        // The hub's own request reaches the provider exactly once.
        hub.sendScreenshotIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, asked.size());
    }
}
