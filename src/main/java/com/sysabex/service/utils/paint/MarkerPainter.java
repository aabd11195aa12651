/*
 * Highlighter tool that draws freehand paths like LinearPainter but with a wide, translucent
 * stroke.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Canvas;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sysabex.service.utils.undoredo.UndoRedoManager;

public class MarkerPainter extends ImageEditor.Painter {
    private int[] markerWidth;

	public MarkerPainter() {
		super();

        // mScale is still 1 here, so the stroke starts 30 wide. The alpha of 0x60 survives colour
        // changes because setColor keeps alpha.
        _paint.setStrokeWidth(30f * mScale);
        _paint.setAlpha(0x60);

        markerWidth = new int[] {10, 20, 30, 40, 50};
	}

    /**
     * index picks 10 to 50 in steps of 10; values outside 0 to 4 throw
     * ArrayIndexOutOfBoundsException.
     */
    public void setMarkerWidth(int index) {
        _paint.setStrokeWidth(markerWidth[index]);
    }

	@Override
	public void Paint(MotionEvent event, ImageView view) {
		super.Paint(event, view);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				_path = new Path();
				_path.moveTo(_x, _y);
				UndoRedoManager.instance().pushCommand(new PathCommand(_path, _paint));
				break;
			case MotionEvent.ACTION_MOVE:
				_path.lineTo(_x, _y);
				break;
		}
	}

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(_path, _paint);
    }

    @Override
	public void done() {

	}
}
