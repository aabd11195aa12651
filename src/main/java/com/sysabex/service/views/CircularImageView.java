/*
 * Draws a drawable as a round picture mRadius pixels on each side, and slides itself in or out
 * horizontally when its own visibility changes. The source and size come from the src and radius
 * styleable attributes or from the setters, and each setter redraws. On every draw
 * getCroppedBitmap scales the source bitmap to a square and masks it to a circle, and the result
 * is drawn at the top-left corner.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.sysabex.service.R;

public class CircularImageView extends FrameLayout {
    private int mRadius = 0;
    private Drawable mImageSource;
    private Bitmap mDataBitmap;
    private boolean mHasData = false;

    public void setImageSource(Drawable value) {
        mImageSource = value;
        invalidate();
    }
    
    public void setRadius(int value) {
        mRadius = value;

        // The value serves both as minimum width and height and as the side of the scaled square.
        setMinimumWidth(mRadius);
        setMinimumHeight(mRadius);

        invalidate();
    }
    
    public void setHasData(boolean value) {
        mHasData = value;
        
        invalidate();
        
    }

    public CircularImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // FrameLayout skips onDraw by default; this turns drawing back on so the circle appears.
        setWillNotDraw(false);

        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CircularImageView, 0, 0);

        if (a.hasValue(R.styleable.CircularImageView_src)) {
            try {
                // The data bitmap is read before the source, so if its lookup or cast throws,
                // mImageSource stays null and nothing is drawn.
                mDataBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.data)).getBitmap();
                mImageSource = a.getDrawable(R.styleable.CircularImageView_src);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }

        if (a.hasValue(R.styleable.CircularImageView_radius)) {
            // getDimension gives the attribute in pixels, truncated here to an int.
            mRadius = (int) a.getDimension(R.styleable.CircularImageView_radius, 0);
        }

        a.recycle();

        setMinimumWidth(mRadius);
        setMinimumHeight(mRadius);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Only visibility changes of this view itself animate, not those of its ancestors.
        if (changedView != null && changedView.equals(this)) {

            float fromXDelta = 0;
            float toXDelta = 0;

            // Becoming visible slides in from mRadius pixels to the right and becoming GONE slides
            // out by mRadius; INVISIBLE gives a 0-to-0 animation that moves nothing.
            if (visibility == View.VISIBLE) {
                fromXDelta = mRadius;
            }

            if (visibility == View.GONE) {
                toXDelta = mRadius;
            }

            TranslateAnimation animation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
            animation.setDuration(200);

            startAnimation(animation);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        Bitmap image = null;
        
        if (mImageSource != null) {

            try {
                // Only a BitmapDrawable works: any other drawable fails the cast, the exception is
                // printed and nothing is drawn. The cropped bitmap is rebuilt on every draw.
                image = getCroppedBitmap(((BitmapDrawable) mImageSource).getBitmap());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        
        if (image != null) {
            canvas.drawBitmap(image, 0, 0, null);
        }
    }

    public Bitmap getCroppedBitmap(Bitmap source) {

        Bitmap temp = null;

        // Example: with mRadius 100, a 640 by 480 source is stretched to 100 by 100, ignoring its
        // aspect ratio.
        if (source.getWidth() != mRadius || source.getHeight() != mRadius) {
            temp = Bitmap.createScaledBitmap(source, mRadius, mRadius, false);
        } else {
            temp = source;
        }

        Bitmap result = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, temp.getWidth(), temp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(getResources().getColor(R.color.ut_black));

        // For a 100-wide square the circle is centred at 50.7 with radius 50.1; because of integer
        // halving, a 101-wide square gets the same centre and radius.
        canvas.drawCircle(temp.getWidth() / 2 + 0.7f, temp.getHeight() / 2 + 0.7f, temp.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps the bitmap's pixels only where the black circle was drawn, leaving
        // everything outside it transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(temp, rect, rect, paint);

        return result;
    }
}
