/*
 * Each test starts from an authorized hub with one white screenshot attached. It opens a page
 * through ControllerFactory.startPage with a map of parameters, then drives it with clicks and
 * with touch sequences dispatched to the window's root view, advancing the main looper between
 * frames. Results are read either by drawing the page window into a bitmap and cropping it to the
 * target view, or by decoding the saved file. Colours are compared per channel within a tolerance.
 * The last three tests check the undo history, the shared timer and the bitmap loader on their
 * own.
 */
package com.sysabex.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.sysabex.sdk.Sysabex;
import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.controllers.AttachmentsController;
import com.sysabex.service.controllers.Controller;
import com.sysabex.service.controllers.ControllerFactory;
import com.sysabex.service.controllers.EditImageController;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.BitmapLoader;
import com.sysabex.service.utils.ICommand;
import com.sysabex.service.utils.UberTimer;
import com.sysabex.service.utils.undoredo.UndoRedoManager;
import com.sysabex.service.views.AlertDialog;
import com.sysabex.service.views.CropView;
import com.sysabex.service.views.TextBarControl;
import com.sysabex.test.HubHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The attachments page (H11) and the image editor (H12) of the authorized hub, opened as the
 * program opens them and driven by taps and drags on their views; checked on what the tester sees
 * and on the pixels of the file saved over the attachment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentJobsTest extends HubHarness {

    /**
     * The white 200x150 screenshot attached before every test. The editor tests draw on it and
     * save over it.
     */
    private File mShot;

    @Before
    public void authorizeWithScreenshot() throws Exception {
        // The service must exist before attach, because attach asks UberService.instance() for the
        // attachment folder.
        Sysabex.initialize(mApp);
        authorized();
        mShot = attach("shot.png", Color.WHITE);
    }

    @Test
    public void attachmentsPageShowsImagesDeletesOneAndOpensEditor() throws Exception {
        int blue = color(R.color.painter_blue);
        File other = attach("other.jpg", blue);
        // As AbstractIssueController.onEditClick opens it for a tapped image.
        open(ControllerFactory.ATTACHMENTS, "path", other.getAbsolutePath(), "is_video", false);
        // The list's first child holds one ImageView per image, and the images load
        // asynchronously, so the wait covers both the child count and the drawables.
        ViewGroup strip = (ViewGroup) ((ViewGroup) page().findViewById(R.id.attach_list)).getChildAt(0);
        waitFor(() -> strip.getChildCount() == 2
                && ((ImageView) strip.getChildAt(0)).getDrawable() != null
                && ((ImageView) strip.getChildAt(1)).getDrawable() != null);
        // The list shows the image the page was opened with, so this pixel is blue rather than the
        // white of the screenshot.
        assertNear(blue, shown(R.id.attach_list).getPixel(160, 100));

        // Only the image the page was opened with is deleted, both from disk and from the package
        // info.
        deleteSelected();
        assertFalse(other.exists());
        assertTrue(mShot.exists());
        // The attachment list holds absolute paths, and only the screenshot's path remains.
        assertEquals(Arrays.asList(mShot.getAbsolutePath()), UberService.instance().getPackageInfo().getAttachments());

        open(ControllerFactory.ATTACHMENTS, "path", mShot.getAbsolutePath(), "is_video", false);
        click(R.id.edit_btn);
        waitFor(() -> Controller.getCurrent() instanceof EditImageController);
        // The editor receives the image at its own size, 200 px wide, not at the size of the view.
        assertEquals(200, ((ImageView) page().findViewById(R.id.editing_img)).getDrawable().getIntrinsicWidth());
        assertNear(Color.WHITE, shown(R.id.editing_img).getPixel(160, 120));
    }

    @Test
    public void tappedImageIsTheOneDeletedAfterAFileThatIsNoImage() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "notes/steps.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "1. Open the cart".getBytes(StandardCharsets.UTF_8));
        // As PostIssueController attaches a file from the file chooser.
        AttachmentHelper.getInstance().addFile(notes);
        File a = attach("a.png", Color.RED), b = attach("b.png", Color.BLUE);
        open(ControllerFactory.ATTACHMENTS, "path", a.getAbsolutePath(), "is_video", false);
        ViewGroup strip = (ViewGroup) ((ViewGroup) page().findViewById(R.id.attach_list)).getChildAt(0);
        // There are three thumbnails for four attachments, because the text file gets none. From
        // that file on, a thumbnail's position and its attachment's position differ by one.
        waitFor(() -> strip.getChildCount() == 3 && ((ImageView) strip.getChildAt(2)).getDrawable() != null);

        // Only a, the image the page was opened with, is removed. The text file and the other
        // images stay.
        deleteSelected();
        assertFalse(a.exists());
        assertTrue(b.exists() && mShot.exists() && notes.exists());
    }

    @Test
    public void imageThatCannotBeDecodedIsRefusedWithAnAlert() throws Exception {
        // The file has an image name but text content, so it cannot be decoded.
        File broken = new File(mShot.getParentFile(), "broken.jpg");
        Files.write(broken.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        open(ControllerFactory.ATTACHMENTS, "path", broken.getAbsolutePath(), "is_video", false);
        click(R.id.edit_btn);
        // The edit button shows the incorrect_image message instead of opening the editor, and the
        // attachments page stays current.
        assertEquals(mApp.getString(R.string.incorrect_image), answer());
        waitFor(() -> Controller.getCurrent() instanceof AttachmentsController && page().findViewById(R.id.attach_list) != null);
    }

    @Test
    public void pencilMarkerAndArrowDrawInChosenColoursUndoRedoAndSaveOverFile() throws Exception {
        int blue = color(R.color.painter_blue), green = color(R.color.painter_green), magenta = color(R.color.painter_magenta);
        // The marker lays its colour at alpha 0x60 over the white image.
        int marker = Color.rgb(mix(Color.red(green)), mix(Color.green(green)), mix(Color.blue(green)));
        // As AttachmentsController.onEdit opens it; the 200x150 image is fitted to 320x240.
        open(ControllerFactory.EDIT_IMAGE, "path", mShot.getAbsolutePath());

        // Index 2 in the colour bar is blue.
        tool(R.id.edit_image_pencil, 2);
        // A horizontal stroke at y 40, running across nearly the whole width of the view.
        drag(page().findViewById(R.id.editing_img), 20, 40, 300, 40);
        // Each tool is drawn, undone to white and redone before the next tool is picked, so one
        // undo removes exactly one stroke.
        undoRedo(160, 40, blue);
        // Saving while a tool is active ends that tool's painting, and the editor stays open for
        // the next tool. The final save, after the arrow's, writes the file and closes the page.
        click(R.id.edit_image_save);

        tool(R.id.edit_image_marker, 1);
        drag(page().findViewById(R.id.editing_img), 20, 100, 300, 100);
        click(R.id.edit_image_save);
        // Undo and redo still work after the marker's painting has been saved.
        undoRedo(160, 100, marker);

        tool(R.id.edit_image_arrow, 4);
        // The arrow runs from (40, 200) to (200, 160), so its midpoint, (120, 180), lies on the
        // shaft.
        drag(page().findViewById(R.id.editing_img), 40, 200, 200, 160);
        click(R.id.edit_image_save);
        undoRedo(120, 180, magenta);

        click(R.id.edit_image_save);
        waitFor(() -> Controller.getCurrent() == null);
        // The edit is written over the original file, so decoding the same path reads the edited
        // image.
        Bitmap saved = BitmapFactory.decodeFile(mShot.getAbsolutePath());
        assertNear(blue, saved.getPixel(160, 40));
        assertNear(marker, saved.getPixel(160, 100));
        assertNear(magenta, saved.getPixel(120, 180));
        // A row that no tool touched is still white in the saved file.
        assertNear(Color.WHITE, saved.getPixel(160, 220));
    }

    @Test
    public void textIsMovedResizedAndRotatedUndoneRedoneAndSaved() throws Exception {
        int red = color(R.color.painter_red);
        open(ControllerFactory.EDIT_IMAGE, "path", mShot.getAbsolutePath());
        // Index 0 in the colour bar is red.
        tool(R.id.edit_image_text, 0);
        // A drag that does not move acts as a tap and places a text bar at (60, 60).
        drag(page().findViewById(R.id.editing_img), 60, 60, 60, 60);
        // The bar's first child is the text field. Its second child is the handle that resizes and
        // rotates the bar, as the drags below show.
        TextBarControl bar = find(page(), TextBarControl.class);
        EditText field = (EditText) bar.getChildAt(0);
        field.setText("Bug");
        float size = field.getTextSize();
        // Dragging the field moves the whole bar 60 px right and 40 px down.
        drag(field, 5, 5, 65, 45);
        // Dragging the handle mostly downward both enlarges the text by more than 1.4 times and
        // turns the bar past 15 degrees.
        drag(bar.getChildAt(1), 15, 15, 25, 75);
        assertTrue(field.getTextSize() > size * 1.4f);
        assertTrue(bar.getRotation() > 15);
        click(R.id.edit_image_save);

        // Where it was moved to, not where it was put; rotated and enlarged, 18 px text is over 40 high.
        Rect ink = inked(shown(R.id.editing_img), red);
        assertTrue(ink.toString(), ink.left > 110 && ink.top > 90 && ink.height() > 40);
        click(R.id.edit_image_undo);
        // A single undo removes all of the text, not just its last move or resize.
        assertTrue(inked(shown(R.id.editing_img), red).isEmpty());
        click(R.id.edit_image_redo);
        // Redo restores exactly the same inked bounds.
        assertEquals(ink, inked(shown(R.id.editing_img), red));

        click(R.id.edit_image_save);
        waitFor(() -> Controller.getCurrent() == null);
        Rect saved = inked(BitmapFactory.decodeFile(mShot.getAbsolutePath()), red);
        // In the saved file the text is centred within 4 px of where it was shown.
        assertTrue(saved.toString(), Math.abs(saved.centerX() - ink.centerX()) < 4 && Math.abs(saved.centerY() - ink.centerY()) < 4);
    }

    @Test
    public void cropCutsImageUndoRedoAndSavesCutPart() throws Exception {
        int blue = color(R.color.painter_blue);
        open(ControllerFactory.EDIT_IMAGE, "path", mShot.getAbsolutePath());
        tool(R.id.edit_image_pencil, 2);
        // The stroke runs across the full width at y 60, marking a row that the crop keeps.
        drag(page().findViewById(R.id.editing_img), 0, 60, 320, 60);
        click(R.id.edit_image_save);

        // The frame starts 37 px inside the 320x240 image; its bottom-right handle goes 150 left, 100 up.
        click(R.id.edit_image_crop);
        drag(find(page(), CropView.class).getChildAt(4), 12, 12, -138, -88);
        click(R.id.edit_image_save);
        ImageView image = (ImageView) page().findViewById(R.id.editing_img);
        // After the cut, the drawable's intrinsic size is that of the kept part.
        assertEquals(96, image.getDrawable().getIntrinsicWidth());
        assertEquals(90, image.getDrawable().getIntrinsicHeight());
        // The cut is fitted to 320x300: the stroke, 23 px down the cut, is seen at 77.
        assertNear(blue, shown(R.id.editing_img).getPixel(160, 77));

        click(R.id.edit_image_undo);
        // Undo restores the whole 200-wide image, with the stroke back at its uncut place, y 60.
        assertEquals(200, image.getDrawable().getIntrinsicWidth());
        assertNear(blue, shown(R.id.editing_img).getPixel(160, 60));
        click(R.id.edit_image_redo);
        assertEquals(96, image.getDrawable().getIntrinsicWidth());

        click(R.id.edit_image_save);
        waitFor(() -> Controller.getCurrent() == null);
        Bitmap saved = BitmapFactory.decodeFile(mShot.getAbsolutePath());
        // The saved file has the fitted size, 320x300, not the cut's 96x90, so the stroke is at y
        // 77 in the file just as on screen.
        assertEquals(320, saved.getWidth());
        assertEquals(300, saved.getHeight());
        assertNear(blue, saved.getPixel(160, 77));
        // Below the stroke, the kept part is white.
        assertNear(Color.WHITE, saved.getPixel(160, 200));
    }

    /** A 200x150 image of one colour in the hub's attachment folder (the app's UT-Screenshots). */
    private File attach(String name, int color) throws Exception {
        // The folder comes from the running service.
        File file = new File(UberService.instance().getAttachDirPath(), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the name: .png files are written as PNG and everything else as
            // JPEG at quality 100. JPEG can shift colours slightly, which assertNear's margin
            // allows for.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Host: Robolectric's native graphics sets up its JNI classes on the first decode without a
        // lock, and the page's loader threads decode at once (a JVM abort); the first one runs here.
        BitmapFactory.decodeFile(file.getAbsolutePath());
        return file;
    }

    /**
     * Parameters are name/value pairs, and every even-indexed entry must be a String name. An odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private void open(int page, Object... params) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        ControllerFactory.startPage(page, map);
        // A page counts as ready once its main view exists: the list on the attachments page, the
        // image in the editor.
        int view = page == ControllerFactory.ATTACHMENTS ? R.id.attach_list : R.id.editing_img;
        waitFor(() -> page() != null && page().findViewById(view) != null);
    }

    /** Taps Delete on the attachments page, answers Yes and waits for the page to close. */
    private void deleteSelected() throws Exception {
        click(R.id.delete_btn);
        // The confirmation appears in a separate window, so its button is looked up through the
        // window manager rather than on the page.
        waitFor(() -> dialogButton(R.id.ok_btn) != null);
        dialogButton(R.id.ok_btn).performClick();
        // The page closes after the deletion, leaving no current controller.
        waitFor(() -> Controller.getCurrent() == null);
    }

    /** Picks a tool, then the colour at that place of the bar (red, green, blue, orange, magenta). */
    private void tool(int id, int colour) {
        // The colour is then picked by its child index in the colour bar.
        click(id);
        ((ViewGroup) page().findViewById(R.id.edit_image_colors)).getChildAt(colour).performClick();
    }

    /**
     * Checks one pixel three times: the drawn colour, white after undo, and the colour again after
     * redo.
     */
    private void undoRedo(int x, int y, int color) {
        assertNear(color, shown(R.id.editing_img).getPixel(x, y));
        click(R.id.edit_image_undo);
        assertNear(Color.WHITE, shown(R.id.editing_img).getPixel(x, y));
        click(R.id.edit_image_redo);
        assertNear(color, shown(R.id.editing_img).getPixel(x, y));
    }

    /** A finger put down on the view at (x0, y0), moved over four frames to (x1, y1), lifted. */
    private void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Six events are sent: DOWN at i 0, MOVE for i 1 to 4, and UP at i 5 at the end point,
        // because step is capped at 4/4. For example, i 2 gives step 0.5, halfway along. Points
        // are offset by the view's place in the window because the events go to the root view.
        for (int i = 0; i <= 5; i++) {
            float step = Math.min(i, 4) / 4f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action,
                    at[0] + x0 + (x1 - x0) * step, at[1] + y0 + (y1 - y0) * step, 0));
            // Advancing the main looper 16 ms after each event lets posted work and animations run
            // between events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** What the tester sees of the view on the page window. */
    private Bitmap shown(int id) {
        View root = page();
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The whole window is drawn and then cropped to the view, so anything a parent draws over
        // the view is included.
        root.draw(new Canvas(window));
        View view = root.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return Bitmap.createBitmap(window, at[0], at[1], view.getWidth(), view.getHeight());
    }

    /** The bounds of the pixels near the colour. */
    private static Rect inked(Bitmap bitmap, int color) {
        Rect ink = new Rect();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // A pixel counts as this colour when its largest channel difference is below 60, a
                // wider margin than assertNear's 40. A Rect union into an empty rectangle sets it
                // to the pixel, so with no matches the result stays empty.
                if (distance(color, bitmap.getPixel(x, y)) < 60) {
                    ink.union(new Rect(x, y, x + 1, y + 1));
                }
            }
        }
        return ink;
    }

    private View dialogButton(int id) {
        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only a shown button inside an AlertDialog window counts. While no such button is
            // shown, this returns null and the caller keeps waiting.
            if (view instanceof AlertDialog && view.findViewById(id) != null && view.findViewById(id).isShown()) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first search that checks the view itself and then its children in order. The first
        // match wins, and null is returned when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private int color(int id) {
        return mApp.getColor(id);
    }

    private static int mix(int channel) {
        // Blends a channel at alpha 0x60 over white: channel 0 gives 255 * 159 / 255 = 159, and
        // channel 255 stays 255.
        return (channel * 0x60 + 255 * (255 - 0x60)) / 255;
    }

    private static int distance(int a, int b) {
        // The largest channel difference, ignoring alpha: (255, 0, 0) against (250, 10, 0) gives
        // 10.
        return Math.max(Math.abs(Color.red(a) - Color.red(b)),
                Math.max(Math.abs(Color.green(a) - Color.green(b)), Math.abs(Color.blue(a) - Color.blue(b))));
    }

    private static void assertNear(int expected, int actual) {
        // On failure the message shows both colours in hex, alpha included.
        assertTrue(String.format("expected %08x, seen %08x", expected, actual), distance(expected, actual) < 40);
    }

    @Test
    public void editorRedoOffersNothingAfterANewStroke() {
        UndoRedoManager history = UndoRedoManager.instance();
        ICommand stroke = canvas -> { };
        history.setIsPaintingModeOn(true);
        history.pushCommand(stroke);
        history.undo();
        history.pushCommand(stroke);
        assertFalse(history.canRedo());
        // After doneToolPainting, with painting mode off, an undo followed by a new command still
        // leaves nothing to redo.
        history.doneToolPainting();
        history.setIsPaintingModeOn(false);
        history.undo();
        history.pushCommand(stroke);
        history.doneToolPainting();
        assertFalse(history.canRedo());
    }

    @Test
    public void slideShowTimerRunsAgainAfterStopAll() throws Exception {
        CountDownLatch ticked = new CountDownLatch(1);
        UberTimer.ITimerListener listener = ticked::countDown;
        // A long schedule that is started and then stopped must not block a new, short one. The
        // latch waits up to five seconds for one tick.
        UberTimer.instance().startSchedule(60000, listener);
        UberTimer.instance().stopAll();
        UberTimer.instance().startSchedule(10, listener);
        assertTrue(ticked.await(5, TimeUnit.SECONDS));
        // Stopping again keeps the timer from ticking into later tests.
        UberTimer.instance().stopAll();
    }

    @Test
    public void imageLoadedForAZeroSizeIsDecoded() throws Exception {
        byte[] png = Files.readAllBytes(mShot.toPath());
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            // The content length is sent, so the response carries exactly the PNG bytes.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            // Even with a target size of 0x0, the image must be decoded rather than give null.
            assertNotNull(BitmapLoader.loadBitmap("http://127.0.0.1:" + images.getAddress().getPort() + "/user.png", new Point(0, 0), false));
        } finally {
            images.stop(0);
        }
    }
}
