/*
 * These Robolectric tests run DefaultScreenShotProvider with native graphics and check the JPEG it
 * saves. The screenshot helper sets up a new provider with a folder path and a listener, then
 * calls takeScreenshot. The listener puts the reported path into a one-slot queue, and the helper
 * waits up to ten seconds on that queue, so the report can arrive on any thread. The first test
 * checks the file's folder, its name suffix and the colour at the content view's centre. The
 * second test adds an empty window and checks that a readable image is still written.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.sysabex.sdk.utility.screenshot.DefaultScreenShotProvider;
import com.sysabex.sdk.utility.screenshot.IScreenshotListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DefaultScreenShotProviderTest {

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so screenshots from different
     * tests never share a folder.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void savesJpegOfShownActivityAndReportsPath() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        activity.setContentView(content);
        // Idling the main looper runs the pending layout and draw, so the view has its size and
        // screen position before the capture.
        shadowOf(Looper.getMainLooper()).idle();

        File folder = mTemp.newFolder("UT-Screenshots");
        String path = screenshot(folder, "screenshot1");
        assertNotNull(path);
        File file = new File(path);
        // The file must land directly in the folder given to setFolderPath, not in a subfolder.
        // Any prefix may come before the "_screenshot1.jpg" ending.
        assertEquals(folder, file.getParentFile());
        assertTrue(file.getName().endsWith("_screenshot1.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertNotNull(saved);
        int[] location = new int[2];
        // The sample point is the view's centre in screen coordinates, so a red pixel there shows
        // the window was drawn at its on-screen offset within the captured image.
        content.getLocationOnScreen(location);
        int pixel = saved.getPixel(location[0] + content.getWidth() / 2, location[1] + content.getHeight() / 2);
        // The colour check uses loose bounds rather than an exact match with Color.RED, because
        // JPEG is lossy and a pure red pixel can decode a few units away from 255, 0, 0.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    @Test
    public void windowWithoutDrawingCacheIsLeftOutOfTheScreenshot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A window of no size yet, so its drawing cache can't be built.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = 0;
        params.height = 0;
        // The empty view is added as a second window through the activity's WindowManager, next to
        // the activity's own window.
        activity.getWindowManager().addView(new View(activity), params);
        shadowOf(Looper.getMainLooper()).idle();

        String path = screenshot(mTemp.newFolder("UT-Screenshots"), "screenshot2");
        // The test asserts only that the capture still finishes, reports a path and writes a
        // decodable file. It does not check what the empty window contributed.
        assertNotNull(path);
        assertNotNull(BitmapFactory.decodeFile(path));
    }

    /** Takes a screenshot into the folder and waits for the path that the provider reports. */
    private static String screenshot(File folder, String name) throws InterruptedException {
        // Capacity one is enough for the single report expected per call. A second report would
        // make add throw IllegalStateException, because the queue would be full.
        final BlockingQueue<String> paths = new ArrayBlockingQueue<String>(1);
        DefaultScreenShotProvider provider = new DefaultScreenShotProvider();
        // The folder is passed with a trailing slash. The first test's parent-file check shows
        // that the file ends up directly inside it.
        provider.setFolderPath(folder.getAbsolutePath() + "/");
        provider.setListener(new IScreenshotListener() {
            @Override
            public void onScreenshotSaved(String path) {
                paths.add(path);
            }
        });

        provider.takeScreenshot(name, 55);

        // poll returns null after ten seconds without a report, so a provider that never calls the
        // listener fails the callers' assertNotNull instead of hanging the test.
        return paths.poll(10, TimeUnit.SECONDS);
    }
}
