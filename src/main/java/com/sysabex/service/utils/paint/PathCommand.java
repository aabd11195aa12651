/*
 * Records one freehand stroke. The Path is shared with the painter that keeps extending it, while
 * the Paint is copied so later colour or width changes do not alter this stroke.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.sysabex.service.utils.ICommand;

public class PathCommand implements ICommand {
    private Path _path;
    private Paint _paint;

    public PathCommand(Path path, Paint paint) {
        _path = path;
        _paint = new Paint(paint);
    }

    public void execute(Canvas canvas) {

        if (_path == null) {
            return;
        }

        canvas.drawPath(_path, _paint);
    }
}
