package com.sysabex.service.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Chevron pointing down when enabled and not selected, and up when selected. The first matching
 * state wins.
 */
public class ExpandButtonDrawable extends StateListDrawable {
	private Context _context;

	public ExpandButtonDrawable(Context context) {
		this._context = context;
		// The state drawables are field initializers, which run before this constructor body, so
		// they are already set here.
		this.addState(new int[] { android.R.attr.state_enabled,
				-android.R.attr.state_selected }, this._normalState);
		this.addState(new int[] { android.R.attr.state_selected },
				this._pressedState);
	}

	private Drawable _normalState = new Drawable() {
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 255;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect rect = getBounds();
			Path path = new Path();
			// Coordinates start at 0, not at the bounds' left and top. Bounds of 20x10 give a V
			// through (0,0), (10,5), (20,0).
			path.moveTo(0, 0);
			path.lineTo(rect.right / 2, rect.bottom / 2);
			path.lineTo(rect.right, 0);
			Paint paint = new Paint();
			paint.setColor(Color.rgb(142, 142, 142));
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawPath(path, paint);
		}
	};

	private Drawable _pressedState = new Drawable() {
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return 255;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect rect = getBounds();
			Path path = new Path();
			// Bounds of 20x10 give an inverted V through (0,5), (10,0), (20,5).
			path.moveTo(0, rect.bottom / 2);
			path.lineTo(rect.right / 2, 0);
			path.lineTo(rect.right, rect.bottom / 2);
			Paint paint = new Paint();
			paint.setColor(Color.rgb(142, 142, 142));
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawPath(path, paint);
		}
	};
}
