/*
 * At each frame, interpolates linearly between two screen points and passes the point to the
 * service's floating view through updatePosition. The window's layout position moves, not a
 * drawing transform of a view.
 */
package com.sysabex.service.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.sysabex.service.UberService;

/**
 * Moves the overlay window (not the view inside it) from one screen point to another, as the
 * fling to the edge after a drag.
 */
public class PositionAnimation extends Animation {

	private final float mFromX;
	private final float mToX;
	private final float mFromY;
	private final float mToY;

	public PositionAnimation(float fromX, float toX, float fromY, float toY) {
		mFromX = fromX;
		mToX = toX;
		mFromY = fromY;
		mToY = toY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float x = mFromX + (mToX - mFromX) * interpolatedTime;
		float y = mFromY + (mToY - mFromY) * interpolatedTime;
		// Example: moving from x 200 to x 0 at interpolated time 0.5 gives 100. The int cast
		// truncates toward zero. UberService.instance() must be non-null for as long as the
		// animation runs.
		UberService.instance().getUberView().updatePosition((int) x, (int) y);
	}
}
