/*
 * Draws a straight arrow from the rect's left/top corner to its right/bottom corner, with two
 * 25-pixel head strokes at the end point. The Rect is kept by reference, so a painter that keeps
 * editing it changes what the next execute draws. The Paint is copied, so later colour changes on
 * the painter leave this arrow as it was.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.sysabex.service.utils.ICommand;

public class ArrowCommand implements ICommand {
    private Rect mRect;
    private Paint mPaint;

    public ArrowCommand(Rect rect, Paint paint) {
        mRect = rect;
        mPaint = new Paint(paint);
    }

    public void execute(Canvas canvas) {

        if (mRect == null) {
            return;
        }

        // Both end coordinates still zero means only the start point has been set, so there is no
        // shaft to draw yet.
        if(mRect.bottom == 0 && mRect.right == 0) {
            return;
        }

        Path path = new Path();
        //line
        path.moveTo(mRect.left, mRect.top);
        path.lineTo(mRect.right, mRect.bottom);


        //arrow
        double sideLength = 25;
        double deltaX = mRect.left - mRect.right;
        double deltaY = mRect.top - mRect.bottom;

        // This is the angle of the vector from the end back to the start, with x and y swapped so
        // findArrowPos can use sin for x and cos for y. For a start of (0,0) and an end of (100,0)
        // it is -90, and the heads land at about (78,-12) and (78,12).
        double degrees = Math.toDegrees(Math.atan2(deltaX, deltaY));

        Point arrowPoint0 = findArrowPos(new Point(mRect.right, mRect.bottom), sideLength, degrees - 30);
        Point arrowPoint1 = findArrowPos(new Point(mRect.right, mRect.bottom), sideLength, degrees + 30);

        path.lineTo(arrowPoint0.x, arrowPoint0.y);
        path.moveTo(mRect.right, mRect.bottom);
        path.lineTo(arrowPoint1.x, arrowPoint1.y);

        canvas.drawPath(path, mPaint);
    }

    private Point findArrowPos(Point origin, double radius, double degrees) {
        Point result = new Point();

        double radians = Math.toRadians(degrees);

        result.x = (int)(origin.x + radius * Math.sin(radians));
        result.y = (int)(origin.y + radius * Math.cos(radians));

        return result;
    }
}
