/*
 * Freehand pen. A press starts a new Path and pushes a PathCommand holding that same Path, and
 * each move adds a line segment to it, so the recorded stroke grows as the finger moves.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Canvas;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sysabex.service.utils.undoredo.UndoRedoManager;

public class LinearPainter extends ImageEditor.Painter {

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

    }

	@Override
	public void done() {

	}
}
