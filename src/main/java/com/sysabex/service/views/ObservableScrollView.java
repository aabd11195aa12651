/*
 * Wraps ScrollView to report scroll offsets and a scrolled flag to a single listener.
 * onScrollChanged stores and forwards each offset. A GestureDetector fed from
 * onInterceptTouchEvent raises the flag once a drag proves mostly vertical. Finger-up or a single
 * tap clears it, and the listener hears only real changes.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * This class is used to add a listener on the scroll byt the user.
 */
public class ObservableScrollView extends ScrollView {
	private IScrollViewListener _scrollViewListener = null;
	private Point _scrollPosition = new Point();
	/**
	 * When false, touch and gesture callbacks report false, though ScrollView still handles the
	 * touch first.
	 */
	private boolean _canBeScrolled = true;

	public void setCanBeScrolled(boolean value) {
		_canBeScrolled = value;

	}

	public Point getScrollPosition() {
		return _scrollPosition;
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_gestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	public interface IScrollViewListener {
		public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldlx, int oldy);

		public void onScrollStateChanged(boolean isScrolled);
	}

	public void setScrollViewListener(IScrollViewListener scrollViewListener) {
		_scrollViewListener = scrollViewListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			setIsScrolled(false);
		}
		// super runs first, so scrolling still happens when _canBeScrolled is false; only the
		// returned result changes.
		return super.onTouchEvent(ev) && _canBeScrolled;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (_scrollPosition == null) {
			_scrollPosition = new Point(x, y);
		} else {
			_scrollPosition.set(x, y);
		}
		if (_scrollViewListener != null) {
			_scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	GestureDetector _gestureDetector;

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_gestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	public ObservableScrollView(Context context) {
		super(context);
		_gestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With &&, the detector sees an event only when ScrollView's own intercept returns true.
		return super.onInterceptTouchEvent(ev) && _gestureDetector.onTouchEvent(ev);
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (!_canBeScrolled) {
				return false;
			}
			// Returns whether this gesture was a vertical drag, then resets the flag for the next
			// one.
			boolean result = isScrolled();
			setIsScrolled(false);
			return result;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!_canBeScrolled) {
				return false;
			}
			Log.i("YScrollDetector", "y=" + distanceY + " ;x=" + distanceX);
			if (!isScrolled()) {
				// Direction is fixed once per gesture: distanceX 3 and distanceY 10 latch true
				// until reset, while 10 and 3 leave it false and it is tested again on the next
				// scroll.
				setIsScrolled(Math.abs(distanceY) > Math.abs(distanceX));
			}

			return isScrolled();
		}
	}

	private boolean _isScrolled;

	private void setIsScrolled(boolean value) {
		// The listener fires only on a change, so repeated resets at finger-up stay silent.
		if (_isScrolled != value) {
			if (_scrollViewListener != null) {
				_scrollViewListener.onScrollStateChanged(value);
			}
		}
		_isScrolled = value;
	}

	private boolean isScrolled() {
		return _isScrolled;
	}
}
