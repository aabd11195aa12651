/*
 * Text tool. The first press places a TextBarControl inside a holder laid over the visible image
 * and opens input. Further presses close input, and a release reopens it if the first press point
 * lies in the edit field. done reads the typed text and, if it is not empty, pushes a TextCommand
 * at the bar's centre with the bar's angle and size, then removes the overlay. onBackPressed and
 * destroy remove the overlay without recording text.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sysabex.service.R;
import com.sysabex.service.utils.Utils;
import com.sysabex.service.utils.undoredo.UndoRedoManager;
import com.sysabex.service.views.TextBarControl;

public class TextPainter extends ImageEditor.Painter {
    private String text;
    /**
     * Position of the press that created the bar, in view-local coordinates without the mScale
     * division.
     */
    private float initX, initY;
    private ImageView _imageView;
    private TextBarControl textBarControl;
    private FrameLayout _editViewHolder, _rootLayout;

    private int topBarHeight;
    private float xPosition, yPosition;

    @Override
    public void Paint(MotionEvent event, ImageView imageView) {
        super.Paint(event, imageView);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (_imageView == null) {
                    _imageView = imageView;
                }

                if (textBarControl == null) {
                    initX = _x = event.getX();
                    initY = _y = event.getY();

                    addTextBar();

                    // The limits come from the bounds that Painter.Paint computed just before.
                    textBarControl.setLimits(imageVisibliBounds);
                    textBarControl.openInput();
                }
                else {
                    textBarControl.closeInput();
                }

                break;
            case MotionEvent.ACTION_UP:
                if (textBarControl.isInsideEditText((int)initX, (int) initY)) {
                    textBarControl.openInput();
                }
        }

    }

    @Override
    public void draw(Canvas canvas) {
        // Draws the last committed text, since text keeps its value after done.
        if (text != null) {
            canvas.drawText(text, xPosition, yPosition, _paint);
        }
    }

    private void addTextBar() {
        _rootLayout = (FrameLayout)_imageView.getRootView().findViewById(R.id.edit_image_content);
        topBarHeight = _rootLayout.findViewById(R.id.edit_image_controls).getHeight();

        final int width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The holder covers the image's visible height and starts at the image's top, converted
        // from screen to layout coordinates by taking off the status bar height. Without bounds it
        // fills the root layout.
        int height = (imageVisibliBounds != null ? imageVisibliBounds.height() : ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(width, height);

        params.topMargin = imageVisibliBounds != null ? (imageVisibliBounds.top - Utils.getStatusBarHeight(_rootLayout.getContext())) : 0;
        params.gravity = Gravity.TOP;

        _editViewHolder = new FrameLayout(_imageView.getContext());
        _editViewHolder.setLayoutParams(params);
        _rootLayout.addView(_editViewHolder);

        // The bar gets the current paint colour so its preview matches the text that will be
        // recorded.
        textBarControl = new TextBarControl(_imageView.getContext(), _paint.getColor(), _rootLayout);

        _editViewHolder.addView(textBarControl);
        // The bar is placed at the press point inside the holder.
        textBarControl.setMargins((int)initX, (int) initY);
    }

    /**
     * Nulling textBarControl makes the next press create a fresh bar; the holder and root
     * references are kept.
     */
    private void removeEditView() {
        if (_rootLayout == null || textBarControl == null) {
            return;
        }

        _rootLayout.removeView(_editViewHolder);
        textBarControl.closeInput();
        textBarControl = null;
    }

    @Override
    public void done() {
        if (textBarControl != null) {
            text = textBarControl.getText();

            textBarControl.closeInput();

            if (!TextUtils.isEmpty(text)) {
                // TextCommand centres the text on this point. topBarHeight converts the bar centre
                // from content-layout coordinates to image coordinates.
                xPosition = textBarControl.getCenterX();
                yPosition = (textBarControl.getCenterY() - topBarHeight);

                UndoRedoManager.instance().pushCommand(new TextCommand(_paint, text, xPosition, yPosition, textBarControl.getTextDegree(), textBarControl.getTextSize()));

                _imageView.invalidate();

                if(_imageView != null) {
                    _imageView.invalidate();
                }
            }

            removeEditView();
        }
    }

    /**
     * Also recolours the open bar so its preview follows colour changes.
     */
    @Override
    public void setColor(int color) {
        super.setColor(color);

        if (textBarControl != null) {
            textBarControl.setColor(color);
        }
    }

    @Override
    public void destroy() {
        if (textBarControl != null) {
            textBarControl.closeInput();
        }

        removeEditView();
    }

    /**
     * Drops the bar and any typed text without pushing a command.
     */
    @Override
    public void onBackPressed() {
        removeEditView();
    }

}
