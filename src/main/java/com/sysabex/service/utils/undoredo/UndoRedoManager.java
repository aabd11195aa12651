/*
 * Keeps one process-wide undo and redo history of ICommand objects, split into a main history and
 * a separate tool session used while painting mode is on. New commands enter the tool session
 * through pushCommand and reach the main history only when doneToolPainting commits them in order.
 * The static painting flag picks which pair of lists undo, redo, canUndo and canRedo work on. Undo
 * and redo move a command between the matching pair of lists; the only call made on the command
 * itself is undoCrop or redoCrop for a CropCommand from the main history. pushCommand, undo, redo,
 * clear, setIsPaintingModeOn and a non-empty doneToolPainting end by telling each listener whether
 * undo and redo are possible.
 */
package com.sysabex.service.utils.undoredo;

import com.sysabex.service.utils.ICommand;
import com.sysabex.service.utils.paint.CropCommand;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UndoRedoManager {
    /**
     * The single shared instance, created lazily on the first call to instance().
     */
    private static UndoRedoManager _instance;
    private ArrayList<OnUndoRedoListener> _listeners = new ArrayList<OnUndoRedoListener>();

    /**
     * Each of these lists is used as a stack, with the most recent command at the end; undo and
     * redo pair removeLast with add.
     */
    private LinkedList<ICommand> _undoCollection;
    private LinkedList<ICommand> _redoCollection;
    private LinkedList<ICommand> _toolUndoCollection;
    private LinkedList<ICommand> _toolRedoCollection;
    
    /**
     * Static, so the mode is shared by every caller of instance() and decides which pair of lists
     * undo, redo, canUndo and canRedo use.
     */
    private static boolean isPaintingModeOn;

    private UndoRedoManager() {
        _undoCollection = new LinkedList<ICommand>();
        _redoCollection = new LinkedList<ICommand>();
        _toolUndoCollection = new LinkedList<ICommand>();
        _toolRedoCollection = new LinkedList<ICommand>();
    }

    public void addListener(OnUndoRedoListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(OnUndoRedoListener listener) {
        _listeners.remove(listener);
    }

    /**
     * New commands only enter the tool session; they reach the main history only through
     * doneToolPainting. A new command drops what the tool session could redo.
     */
    public void pushCommand(ICommand command) {
        _toolUndoCollection.add(command);
        _toolRedoCollection.clear();
        raiseOnStateChanged();
    }

    /**
     * Returns the live main undo list, not a copy; the lock covers only reading the reference, and
     * changes made through the returned list reach no listener.
     */
    public List<ICommand> getUndoCommands() {
        synchronized (_undoCollection) {
            return _undoCollection;
        }
    }

    /**
     * Also the live list, so appending to it skips the redo clearing and the notification that
     * pushCommand performs.
     */
    public LinkedList<ICommand> getToolUndoCommands() {
        synchronized (_toolUndoCollection) {
            return _toolUndoCollection;
        }
    }

    public void undo() {
        ICommand cmd = null;
        
        // In painting mode only the tool session is touched, even when it is empty and the main
        // history is not; nothing moves then, yet listeners are still notified.
        if (isPaintingModeOn && !_toolUndoCollection.isEmpty()) {
            cmd = _toolUndoCollection.removeLast();
            _toolRedoCollection.add(cmd);
        }
        else if(!isPaintingModeOn && !_undoCollection.isEmpty()) {
            cmd = _undoCollection.removeLast();
            // A crop taken from the main history is reversed directly through undoCrop before it
            // becomes redoable.
            if(cmd instanceof CropCommand) {
                ((CropCommand)cmd).undoCrop();
            }
            _redoCollection.add(cmd);
        }

        raiseOnStateChanged();
    }

    public void redo() {
        ICommand cmd = null;
        
        // Mirrors undo: the most recently undone command of the active pair goes back on top of
        // its undo list.
        if (isPaintingModeOn & !_toolRedoCollection.isEmpty()) {
            cmd = _toolRedoCollection.removeLast();

            _toolUndoCollection.add(cmd);
        }
        else if(!isPaintingModeOn & !_redoCollection.isEmpty()) {
            cmd = _redoCollection.removeLast();
            if(cmd instanceof CropCommand) {
                ((CropCommand) cmd).redoCrop();
            }
            _undoCollection.add(cmd);
        }

        raiseOnStateChanged();
    }

    /**
     * Replaces the main history with a copy of the given commands in their order, without
     * notifying listeners.
     */
    public void setUndoCommands(LinkedList<ICommand> commands) {
        _undoCollection.clear();
        _undoCollection.addAll(commands);
    }

    public void setRedoCommands(LinkedList<ICommand> commands) {
        _redoCollection.clear();
        _redoCollection.addAll(commands);
    }

    /**
     * Hands back a copy of the main undo history and empties it, again without notifying
     * listeners; setUndoCommands can put such a list back.
     */
    public LinkedList<ICommand> removeUndoCommands() {
        LinkedList<ICommand> commands = new LinkedList<ICommand>(_undoCollection);
        _undoCollection.clear();
        return commands;
    }

    public LinkedList<ICommand> removeRedoCommands() {
        LinkedList<ICommand> commands = new LinkedList<ICommand>(_redoCollection);
        _redoCollection.clear();
        return commands;
    }

    public boolean canUndo() {
        boolean can;
        
        if (isPaintingModeOn) {
            can = !_toolUndoCollection.isEmpty();
        }
        else {
            can = !_undoCollection.isEmpty();
        }
            
        return can;
    }

    public boolean canRedo() {
        boolean can;
     
        if (isPaintingModeOn) {
            can = !_toolRedoCollection.isEmpty();
        }
        else {
            can = !_redoCollection.isEmpty();
        }
            
        return can;
    }

    /**
     * Commits the tool session by appending its undo commands, in order, to the main history and
     * dropping both redo lists. Does nothing and notifies nobody when the session is empty.
     */
    public void doneToolPainting() {
        // Example: tool undo [a, b] and main undo [x] become main undo [x, a, b], so the next
        // main-history undo removes b first.
        if (!_toolUndoCollection.isEmpty()) {
            _undoCollection.addAll(_toolUndoCollection);

            _toolUndoCollection.clear();
            _toolRedoCollection.clear();
            _redoCollection.clear();

            raiseOnStateChanged();
        }
    }

    /**
     * Discards the tool session without committing it and without notifying listeners; clear()
     * calls this first and notifies afterwards.
     */
    public void clearToolPainting() {
        _toolUndoCollection.clear();
        _toolRedoCollection.clear();
    }

    public void clear() {
        clearToolPainting();

        _undoCollection.clear();
        _redoCollection.clear();

        raiseOnStateChanged();
    }

    public boolean hasHistory() {
        // True when either undo list holds a command, whatever the mode; redo lists are not
        // counted.
        boolean hasHistory = !_undoCollection.isEmpty() | !_toolUndoCollection.isEmpty();
        return hasHistory;
    }
    
    public void setIsPaintingModeOn(boolean isModeOn) {
        isPaintingModeOn = isModeOn;
        raiseOnStateChanged();
    }
    
    public boolean isPaintingModeOn() {
        return isPaintingModeOn;
    }
    
    /**
     * Sends each listener the state of the active mode's lists, e.g. canUndo true and canRedo
     * false after a single pushCommand in painting mode.
     */
    private void raiseOnStateChanged() {
        if (_listeners == null) {
            return;
        }
        
        for (int i = 0; i < _listeners.size(); i++) {
            _listeners.get(i).onStateChanged(canUndo(), canRedo());
        }
    }

    public static UndoRedoManager instance() {
        if (_instance == null) {
            _instance = new UndoRedoManager();
        }

        return _instance;
    }

    public interface OnUndoRedoListener {
        public void onStateChanged(boolean canUndo, boolean canRedo);
    }
}
