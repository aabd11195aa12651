/*
 * Shows an image through a scale-only matrix and replays the shared undo/redo command lists over
 * it on every draw. Touches go to the attached Painter only while UndoRedoManager reports painting
 * mode, with a redraw after each. resizeToFit measures the free screen area and sets both layout
 * size and scale so the whole drawable fits. zoomIn and zoomOut then adjust that scale.
 */
package com.sysabex.service.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sysabex.service.R;
import com.sysabex.service.utils.ICommand;
import com.sysabex.service.utils.Utils;
import com.sysabex.service.utils.paint.ImageEditor;
import com.sysabex.service.utils.undoredo.UndoRedoManager;

public class ResizableImageView extends ImageView {
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final float ZOOM_STEP = 0.1f;
	static final float MAX_ZOOM = 5.0f;
	int mode = NONE;

	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	private Matrix matrix = new Matrix();
	private ImageEditor.Painter mPainter;
	private int maxImageWidth;
	private int maxImageHeight;
	float mCurrentScale = 1.0f;

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		constructor();
	}

	public ResizableImageView(Context context) {
		super(context);
		constructor();
	}

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		constructor();
	}

	private void constructor() {
		// MATRIX scale type makes the image follow setImageMatrix, through which every zoom here
		// is applied.
		setScaleType(ScaleType.MATRIX);
		this.setDrawingCacheEnabled(true);
	}

	public void setPainter(ImageEditor.Painter painter) {
		mPainter = painter;
	}

	public ImageEditor.Painter getPainter() {
		return mPainter;
	}

	public void clear() {

	}

	/**
	 * Draws elements on canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Commands replay in list order after the image, with tool commands last so they draw on
		// top; the whole history is redrawn each frame.
		if (UndoRedoManager.instance().getUndoCommands().size() > 0) {
			for (ICommand command : UndoRedoManager.instance().getUndoCommands()) {
				command.execute(canvas);
			}
		}
		if (UndoRedoManager.instance().getToolUndoCommands().size() > 0) {
			for (ICommand command : UndoRedoManager.instance().getToolUndoCommands()) {
				command.execute(canvas);
			}
		}

	}

	/**
	 * Traces user's touches
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPainter != null && UndoRedoManager.instance().isPaintingModeOn()) {
			mPainter.Paint(event, this);
			invalidate();
		}
		// Always consumes the event, so MOVE and UP of the same gesture keep arriving even when
		// painting is off.
		return true;
	}

	@Override
	public Bitmap getDrawingCache() {
		Bitmap result = super.getDrawingCache();
		// With no cache, the view is measured unconstrained, laid out at that natural size and
		// cached again.
		if (result == null) {

			this.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			this.layout(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());

			this.buildDrawingCache();
			result = super.getDrawingCache();
		}
		return result;
	}

	public void resizeToFit() {
		calculateMaxImageBounds();
		// Scale resets before the drawable and params checks, so an early return still leaves the
		// image at scale 1.
		mCurrentScale = 1.0f;
		setCurrentMatrix();
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		if ((getDrawable() == null) | (layoutParams == null)) {
			return;
		}
		final int bitmapWidth = getDrawable().getIntrinsicWidth();
		final int bitmapHeight = getDrawable().getIntrinsicHeight();

		float screenRatio = (float) maxImageWidth / (float) bitmapWidth;

		// Width-fit is kept when the scaled height fits, otherwise height-fit. In a 1080x1500 area
		// a 2000x1000 bitmap gets 0.54 and becomes 1080x540. A 1000x4000 one would need 4320 at
		// 1.08, so it gets 0.375 and becomes 375x1500.
		final float multiplier = (maxImageHeight >= bitmapHeight * screenRatio) ? screenRatio : ((float) maxImageHeight / (float) bitmapHeight);

		layoutParams.width = (int) (bitmapWidth * multiplier);
		layoutParams.height = (int) (bitmapHeight * multiplier);
		setLayoutParams(layoutParams);
		mCurrentScale = multiplier;
		setCurrentMatrix();
	}

	/**
	 * Finds bounds for the image on phone's screen
	 */
	public void calculateMaxImageBounds() {
		// Bar heights read as 0 until those views are laid out; the painters bar counts only in
		// portrait.
		View placeForControls = getRootView().findViewById(R.id.edit_image_controls);
		View placeForPainters = getRootView().findViewById(R.id.edit_image_painters);
		int maxWidth = Utils.getScreenWidth(getContext());
		int maxHeight = Utils.getScreenHeight(getContext());
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (placeForPainters != null) {
				maxHeight -= placeForPainters.getHeight();
			}
		}
		if (placeForControls != null) {
			maxHeight -= placeForControls.getHeight();
		}
		maxImageWidth = maxWidth;
		maxImageHeight = maxHeight - Utils.getStatusBarHeight(getContext());
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	public void zoomIn() {
		mCurrentScale += ZOOM_STEP;
		setCurrentMatrix();
	}

	public void zoomOut() {
		// Floored at one step: 0.15 becomes max(0.1, 0.05) = 0.1.
		mCurrentScale = Math.max(ZOOM_STEP, mCurrentScale - ZOOM_STEP);
		setCurrentMatrix();
	}

	private void setCurrentMatrix() {
		matrix.setScale(mCurrentScale, mCurrentScale);
		setImageMatrix(matrix);
	}

	public float getCurrentScale() {
		return mCurrentScale;
	}

}
