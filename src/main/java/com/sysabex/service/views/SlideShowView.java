/*
 * Plays image slides found by AttachmentHelper under a path, toggled by a play button. While
 * playing, UberTimer calls tick with a period of 300, which advances the index and submits an
 * ImageLoader. The loader decodes the bitmap on an executor thread and posts it to the main
 * looper. The target ImageView is a static field of ImageLoader shared by every loader and
 * instance; start restores it, and destroy clears it so late results are dropped.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sysabex.service.R;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.BitmapLoader;
import com.sysabex.service.utils.UberTimer;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Slide show player for an sysabex report video.
 */
public class SlideShowView extends FrameLayout implements View.OnClickListener, UberTimer.ITimerListener {
    private static String TAG = SlideShowView.class.getSimpleName();
    private View mPlayBtn;
    private ImageView mImage;
    private List<String> mImages;
    private ExecutorService mExecutor = Executors.newCachedThreadPool();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1 so the first tick shows slide 0.
     */
    private int mImageIndex = -1;

    public SlideShowView(Context context, String pathToSlides) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.slide_show_layout, this);
        mImages = AttachmentHelper.getVideoSlidePaths(pathToSlides);
        initView();
        showImage(0, false);
    }

    private void initView() {
        mImage = (ImageView) findViewById(R.id.img_view);
        ImageLoader.mImage = mImage;
        mPlayBtn = findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The button's selected state is the play state, flipped on every click.
        v.setSelected(!v.isSelected());
        if (v.isSelected()) {
            start();
        } else {
            stop();
        }
    }

    private void start() {
        Log.i(TAG, "start()");
        // Restored here because stop's final load clears the static target.
        ImageLoader.mImage = mImage;
        UberTimer.instance().startSchedule(300, this);
    }

    private void stop() {
        Log.i(TAG, "stop()");
        UberTimer.instance().stopSchedule(this);
        // Stop shows slide 0 with isLast true, and once it is displayed the target stays cleared
        // until the next start.
        mImageIndex = -1;
        showImage(0, true);
        // Posted to the main looper so the button update runs on the UI thread whichever thread
        // calls stop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayBtn.setSelected(false);
            }
        });
    }

    private void showImage(int imageIndex, boolean isLast) {
        // Skipped after destroy shuts the executor, so submit is never called on it; an index past
        // the end is ignored.
        if (mImages == null || mImages.size() == 0 || mExecutor.isShutdown()) {
            return;
        }
        if (imageIndex < mImages.size()) {
            String imgPath = mImages.get(imageIndex);
            Log.i(TAG, String.format("showImage::imagePath: %s::image index: %d", imgPath, imageIndex));
            ImageLoader runnable = new ImageLoader(imgPath, mHandler, isLast);
            mExecutor.submit(runnable);
        }
    }

    public void destroy() {
        ImageLoader.mImage = null;
        // Once the executor is shut down, the showImage inside stop returns early.
        mExecutor.shutdown();
        stop();
    }

    @Override
    public void tick() {
        mImageIndex++;
        Log.i(TAG, String.format("tick::image index: %d", mImageIndex));
        // With 3 slides, ticks show indices 0, 1 and 2. The fourth tick gets 3, stops playback and
        // returns to slide 0.
        if (mImages == null || mImages.size() == 0 || mImageIndex >= mImages.size()) {
            stop();
        } else {
            showImage(mImageIndex, false);
        }

    }

    public static class ImageLoader implements Runnable {
        private String mPath;
        private Handler mHandler;
        private boolean mIsLast;
        private static ImageView mImage;

        public ImageLoader(String path, Handler handler, boolean isLast) {
            mPath = path;
            mHandler = handler;
            mIsLast = isLast;
        }

        @Override
        public void run() {
            final Bitmap bitmap = BitmapLoader.getBitmap(mPath);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads that finish after destroy or after a final load are discarded here.
                    if (mImage == null) {
                        return;
                    }
                    mImage.setImageBitmap(bitmap);
                    if (mIsLast) {
                        mImage = null;
                    }
                }
            });
        }
    }
}
