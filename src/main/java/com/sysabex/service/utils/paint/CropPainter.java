/*
 * Crop tool. prepare works out where the image sits on screen and lays a full-size CropView over
 * the editor content, limited to the image area. done cuts the chosen area out of the image view's
 * drawing cache, records a CropCommand holding the previous bitmap, shows the cropped bitmap and
 * removes the overlay. destroy removes the overlay without cropping.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sysabex.service.R;
import com.sysabex.service.utils.Utils;
import com.sysabex.service.utils.undoredo.UndoRedoManager;
import com.sysabex.service.views.CropView;
import com.sysabex.service.views.ResizableImageView;

public class CropPainter extends ImageEditor.Painter{
    private CropView cropView;
    private ViewGroup rootLayout;
    private Bitmap cropedBitmap;
    private ResizableImageView imageView;

    public CropPainter() {

    }

    @Override
    public void Paint(MotionEvent event, ImageView imageView) {
        super.Paint(event, imageView);
    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public void prepare(ResizableImageView imageView) {
        super.prepare(imageView);
        this.imageView = imageView;
        updateImageBounds(imageView);
        addCropView();
    }

    private void addCropView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout = (ViewGroup)imageView.getRootView().findViewById(R.id.edit_image_content);
        cropView = new CropView(imageView.getContext(), rootLayout.getWidth(), rootLayout.getHeight());
        cropView.setLayoutParams(params);
        rootLayout.addView(cropView);

        // The limits are the gaps between the visible image and each layout edge. The status bar
        // height is taken off because the bounds are in screen coordinates. With a 1080-wide
        // screen and a 900-wide image, left and right are both 90.
        int top = imageVisibliBounds.top - Utils.getStatusBarHeight(imageView.getContext());
        int leftRight = (Utils.getScreenWidth(imageView.getContext()) - imageVisibliBounds.width()) / 2;
        int bottom = Utils.getScreenHeight(imageView.getContext()) - imageVisibliBounds.top - imageVisibliBounds.height();

        cropView.setLimits(leftRight, top, leftRight, bottom);
    }

    /**
     * Returns null when there is no crop overlay or no drawing cache.
     */
    private Bitmap cropImage() {
        if (cropView == null) {
            return null;
        }
        Bitmap previous = imageView.getDrawingCache();
        Rect cropArea = cropView.getCropArea();
        View controls = rootLayout.findViewById(R.id.edit_image_controls);

        if(previous == null) {
            return null;
        }

        // Recomputed here so the x offset below uses the image's current position.
        updateImageBounds(imageView);

        // The crop area is in content-layout coordinates. Taking off the controls bar height and
        // the image's left edge moves it into bitmap coordinates, clamped at zero.
        int y = cropArea.top - controls.getHeight();
        int x = cropArea.left;

        x = (x >= imageVisibliBounds.left) ? (x - imageVisibliBounds.left) : 0;

        int top = y >= 0 ? y : 0;
        int left = x >= 0 ? x : 0;

        // Width and height are cut back so the region stays inside the bitmap: a 200-wide area
        // starting at x 900 on a 1000-wide bitmap gives w of 100.
        int w = (cropArea.width() + x) <= previous.getWidth() ? cropArea.width() : (previous.getWidth() - x);
        int h = (cropArea.height() + y) <= previous.getHeight() ? cropArea.height() : (previous.getHeight() - y);

        Bitmap cropped = Bitmap.createBitmap(previous, left, top, w, h);

        return cropped;
    }

    /**
     * Nulling both fields makes later calls to this method and to cropImage return early.
     */
    private void removeCropView() {
        if (rootLayout == null || cropView == null) {
            return;
        }

        rootLayout.removeView(cropView);
        rootLayout = null;
        cropView = null;
    }

    public Bitmap getCropedBitmap() {
        return cropedBitmap;
    }

    @Override
    public void done() {
        Bitmap bitmap = cropImage();
        if (bitmap != null) {
            cropedBitmap = bitmap;
            // createCropCommand must run before setImageBitmap because it reads the current
            // drawable as the before-crop bitmap.
            createCropCommand();
            imageView.setImageBitmap(cropedBitmap);
        }
        destroy();
    }

    private void createCropCommand() {
        Bitmap beforeCrop = null;

        // The before-crop bitmap is taken directly from a BitmapDrawable. Any other drawable is
        // rendered into a new ARGB_8888 bitmap of its intrinsic size.
        BitmapDrawable bitmapDrawable = imageView.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable)imageView.getDrawable() : null;
        if (bitmapDrawable != null) {
            beforeCrop = bitmapDrawable.getBitmap();
        }
        else {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                beforeCrop = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(beforeCrop);
                drawable.draw(canvas);
            }
        }

        UndoRedoManager.instance().pushCommand(new CropCommand(imageView, beforeCrop, cropedBitmap));
    }

    @Override
    public void destroy() {
        removeCropView();
    }
}
