package com.sysabex.sdk.utility.screenshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.sysabex.common.utils.ViewHelper;
import com.sysabex.sdk.utility.GLRenderWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Captures every window decor view into one bitmap and passes it to the bitmap listener. It can
 * also write the bitmap as a JPEG on a background HandlerThread.
 */
public class DefaultScreenShotProvider extends ScreenshotProvider {

    private final String TAG = DefaultScreenShotProvider.class.getSimpleName();


    private HandlerThread mScreenShotSaverThread = null;
    private ScreenShotSaver mScreenShotSaver = null;

    private final ViewHelper mViewFetcher = new ViewHelper();
    private IBitmapCreatedListener mBitmapCreatedListener;
    private String mSavedFileName = null;
    /**
     * This field is static, so a folder set through any instance is shared by all instances and by
     * dirPath().
     */
    private static String mFolderPath;
    private boolean mNeedToSaveBitmap = true;

    /**
     * ============================================================================================
     * GETTER/SETTERS
     */

    public void setBitmapCreatedListener(IBitmapCreatedListener bitmapCreatedListener) {
        mBitmapCreatedListener = bitmapCreatedListener;
    }

    private void raiseBitmapCreatedListener(Bitmap bitmap) {
        if (mBitmapCreatedListener != null) {
            mBitmapCreatedListener.onBitmap(bitmap);
        }
    }

    /**
     * Fires both callbacks with no screenshot, null and an empty path, so callers waiting on
     * either are released.
     */
    private void raiseNoScreenshot() {
        raiseBitmapCreatedListener(null);
        if (mListener != null) {
            mListener.onScreenshotSaved("");
        }
    }


    /**
     * Initiates the screen shot capture
     *
     * @param name    - the name of the screenshot file
     * @param quality - the JPEG compression quality
     */
    @Override
    public void takeScreenshot(String name, int quality) {

        // This runs before any view is captured, because drawGlBitmaps reads the GLRenderWrapper
        // snapshots while the views are drawn.
        GLRenderWrapper.initSnapshots();

        View decorViews[] = getScreenShotViews();

        // exit if no decor views are present
        if (decorViews == null) {
            raiseNoScreenshot();
            return;
        }

        initScreenShotSaver();

        ScreenShotRunnable runnable = new ScreenShotRunnable(decorViews, name, quality);
        // run() is called directly, so capture happens on the calling thread; only the file write
        // moves to the saver thread.
        runnable.run();
    }

    /**
     * True when the decor holds at least one SurfaceView. A null list from the fetcher counts as
     * none.
     */
    private boolean hasSurfaceViews(View decorView) {

        ArrayList<SurfaceView> views = mViewFetcher.getCurrentViews(SurfaceView.class, decorView, false);

        return views != null && views.size() > 0;

    }

    /**
     * Gets the list of all layers in a "window decor", including the overlays (toast, keyboard, etc)
     *
     * @return - all window decors, including overlays
     */
    private View[] getScreenShotViews() {
        return mViewFetcher.getRecentDecorViews(mViewFetcher.getWindowDecorViews());
    }

    /**
     * Special method to capture WebView bitmaps
     *
     * @param webView - the WebView to capture
     * @return - the bitmap of the WebView
     */
    private Bitmap getBitmapOfWebView(WebView webView) {
        Picture picture = webView.capturePicture();
        // The bitmap takes the picture's size, not the view's bounds.
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        picture.draw(canvas);
        return bitmap;
    }

    /**
     * This gets a BitMap of a single Android View from its drawing cache,
     * with any GL snapshots drawn underneath.
     *
     * @param view The View to get the Bitmap of
     * @return A Bitmap of the View passed in, or null if not possible.
     */
    private Bitmap getBitmapOfView(View view) {

        // Grab a bitmap of the view we want
        view.destroyDrawingCache();
        // The cache is rebuilt here so it shows the current frame.
        view.buildDrawingCache(false);
        Bitmap orig = view.getDrawingCache();
        // No cache is built for a view of no size or one too large.
        if (orig == null) return null;
        Bitmap.Config config = orig.getConfig();
        if (config == null) config = Bitmap.Config.ARGB_8888;
        // destroyDrawingCache below releases the cache bitmap, so a copy is kept. A null config is
        // replaced with ARGB_8888 before copying.
        Bitmap viewBitmap = orig.copy(config, false);
        view.destroyDrawingCache();

        return drawGlBitmaps(viewBitmap);
    }

    /**
     * Draws each GL snapshot at its rect's top-left, then the view bitmap over them, so GL content
     * shows through transparent parts of the view. On success the input is recycled and a new
     * bitmap is returned. With no snapshots, or on an exception, the input comes back unchanged.
     */
    private Bitmap drawGlBitmaps(Bitmap viewBitmap) {

        if (viewBitmap != null && GLRenderWrapper.hasSnapshots()) {
            try {
                Bitmap screenBitmap = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenBitmap);
                for (Snapshot snapshot : GLRenderWrapper.getSnapshots()) {
                    canvas.drawBitmap(snapshot.getBitmap(), snapshot.getRect().left, snapshot.getRect().top, null);
                }
                canvas.drawBitmap(viewBitmap, 0, 0, null);
                viewBitmap.recycle();
                return screenBitmap;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                return viewBitmap;
            }
        } else {
            return viewBitmap;
        }

    }

    /**
     * Creates a unique filename for the screen shot (based on current time)
     *
     * @param name - the file name
     * @return - the well formed filename
     */
    private String getFileName(String name) {

        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy-hhmmss");
        String fileName = null;

        if (name == null) {
            fileName = sdf.format(new Date()) + ".jpg";
        } else {
            fileName = name + ".jpg";
        }
        long unixTime = System.currentTimeMillis() / 1000L;
        return String.format("%d_%s", unixTime, fileName);
    }

    /**
     * Pairs a bitmap with the screen rect whose top-left drawGlBitmaps draws it at. After
     * destroy() the bitmap is recycled and must not be drawn.
     */
    public static class Snapshot {

        private Bitmap _bitmap;
        private Rect _rect;

        public Snapshot(Bitmap bitmap, Rect rect) {
            _bitmap = bitmap;
            _rect = rect;
        }

        public Bitmap getBitmap() {
            return _bitmap;
        }

        public Rect getRect() {
            return _rect;
        }

        public void destroy() {
            if (_bitmap != null) _bitmap.recycle();
        }
    }

    /**
     * Inner class that actually does the processing of the screen shot
     */
    private class ScreenShotRunnable implements Runnable {

        private View mViews[] = null;
        private int _quality = 0;
        private String _name = null;

        /**
         * ctor
         *
         * @param views
         */
        public ScreenShotRunnable(View views[], String name, int quality) {
            mViews = views;
            _name = name;
            _quality = quality;
        }

        /**
         * Does the actual screen capture
         */
        @Override
        public void run() {

            try {

                Bitmap bitmap = null;

                //------------------------------------------------------------
                // Create a collection of bitmaps for each view
                //------------------------------------------------------------

                for (int i = 0; i < mViews.length; i++) {

                    View view = mViews[i];

                    // Decors holding a SurfaceView go through screencap, because surface content
                    // is not part of a view's drawing cache.
                    Bitmap tmpBitmap =  hasSurfaceViews(view) ? getSurfaceBitmap(view) : getBitmap(view);

                    // only overwrite the primary bitmap if the new bitmap is =bigger=
                    // than the current primary, otherwise draw it on top as an overlay
                    if (tmpBitmap != null) {

                        // Size is compared by width + height, e.g. 1080x1920 (3000) replaces
                        // 1080x600 (1680). A tie keeps the current base. A smaller bitmap is drawn
                        // at its view's screen position.
                        boolean replaceBmp = bitmap == null || bitmap.getHeight() + bitmap.getWidth() < tmpBitmap.getHeight() + tmpBitmap.getWidth();
                        if (replaceBmp) {
                            bitmap = tmpBitmap;
                        } else {
                            int coords[] = new int[2];
                            view.getLocationOnScreen(coords);
                            bitmap = overlay(bitmap, tmpBitmap, coords[0], coords[1]);
                        }
                    }
                }
                // The listener gets the bitmap before it is queued. The saver recycles it after
                // writing, so listeners should not hold it past that.
                raiseBitmapCreatedListener(bitmap);
                //pass to saver
                if (mNeedToSaveBitmap) {
                    mScreenShotSaver.saveBitmap(bitmap, _name, _quality);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failed capture still releases callers waiting on either callback.
                raiseNoScreenshot();
            }
        }

        private Bitmap getSurfaceBitmap(View view){
            Bitmap bitmap = null;

            try {
                //make screenshot through a root shell
                String tempPath = dirPath() + _name + "temp.jpg";
                // If su cannot be started, the catch shows a toast and falls back to the drawing
                // cache. If the command runs but writes no file, decodeFile yields null and this
                // view is skipped.
                Process sh = Runtime.getRuntime().exec("su", null, null);
                OutputStream os = sh.getOutputStream();
                // the path is single-quoted so the shell treats it as one literal argument
                String quotedPath = "'" + tempPath.replace("'", "'\\''") + "'";
                os.write(("/system/bin/screencap -p " + quotedPath).getBytes("ASCII"));
                os.flush();
                os.close();
                // Waits for the shell to exit so the file is complete before it is decoded.
                sh.waitFor();

                // Bitmap ready
                bitmap = BitmapFactory.decodeFile(tempPath);
                //Remove temp file here
                File tempFile = new File(tempPath);
                tempFile.delete();
            } catch (Exception ex){
                ex.printStackTrace();

                Toast toast = Toast.makeText(view.getContext(), "Sysabex requires root permissions to invoke this action.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                //get bitmap
                bitmap = getBitmap(view);
            }

            return bitmap;
        }

        private Bitmap getBitmap(View view) {
            return view instanceof WebView ? getBitmapOfWebView((WebView) view) : getBitmapOfView(view);
        }

        /**
         * Draws topBitmap on top of a copy of baseBitmap at the given position.
         *
         * @param baseBitmap - the base bitmap
         * @param topBitmap  - the bitmap drawn on top
         * @return - the combined bitmap
         */
        private Bitmap overlay(Bitmap baseBitmap, Bitmap topBitmap, int left, int top) {
            // The result has baseBitmap's size and config, so parts of topBitmap outside it are clipped.
            // Neither input is recycled.
            Bitmap bmOverlay = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(baseBitmap, new Matrix(), null);
            canvas.drawBitmap(topBitmap, left, top, null);
            return bmOverlay;
        }
    }

    /**
     * Initiates the screen shot saver thread
     */
    private void initScreenShotSaver() {
        // Created on the first capture and reused by later ones.
        if (mScreenShotSaverThread == null || mScreenShotSaver == null) {
            mScreenShotSaverThread = new HandlerThread("ScreenShotSaver");
            mScreenShotSaverThread.start();
            mScreenShotSaver = new ScreenShotSaver(mScreenShotSaverThread);
        }
    }

    /**
     * Inner class that saves the screen shot to disk
     */
    private class ScreenShotSaver extends Handler {

        /**
         * ctor
         *
         * @param thread
         */
        public ScreenShotSaver(HandlerThread thread) {
            super(thread.getLooper());
        }

        /**
         * Posts the bitmap and props to the thread handler
         *
         * @param bitmap
         * @param quality
         */
        public void saveBitmap(Bitmap bitmap, String name, int quality) {
            // Quality goes in arg1, the bitmap in obj and the name in the data bundle under
            // "name"; handleMessage reads the same slots.
            Message message = obtainMessage();
            message.arg1 = quality;
            message.obj = bitmap;
            message.getData().putString("name", name);
            sendMessage(message);
        }

        /**
         * Handles the message dispatched from the above method
         *
         * @param message
         */
        public void handleMessage(Message message) {

            // Runs on the saver thread. For a null bitmap onScreenshotSaved gets an empty path.
            String name = message.getData().getString("name");
            int quality = message.arg1;
            Bitmap bitmap = (Bitmap) message.obj;

            if (bitmap != null) {
                saveFile(name, bitmap, quality);
                bitmap.recycle();
            } else {
                Log.d(TAG, "NULL BITMAP!!");
                if (mListener != null) {
                    mListener.onScreenshotSaved("");
                }
            }
        }

        /**
         * saves the file to a folder on disk.
         *
         * @param name    - the name of the file
         * @param bitmap  - the bitmap to save
         * @param quality - the qual of the bitmap compression
         */
        private void saveFile(String name, Bitmap bitmap, int quality) {

            try {

                FileOutputStream fos = null;
                String fileName = getFileName(name);
                String dirPath = dirPath();

                File directory = new File(dirPath);
                // mkdir creates only the last path segment. If the directory already exists it
                // just returns false.
                directory.mkdir();

                File fileToSave = new File(directory, fileName);
                // Set before writing, so on success the listener receives this path. Any exception
                // resets it to null.
                mSavedFileName = fileToSave.getAbsolutePath();

                fos = new FileOutputStream(fileToSave);

                try {
                    // A false return is only logged; the path is still reported as saved.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
                        Log.d(TAG, "Compress/Write failed");
                    }
                    fos.flush();
                } finally {
                    fos.close();
                }

            } catch (Exception e) {
                mSavedFileName = null;

                Log.d(TAG, "Can't save the screenshot! Requires write permission (android.permission.WRITE_EXTERNAL_STORAGE) in AndroidManifest.xml of the application under test.");
                e.printStackTrace();
            }
            finally {
                // Called after every save attempt, with the path or with null.
                if (mListener != null) {
                    mListener.onScreenshotSaved(mSavedFileName);
                }
            }

        }

    }

    /**
     * Null until setFolderPath runs. getSurfaceBitmap appends the name directly to this string, so
     * the folder should end with a separator.
     */
    public static String dirPath() {
        return mFolderPath;
    }

    @Override
    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }


    //==============================================================================================
    // INNER CLASSES

    public interface IBitmapCreatedListener {
        /**
         * Receives the composed bitmap, or null when there are no decor views or none could be
         * captured.
         */
        void onBitmap(Bitmap bitmap);
    }
}
