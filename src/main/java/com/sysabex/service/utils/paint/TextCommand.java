/*
 * Draws a text label centred on a point and rotated about it, using its own copy of the paint.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.sysabex.service.utils.ICommand;

public class TextCommand implements ICommand {
    private Paint _paint;
    private String _text;
    private float _x;
    private float _y;
    private int _degree;
    private float _textSize;

    public TextCommand(Paint paint, String text, float x, float y, int degree, float textSize) {
        _paint = new Paint(paint);
        _text = text;
        _x = x;
        _y = y;
        _degree = degree;
        _textSize = textSize;
    }

    public void execute(Canvas canvas) {
        if (canvas == null || _text == null) {
            return;
        }

        // save and restore keep the rotation from affecting later drawing on the same canvas;
        // below Honeycomb the rotation is skipped.
        canvas.save();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            canvas.rotate(_degree, _x, _y);
        }

        _paint.setTextSize(_textSize);

        Rect rect = new Rect();

        _paint.getTextBounds(_text, 0, _text.length(), rect);

        _paint.setStyle(Paint.Style.FILL);

        // Half the text bounds are subtracted in x and added in y so the text is centred on the
        // point: a 120 by 40 bound at (300, 500) draws from (240, 520).
        canvas.drawText(_text, _x - rect.width()/2, _y + rect.height()/2, _paint);

        canvas.restore();
    }
}
