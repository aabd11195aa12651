/*
 * Lets the user drag out an arrow. A press records the start point and pushes an ArrowCommand that
 * shares the same Rect. Each move inside the visible image updates the Rect's end and redraws the
 * view.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sysabex.service.utils.undoredo.UndoRedoManager;

public class ArrowPainter extends ImageEditor.Painter {

    private Rect rect;

    @Override
    public void Paint(MotionEvent event, ImageView view) {
        super.Paint(event, view);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
                rect = new Rect();
                rect.left = Math.round(_x);
                rect.top = Math.round(_y);
				UndoRedoManager.instance().pushCommand(new ArrowCommand(rect, _paint));
				break;
            case MotionEvent.ACTION_MOVE:
                if (imageVisibliBounds.contains((int)globalX, (int)globalY)) {
                    rect.right = Math.round(_x);
                    rect.bottom = Math.round(_y);
					view.invalidate();
                }
                break;
		}
    }

    /**
     * Left empty because the pushed ArrowCommand does the drawing.
     */
    @Override
    public void draw(Canvas canvas) {

    }

	@Override
	public void done() {

	}
}
