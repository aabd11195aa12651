/*
 * Button background drawable that fills its bounds with one color normally and another when
 * pressed. Both state drawables call the shared draw, which joins a rounded rectangle with square
 * half-rectangles to square off the chosen sides.
 */
package com.sysabex.service.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class RoundRectangleDrawable extends StateListDrawable {
	private int _color;
	private int _pressedCollor;
	private boolean _roundedLeft;
	private boolean _roundedRight;

	public RoundRectangleDrawable(int color, int pressedColor, boolean roundedLeft, boolean roundedRight) {
		_color = color;
		_pressedCollor = pressedColor;
		_roundedLeft = roundedLeft;
		_roundedRight = roundedRight;
		// The first matching state wins: enabled and not pressed shows the normal color, any
		// pressed state shows the pressed color, and a disabled, unpressed view matches neither
		// and draws nothing.
		addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed }, _normalState);
		addState(new int[] { android.R.attr.state_pressed }, _pressedState);
	}

	private void draw(Canvas canvas, int color) {
		Rect rect = this.getBounds();
		Path path = new Path();
		// Corner radius is a fixed 8 pixels on both axes.
		path.addRoundRect(new RectF(rect), 8, 8, Path.Direction.CCW);
		// A square block over a half covers that side's two rounded corners. Both shapes share a
		// direction, so the default winding fill takes their union. With bounds 0..200 the halves
		// are 0..100 and 100..200.
		if (!_roundedLeft) {
			path.addRect(new RectF(rect.left, rect.top, rect.right / 2, rect.bottom), Path.Direction.CCW);
		}
		if (!_roundedRight) {
			path.addRect(new RectF(rect.left + rect.right / 2, rect.top, rect.right, rect.bottom), Path.Direction.CCW);
		}
		Paint p = new Paint();
		p.setColor(color);
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(path, p);
	}

	private Drawable _normalState = new Drawable() {

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public int getOpacity() {
			// Translucent because the rounded corners leave pixels uncovered.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void draw(Canvas canvas) {
			RoundRectangleDrawable.this.draw(canvas, _color);
		}
	};

	private Drawable _pressedState = new Drawable() {

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void draw(Canvas canvas) {
			RoundRectangleDrawable.this.draw(canvas, _pressedCollor);
		}
	};
}
