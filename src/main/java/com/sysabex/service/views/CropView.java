package com.sysabex.service.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.sysabex.common.utils.DeviceInfo;
import com.sysabex.common.utils.api.ApiHelper;
import com.sysabex.service.R;

/**
 * Crop overlay whose own padding defines the selection. The crop area child and the four corner
 * buttons are laid out inside the padding, and onDraw shades the bands outside it.
 */
public class CropView extends FrameLayout {
	private Paint fillPaint = new Paint();
	private Rect fullRect = new Rect();
	private Rect topRect = new Rect();
	private Rect bottomRect = new Rect();
	private Rect leftRect = new Rect();
	private Rect rightRect = new Rect();
	private int topBar;

	private CropArea _cropArea;
	private int btnSide, sidePad;
	private int topLimit = 0, bottomLimit = 0, leftLimit = 0, rightLimit = 0;
	private IListener _listener;
	private boolean _isOpened = false;
	private int _width;
	private int _height;

	public CropView(Context context, int width, int height) {
		super(context);

		// ViewGroups skip onDraw by default; without this the shaded bands would never be drawn.
		setWillNotDraw(false);

		btnSide = dpiToPixel(25);
		// Half a button, so each corner button is centred on a corner of the crop area. At density
		// 2, 25dp gives btnSide 50px and sidePad 25px.
		sidePad = btnSide / 2;
		_width = width;
		_height = height;

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
				height);
		lp.gravity = Gravity.CENTER;
		setLayoutParams(lp);

		addCropArea();
	}

	/**
	 * Deferred to the first draw because the visible rect and the controls bar height are only
	 * known after layout. The root view must contain edit_image_controls.
	 */
	private void init() {
		fillPaint.setColor(getResources().getColor(R.color.crop_shadow));
		fillPaint.setStyle(Paint.Style.FILL);

		getGlobalVisibleRect(fullRect);
		topBar = getRootView().findViewById(R.id.edit_image_controls)
				.getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// It will be called everytime view refreshes.
		super.onDraw(canvas);
		// A controls bar height of 0 makes init run again on every draw.
		if (topBar == 0)
			init();

		// The crop area edges sit sidePad inside the padding. Top band runs from the controls bar
		// down to it, bottom band to the full height, and left and right bands fill the gap
		// between them.
		topRect.set(0, topBar, fullRect.width(), getPaddingTop() + sidePad);
		bottomRect.set(0, fullRect.height() - getPaddingBottom() - sidePad,
				fullRect.width(), fullRect.height());
		leftRect.set(0, topRect.bottom, getPaddingLeft() + sidePad,
				bottomRect.top);
		rightRect.set(fullRect.width() - getPaddingRight() - sidePad,
				topRect.bottom, fullRect.width(), bottomRect.top);

		canvas.drawRect(topRect, fillPaint);
		canvas.drawRect(bottomRect, fillPaint);
		canvas.drawRect(leftRect, fillPaint);
		canvas.drawRect(rightRect, fillPaint);
	}

	public void setLimits(int leftLimit, int
			topLimit, int rightLimit, int bottomLimit) {
		this.leftLimit = leftLimit;
		this.topLimit = topLimit;
		this.rightLimit = rightLimit;
		this.bottomLimit = bottomLimit;

		// Limits are the minimum paddings; the selection starts one button width inside them.
		setPadding(this.leftLimit + btnSide, this.topLimit + btnSide, this.rightLimit
						+ btnSide, this.bottomLimit + btnSide);
	}

	public void setListener(IListener listener) {
		_listener = listener;
	}

	private void addCropArea() {
		FrameLayout.LayoutParams lp;

		// add bg area
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		_cropArea = new CropArea(getContext());
		_cropArea.setBackgroundColor(getResources().getColor(R.color.crop_area_bg));
		lp.setMargins(sidePad, sidePad, sidePad, sidePad);
		lp.gravity = Gravity.TOP;
		_cropArea.setLayoutParams(lp);
		_cropArea.setOnTouchListener(_cropBodyTouchListener);
		addView(_cropArea);

		// add buttons
		Button leftTopBtn = createResizeButton(Gravity.LEFT | Gravity.TOP,
				ResizeButtonType.TopLeft);
		addView(leftTopBtn);

		Button leftBottomBtn = createResizeButton(Gravity.LEFT | Gravity.BOTTOM,
				ResizeButtonType.BottomLeft);
		addView(leftBottomBtn);

		Button rightTopBtn = createResizeButton(Gravity.RIGHT | Gravity.TOP,
				ResizeButtonType.TopRight);
		addView(rightTopBtn);

		Button rightBottomBtn = createResizeButton(Gravity.RIGHT | Gravity.BOTTOM,
				ResizeButtonType.BottomRight);
		addView(rightBottomBtn);
	}

	private Button createResizeButton(int gravity, ResizeButtonType type) {
		Button btn = new Button(getContext());
		LayoutParams lp = new LayoutParams(btnSide, btnSide);
		lp.gravity = gravity;
		btn.setLayoutParams(lp);
		btn.setOnTouchListener(_resizeButtonTouchListener);
		ApiHelper.getInstance().setBackgroundDrawable(btn,
						getResources().getDrawable(
								R.drawable.crop_button));
		btn.setTag(type);
		return btn;
	}

	private void moveLeft(int delta) {
		int newPadding = getPaddingLeft() + delta;
		// The whole step is rejected, not clamped, if the edge would pass its limit or leave less
		// than 51dp between the paddings. Example: width 1000px, right padding 100, density 2
		// (102px) lets left padding reach at most 798.
		if (newPadding < leftLimit
				|| getWidth() - (newPadding + getPaddingRight()) < dpiToPixel(51))
			return;
		setPadding(newPadding, getPaddingTop(),
				getPaddingRight(), getPaddingBottom());
	}

	private void moveRight(int delta) {
		// Subtracted because a drag to the right (positive delta) shrinks the right padding.
		int newPadding = getPaddingRight() - delta;
		if (newPadding < rightLimit
				|| getWidth() - (getPaddingLeft() + newPadding) < dpiToPixel(51))
			return;
		setPadding(getPaddingLeft(), getPaddingTop(), newPadding,
				getPaddingBottom());
	}

	private void moveTop(int delta) {
		int newPadding = getPaddingTop() + delta;
		if (newPadding < topLimit
				|| getHeight() - (getPaddingBottom() + newPadding) < dpiToPixel(51))
			return;
		setPadding(getPaddingLeft(), newPadding,
				getPaddingRight(), getPaddingBottom());
	}

	private void moveBottom(int delta) {
		int newPadding = getPaddingBottom() - delta;
		if (newPadding < bottomLimit
				|| getHeight() - (newPadding + getPaddingTop()) < dpiToPixel(51))
			return;
		setPadding(getPaddingLeft(), getPaddingTop(),
				getPaddingRight(), newPadding);
	}

	/**
	 * Both sides shift by the same delta, so the width is kept and only the limits need checking.
	 * If either side would pass its limit, nothing moves.
	 */
	private void moveX(int delta) {
		boolean isAvailable = true;

		int newPaddingLeft = getPaddingLeft() + delta;
		isAvailable &= newPaddingLeft >= leftLimit;
		int newPaddingRight = getPaddingRight() - delta;
		isAvailable &= newPaddingRight >= rightLimit;
		if (isAvailable)
			setPadding(newPaddingLeft, getPaddingTop(), newPaddingRight,
					getPaddingBottom());
	}

	/**
	 * Vertical counterpart of moveX; the height is kept.
	 */
	private void moveY(int delta) {
		boolean isNotAvailable = false;

		int newPaddingTop = getPaddingTop() + delta;
		isNotAvailable |= newPaddingTop < topLimit;
		int newPaddingBottom = getPaddingBottom() - delta;
		isNotAvailable |= newPaddingBottom < bottomLimit;
		if (isNotAvailable)
			return;
		setPadding(getPaddingLeft(), newPaddingTop,
				getPaddingRight(), newPaddingBottom);
	}

	/**
	 * Result is truncated to whole pixels.
	 */
	private int dpiToPixel(int value) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
						DeviceInfo.getMetric(getContext())));
	}

	/**
	 * Uses the size given to the constructor, not the measured one, and insets by sidePad to match
	 * the crop area child. Example: _width 1000, left padding 100, right padding 150, sidePad 25
	 * give left 125 and right 825.
	 */
	public Rect getCropArea() {
		return new Rect(getPaddingLeft() + sidePad, getPaddingTop() + sidePad,
				_width - getPaddingRight() - sidePad, _height
						- getPaddingBottom() - sidePad);
	}

	public void setCropArea(Rect area) {
		// Rect edges become paddings less the sidePad inset, with no limit check, so a later
		// getCropArea returns the same rect.
		setPadding(area.left - sidePad, area.top - sidePad, _width - area.right - sidePad,
				_height - area.bottom - sidePad);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// _isOpened latches once the view is shown, focused and sized. onShown fires only on the
		// measure pass that latches it.
		if (_isOpened)
			return;

		if (isShown() && isFocused() && getWidth() > 0 && getHeight() > 0)
			_isOpened = true;

		if (_isOpened && _listener != null)
			_listener.onShown();
	}

	private void OnNewSize() {
		invalidate();

		if (_listener == null)
			return;

		_listener.onNewSize(getCropArea());
	}

	/**
	 * Coordinates are relative to the crop area, which moves with the padding. The down point
	 * therefore stays a valid anchor, and each move delta is incremental.
	 */
	OnTouchListener _cropBodyTouchListener = new OnTouchListener() {
		private int _x, _y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_y = (int) event.getY();
				_x = (int) event.getX();
				// Half transparent only while a finger is down.
				_cropArea.setHalfTransparent(true);
				break;
			case MotionEvent.ACTION_UP:
				_cropArea.setHalfTransparent(false);
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) event.getY();
				int x = (int) event.getX();
				int deltaY = y - _y;
				int deltaX = x - _x;
				moveY(deltaY);
				moveX(deltaX);
			}
			// Runs for every action, including down and up.
			OnNewSize();
			return true;
		}
	};

	/**
	 * Same anchoring as the body listener: the touched button moves with its corner.
	 */
	OnTouchListener _resizeButtonTouchListener = new OnTouchListener() {
		private int _x, _y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_y = (int) event.getY();
				_x = (int) event.getX();
				break;
			case MotionEvent.ACTION_MOVE:

				int y = (int) event.getY();
				int x = (int) event.getX();
				int deltaY = y - _y;
				int deltaX = x - _x;

				// The tag set in createResizeButton names the corner. Vertical and horizontal
				// steps are checked separately, so one axis may move while the other is rejected.
				ResizeButtonType btnType = (ResizeButtonType) v.getTag();
				switch (btnType) {
				case TopLeft:
					moveTop(deltaY);
					moveLeft(deltaX);
					break;
				case TopRight:
					moveTop(deltaY);
					moveRight(deltaX);
					break;
				case BottomLeft:
					moveBottom(deltaY);
					moveLeft(deltaX);
					break;
				case BottomRight:
					moveBottom(deltaY);
					moveRight(deltaX);
					break;
				}
				OnNewSize();
			}
			return true;
		}
	};

	enum ResizeButtonType {
		TopLeft, BottomLeft, TopRight, BottomRight
	}

	public interface IListener {
		public void onNewSize(Rect area);

		public void onShown();
	}
}
