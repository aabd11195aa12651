/*
 * Records a sequence of screenshots into a new folder named with the current time. startRecording
 * creates the folder and takes the first frame. Each takeScreenShot posts a capture to the main
 * thread using one shared provider. When the provider reports the saved file, it is moved into the
 * folder. Nothing is captured before startRecording succeeds.
 */
package com.sysabex.sdk.utility;

import android.os.Handler;
import android.os.Looper;

import com.sysabex.sdk.utility.screenshot.DefaultScreenShotProvider;
import com.sysabex.sdk.utility.screenshot.IScreenshotListener;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Records a "video": a folder of screenshots, one per frame, that the hub shows one after another.
 * The folder's name holds "ut-video" and it lies inside the screenshot folder, where the hub finds
 * it. Frames are taken on request; nothing runs between them, so nothing needs stopping.
 */
public class VideoRecorder {

    private static final int QUALITY = 55;

    // One provider for every recording, so its saver thread is started once.
    private static DefaultScreenShotProvider sFrameProvider;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private File mFolder;
    private int mFrameNumber = 0;

    public VideoRecorder() {
    }

    public void startRecording() throws IOException {
        File folder = new File(DefaultScreenShotProvider.dirPath(), "ut-video-" + System.currentTimeMillis());
        // mkdirs fails when the folder already exists, so of two recordings started in the same
        // millisecond, the second one throws.
        if (!folder.mkdirs()) {
            throw new IOException("Can't create " + folder.getAbsolutePath());
        }
        mFolder = folder;
        takeScreenShot();
    }

    public String getPath() {
        return mFolder == null ? null : mFolder.getAbsolutePath();
    }

    /**
     * Adds a frame: the screen as it is now. The provider saves it in the screenshot folder, and
     * it is moved into the video folder from there.
     */
    public void takeScreenShot() {
        if (mFolder == null) return;

        final File folder = mFolder;
        // Numbers are taken on the calling thread and zero-padded to five digits. Frame 7 is named
        // frame00007, so names sort in capture order up to 99999.
        final String name = String.format(Locale.US, "frame%05d", ++mFrameNumber);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sFrameProvider == null) {
                    sFrameProvider = new DefaultScreenShotProvider();
                }
                // The listener is replaced for each frame and captures that frame's folder. The
                // shared provider keeps only the latest listener.
                sFrameProvider.setListener(new IScreenshotListener() {
                    @Override
                    public void onScreenshotSaved(String path) {
                        if (path == null || path.isEmpty()) return;
                        File frame = new File(path);
                        frame.renameTo(new File(folder, frame.getName()));
                    }
                });
                sFrameProvider.takeScreenshot(name, QUALITY);
            }
        });
    }
}
