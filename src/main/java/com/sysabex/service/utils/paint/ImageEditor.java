/*
 * Base for the editor's drawing tools. Each tool's Paint override calls Painter.Paint first. That
 * call stores the action, the raw screen touch point and the view-local point divided by mScale,
 * and it works out the image's visible screen rectangle on first use. Subclasses then react to the
 * action and usually push an undo command. prepare, draw, done, destroy and onBackPressed are
 * hooks that tools fill in as needed.
 */
package com.sysabex.service.utils.paint;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysabex.service.R;
import com.sysabex.service.utils.Utils;
import com.sysabex.service.views.ResizableImageView;

public class ImageEditor  {
    /**
     * Colour given to each Painter when it is constructed.
     */
    public static int currentColor;

    public static abstract class Painter  {
        protected Path _path;
		protected Paint _paint;
		protected float _x = 0.0f;
		protected float _y = 0.0f;
        protected float globalX = 0;
        protected float globalY = 0;
		protected int action;
        protected float mScale;
        protected Matrix matrix;

        protected int scaledWidth, scaledHeight;
        protected int realWidth, realHeight;
        protected float factorX, factorY;

        /**
         * Screen-coordinate rectangle of the image, from calculateImageBounds. It stays null until
         * the first Paint call with a view or a call to updateImageBounds.
         */
        protected Rect imageVisibliBounds;

		/**
		 * Every tool starts with an anti-aliased 5-pixel outline stroke; subclasses such as
		 * MarkerPainter change width and alpha afterwards.
		 */
		public Painter() {
			_paint = new Paint();
			_paint.setAntiAlias(true);
			_paint.setStrokeWidth(5f);
			_paint.setStyle(Paint.Style.STROKE);
            _paint.setColor(currentColor);
            mScale = 1.0f;
		}

        public void prepare(ResizableImageView imageView) {

        }

        /**
         * Paint the view according to Painter. This method should store information into
         * 		Path or Paint object so that it can be used in onDraw method.
         * @param event The MotionEvent of our Touch Event
         * @param view The view we are painting on
         */
        public void Paint(MotionEvent event, ImageView view) {
            action = event.getAction();

            globalX = event.getRawX();
            globalY = event.getRawY();

            _x = event.getX() / mScale;
            _y = event.getY() / mScale;

            factorX = 1;
            factorY = 1;

            // Bounds are computed only once here; after that only updateImageBounds refreshes
            // them.
            boolean isUpdate = view != null & imageVisibliBounds == null;
            if (isUpdate) {
                imageVisibliBounds = calculateImageBounds(view);
            }
        }

        /**
         * Use for example, to apply some Paint to the canvas
         * @param canvas The canvas to draw on
         */
        public abstract void draw(Canvas canvas);

		public abstract void done();

        public void setColor(int color) {
            if (_paint == null) {
                return;
            }

            // Paint.setColor also replaces alpha, so alpha is saved and put back to keep a tool's
            // transparency, such as the marker's.
            int alpha = _paint.getAlpha();

            _paint.setColor(color);
            _paint.setAlpha(alpha);
        }

        public void destroy() {

        }

		/**
		 * This method can be used to react and perform clean up when user wants to go back
		 */
		public void onBackPressed() {
			
		}

        public void updateImageBounds(ImageView imageView) {
            imageVisibliBounds = calculateImageBounds(imageView);
        }

        private Rect calculateImageBounds(ImageView imageView) {
            int topHeight = 0;
            int bottomHeight = 0;

            topHeight += Utils.getStatusBarHeight(imageView.getContext());

            LinearLayout view = (LinearLayout)imageView.getRootView().findViewById(R.id.edit_image_view);
            View topBar = view.findViewById(R.id.edit_image_controls);
            if (topBar != null) {
                topHeight += topBar.getHeight();
            }

            View bottomBar = view.findViewById(R.id.edit_image_colors);

            int width = Utils.getScreenWidth(imageView.getContext());
            int height = Utils.getScreenHeight(imageView.getContext());

            // The colours bar is subtracted only in portrait orientation.
            if (imageView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (bottomBar != null) {
                    bottomHeight += bottomBar.getHeight();
                }
            }

            // The image is taken as centred horizontally and starting right below the top bars.
            // With a 1920-high screen, 213 on top, 200 below and a 1200-high image, vertical is
            // 307 and bottom is 1413, which is 213 plus 1200.
            int vertical = (height - topHeight - bottomHeight) - imageView.getMeasuredHeight();
            int horisontal = (width - imageView.getMeasuredWidth()) / 2;

            Rect rect = new Rect();

            rect.left = horisontal;
            rect.right = width - horisontal;
            rect.top = topHeight;
            rect.bottom = height - bottomHeight - vertical;

            return  rect;
        }
	}
}
