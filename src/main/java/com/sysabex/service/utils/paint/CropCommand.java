/*
 * Undoable crop that swaps the image between its before and after bitmaps and swaps the command
 * history along with it. The constructor takes the undo commands recorded so far. undoCrop
 * restores them together with the old bitmap and keeps the redo list, and redoCrop does the
 * reverse, so annotations stay paired with the bitmap they were drawn on.
 */
package com.sysabex.service.utils.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.sysabex.service.utils.ICommand;
import com.sysabex.service.utils.undoredo.UndoRedoManager;
import com.sysabex.service.views.ResizableImageView;

import java.util.LinkedList;

public class CropCommand implements ICommand {
    private Bitmap beforeCrop;
    private Bitmap afterCrop;
    private LinkedList<ICommand> beforeCropCommands;
    private LinkedList<ICommand> afterCropCommands;
    private ResizableImageView imageView;

    public CropCommand(ResizableImageView imageView, Bitmap beforeCrop, Bitmap afterCrop) {
        this.imageView = imageView;
        this.beforeCrop = beforeCrop;
        this.afterCrop = afterCrop;

        // This runs before CropPainter pushes this command, so the list taken here does not
        // contain the crop itself.
        beforeCropCommands = UndoRedoManager.instance().removeUndoCommands();
    }

    public void undoCrop() {
        if (imageView == null) {
            return;
        }

        imageView.setImageBitmap(beforeCrop);
        imageView.resizeToFit();

        afterCropCommands = UndoRedoManager.instance().removeRedoCommands();
        UndoRedoManager.instance().setUndoCommands(beforeCropCommands);
    }

    public void redoCrop() {
        if (imageView == null) {
            return;
        }

        imageView.setImageBitmap(afterCrop);
        imageView.resizeToFit();

        beforeCropCommands = UndoRedoManager.instance().removeUndoCommands();
        UndoRedoManager.instance().setRedoCommands(afterCropCommands);
    }

    /**
     * Draws nothing; the image change happens through undoCrop and redoCrop.
     */
    @Override
    public void execute(Canvas canvas) {

    }
}
