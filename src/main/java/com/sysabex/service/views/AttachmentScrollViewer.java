/*
 * Shows attachment paths as a horizontal strip of image and video views, each mImageWidth wide,
 * inside one LinearLayout, and snaps to an item edge when a swipe ends. The selected index is the
 * scroll offset divided by mImageWidth, and the child at that index goes to the listener after
 * each scroll and explicit selection. setImages rebuilds the children, while setSelectedIndex and
 * setImageWidth scroll straight to index times width. Image bitmaps load on background threads and
 * are set through the service handler.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysabex.service.UberService;
import com.sysabex.service.utils.AttachmentHelper;
import com.sysabex.service.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class AttachmentScrollViewer extends HorizontalScrollView {

    /**
     * Position of the first event seen in the current gesture; reset to null when the gesture ends
     * so the next one records a fresh start.
     */
    private Point mTouchPoint;
    private List<String> mImages = new ArrayList<String>();
    private int mImageWidth;
    private LinearLayout mAttachmentHolder;
    /**
     * Latest scroll offset, kept current by onScrollChanged and read by snapping and
     * getSelectedPath.
     */
    private Point mScrollPosition = new Point();
    private int mSelectedIndex = 0;
    private ISelectionChangedListener mAttachmentScrollViewerListener;

    public AttachmentScrollViewer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        mAttachmentHolder = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mAttachmentHolder.setLayoutParams(params);
        mAttachmentHolder.setOrientation(LinearLayout.HORIZONTAL);

        addView(mAttachmentHolder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (mTouchPoint == null) {
            mTouchPoint = new Point((int) event.getX(), (int) event.getY());
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A finger that ends left of its starting x counts as fromLeftToRight, the
                // direction that scrolls towards later items.
                finishScrolling(event.getX() < mTouchPoint.x);
                mTouchPoint = null;
                break;
            default:
                break;
        }

        // The snap is only posted to the handler, while the superclass handles this event right
        // away.
        return super.onTouchEvent(event);
    }

    public void finishScrolling(final boolean fromLeftToRight) {

        // Finds the first child whose span contains the current offset; when no child does, no
        // snap is posted.
        for (int i = 0; i < mAttachmentHolder.getChildCount(); i++) {
            final View view = mAttachmentHolder.getChildAt(i);
            final int left = view.getLeft();
            final int right = view.getRight();

            if (left <= mScrollPosition.x && right >= mScrollPosition.x) {
                UberService.instance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        int itemWidth = right - left;

                        // Snap to the nearer edge of the current item, or to the end when the last item is reached
                        if (mAttachmentHolder.getChildAt(mAttachmentHolder.getChildCount() - 1).getRight() <= mScrollPosition.x + getWidth()) {
                            smoothScrollTo(mAttachmentHolder.getChildAt(mAttachmentHolder.getChildCount() - 1).getRight(), mScrollPosition.y);
                        } else if (fromLeftToRight) {
                            // Example for an item spanning 300 to 600: moving forwards, offset 420
                            // is past 300 + 100 and snaps to 600, while 380 snaps back to 300.
                            smoothScrollTo(mScrollPosition.x > (left + itemWidth / 3) ? right : left, mScrollPosition.y);
                        } else {
                            // Moving backwards over the same item, offsets below 500 snap to 300
                            // and e.g. 520 snaps to 600.
                            smoothScrollTo(mScrollPosition.x < (right - itemWidth / 3) ? left : right, mScrollPosition.y);
                        }
                    }
                });

                return;
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mScrollPosition == null) {
            mScrollPosition = new Point();
        }
        mScrollPosition.set(l, t);

        // Example: with mImageWidth 300 an offset of 650 selects index 2; the child reported is
        // null when that index has no child.
        mSelectedIndex = mScrollPosition.x / mImageWidth;
        raiseOnSelectionChanged(mAttachmentHolder.getChildAt(mSelectedIndex));
    }

    public void setSelectedIndex(int value) {
        // Ignored while there are no images; otherwise the index is not range-checked, and past
        // the end the reported child is null.
        if (mImages == null || mImages.size() == 0) {
            return;
        }

        mSelectedIndex = value;
        onSelectedChanged();
    }

    public int indexOf(String path) {
        return mAttachmentHolder.indexOfChild(mAttachmentHolder.findViewWithTag(path));
    }

    public String getSelectedPath() {
        String path = "";

        // Same index rule as onScrollChanged; an empty string comes back when no child sits at
        // that index.
        int index = mScrollPosition.x / mImageWidth;

        if (index >= 0) {
            View view = mAttachmentHolder.getChildAt(index);
            if (view != null) {
                path = (String) view.getTag();
            }
        }

        return path;
    }

    private void onSelectedChanged() {
        // Jumps without animation to the item's left edge, e.g. index 3 at width 300 goes to
        // offset 900.
        scrollTo(mImageWidth * mSelectedIndex, 0);
        raiseOnSelectionChanged(mAttachmentHolder.getChildAt(mSelectedIndex));
    }

    public void setImageWidth(int value) {
        // Children already built keep the width they were created with; only the scroll offset and
        // children added later use the new value.
        mImageWidth = value;

        onSelectedChanged();
    }

    public void setImages(List<String> images) {
        // Resets the selection to the first item, so the rebuilt strip scrolls back to offset 0.
        mSelectedIndex = 0;
        mImages = images;

        setupList();
        onSelectedChanged();
    }

    private void setupList() {

        mAttachmentHolder.removeAllViews();

        if (mImages != null) {
            if (mImages.size() > 0) {
                for (final String attachment : mImages) {
                    // Types other than IMAGE and VIDEO add no child, so indexOf finds a path's
                    // child by its tag.
                    switch (AttachmentHelper.getAttachmentType(attachment)){
                        case IMAGE:
                            mAttachmentHolder.addView(getImageView(attachment));
                            break;
                        case VIDEO:
                            mAttachmentHolder.addView(getVideoView(attachment));
                            break;
                    }
                }
            }
        }

        // Repeats the scroll 100 ms later through the service handler, so the offset is applied
        // again once the newly added children have had time to be laid out.
        UberService.instance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onSelectedChanged();
            }
        }, 100);
    }

    private View getImageView(final String path) {

        final ImageView imageView = new ImageView(getContext());

        // A fixed width of mImageWidth per item keeps offset divided by mImageWidth equal to the
        // child index.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mImageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        imageView.setLayoutParams(params);
        imageView.setTag(path);

        // Decoding runs on a new thread; the view shows nothing until the posted call sets the
        // bitmap.
        Thread loadBitmapThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapLoader.getBitmap(path);
                UberService.instance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });

        loadBitmapThread.start();

        return imageView;
    }

    private View getVideoView(final String path) {
        SlideShowView view = new SlideShowView(getContext(), path);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mImageWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        // The tag carries the path, which indexOf and getSelectedPath read back.
        view.setTag(path);

        return view;
    }

    private void raiseOnSelectionChanged(View view) {
        if (mAttachmentScrollViewerListener != null) {
            mAttachmentScrollViewerListener.onSelectionChanged(view);
        }
    }

    public void setListener(ISelectionChangedListener listener) {
        mAttachmentScrollViewerListener = listener;
    }

    public interface ISelectionChangedListener {
        public void onSelectionChanged(View view);
    }
}
