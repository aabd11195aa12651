/*
 * Draws a rectangle around the whole view plus two vertical and two horizontal lines that split it
 * into a three by three grid; setHalfTransparent changes only the grid's alpha and redraws.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.sysabex.service.R;
import com.sysabex.service.utils.Utils;

/**
 * Crop area with a border and a thirds grid
 */
public class CropArea extends FrameLayout {

    private Paint       gridPaint;
    private Paint       borderPaint;

    public CropArea(Context context) {
        super(context);

        // Needed for onDraw to run, since FrameLayout does not draw itself by default.
        setWillNotDraw(false);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5);
        borderPaint.setColor(getResources().getColor(R.color.crop_border));

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(getResources().getColor(R.color.crop_grid));
        gridPaint.setStrokeWidth(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // The 5-pixel stroke is centred on the view's edges, so part of the border falls outside
        // the bounds.
        canvas.drawRect(0, 0, width, height, borderPaint);

        // Integer division puts the lines on whole pixels: a width of 100 gives lines at 33 and
        // 66.
        canvas.drawLine(width / 3, 0, width / 3, height, gridPaint);
        canvas.drawLine(width / 3 * 2, 0, width / 3 * 2, height, gridPaint);
        canvas.drawLine(0, height / 3, width, height / 3, gridPaint);
        canvas.drawLine(0, height / 3 * 2, width, height / 3 * 2, gridPaint);
    }

    public void setHalfTransparent(boolean value) {

        if (value) {
            // Passes 50 or 100 as the alpha argument of Utils.setAlpha, starting from the grid's
            // current colour.
            gridPaint.setColor(Utils.setAlpha(gridPaint.getColor(), 50));
        } else {
            gridPaint.setColor(Utils.setAlpha(gridPaint.getColor(), 100));
        }

        invalidate();
    }
}
