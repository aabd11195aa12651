/*
 * Wraps a GLSurfaceView renderer so that its frame can be captured on demand. Each wrapper joins a
 * static list when made. initSnapshots, on the capturing thread, sets a latch on each shown
 * wrapper, requests a render and waits. Meanwhile onDrawFrame, on the GL thread, draws, reads the
 * pixels when a latch is set and releases it. The frames and their window positions stay in a
 * second static list until the next initSnapshots; the sWrappers lock guards both lists.
 */
package com.sysabex.sdk.utility;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import com.sysabex.sdk.utility.screenshot.DefaultScreenShotProvider.Snapshot;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL content is not in a view's drawing cache. An app that wants it in screenshots wraps its
 * renderer: {@code view.setRenderer(new GLRenderWrapper(view, renderer))}. Before each
 * screenshot, every shown wrapper renders one frame that is read back and kept as a snapshot
 * until the next screenshot.
 */
public class GLRenderWrapper implements GLSurfaceView.Renderer {

    /**
     * Longest wait per surface. A surface that renders no frame within this time is left out of
     * that screenshot.
     */
    private static final long FRAME_TIMEOUT_MS = 500;

    private static final List<GLRenderWrapper> sWrappers = new ArrayList<GLRenderWrapper>();
    private static final List<Snapshot> sSnapshots = new ArrayList<Snapshot>();

    /**
     * Weak, so a registered wrapper does not keep its view alive. Wrappers whose view is gone are
     * removed in initSnapshots.
     */
    private final WeakReference<GLSurfaceView> mView;
    private final GLSurfaceView.Renderer mRenderer;
    private int mWidth;
    private int mHeight;
    /**
     * Handoff between the threads. takeFrame sets it and whichever side acts first clears it;
     * volatile, so the GL thread sees the write.
     */
    private volatile CountDownLatch mFrameRequest;
    private volatile Bitmap mFrame;

    public GLRenderWrapper(GLSurfaceView view, GLSurfaceView.Renderer renderer) {
        mView = new WeakReference<GLSurfaceView>(view);
        mRenderer = renderer;
        synchronized (sWrappers) {
            sWrappers.add(this);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mRenderer.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        mRenderer.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mRenderer.onDrawFrame(gl);

        CountDownLatch request = mFrameRequest;
        if (request != null) {
            // Cleared before reading, so one request yields one capture and later frames draw
            // without reading back.
            mFrameRequest = null;
            mFrame = readFrame(gl);
            request.countDown();
        }
    }

    /**
     * Drops the snapshots of the last screenshot and takes new ones. Runs on the capturing thread
     * and waits a short time for each GL thread.
     */
    public static void initSnapshots() {
        synchronized (sWrappers) {
            // Snapshots from the previous call, including any a caller got from getSnapshots, are
            // destroyed here before new ones are taken.
            for (Snapshot snapshot : sSnapshots) {
                snapshot.destroy();
            }
            sSnapshots.clear();

            Iterator<GLRenderWrapper> iterator = sWrappers.iterator();
            while (iterator.hasNext()) {
                GLRenderWrapper wrapper = iterator.next();
                GLSurfaceView view = wrapper.mView.get();
                if (view == null) {
                    iterator.remove();
                    continue;
                }
                if (!view.isShown()) {
                    continue;
                }

                Bitmap frame = wrapper.takeFrame(view);
                if (frame != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    // Example: a view at window position (0, 200) with a 1080 by 1500 frame gives
                    // the rect left 0, top 200, right 1080, bottom 1700.
                    sSnapshots.add(new Snapshot(frame, new Rect(location[0], location[1],
                            location[0] + frame.getWidth(), location[1] + frame.getHeight())));
                }
            }
        }
    }

    public static boolean hasSnapshots() {
        synchronized (sWrappers) {
            return !sSnapshots.isEmpty();
        }
    }

    public static Iterable<Snapshot> getSnapshots() {
        synchronized (sWrappers) {
            return new ArrayList<Snapshot>(sSnapshots);
        }
    }

    private Bitmap takeFrame(GLSurfaceView view) {
        CountDownLatch request = new CountDownLatch(1);
        // Any stale frame is cleared before the request is published, so an earlier capture is
        // never returned for this one.
        mFrame = null;
        mFrameRequest = request;
        view.requestRender();
        try {
            if (!request.await(FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                mFrameRequest = null;
                return null;
            }
        } catch (InterruptedException e) {
            mFrameRequest = null;
            return null;
        }
        Bitmap frame = mFrame;
        mFrame = null;
        return frame;
    }

    private Bitmap readFrame(GL10 gl) {
        // Four bytes per pixel, so a 1080 by 1920 surface needs 8,294,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        buffer.order(ByteOrder.nativeOrder());
        gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

        Bitmap raw = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        raw.copyPixelsFromBuffer(buffer);

        // GL rows run from the bottom up.
        Matrix flip = new Matrix();
        // Scaling y by -1 mirrors the rows, so the top of the surface ends up at the top of the
        // bitmap.
        flip.preScale(1, -1);
        Bitmap frame = Bitmap.createBitmap(raw, 0, 0, mWidth, mHeight, flip, false);
        raw.recycle();
        return frame;
    }
}
