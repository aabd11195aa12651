/*
 * Declares the two operations a reversible action provides: undo and redo.
 */
package com.sysabex.service.utils.undoredo;

public interface IUndoRedoCommand {
    public void undo();
    public void redo();
}
