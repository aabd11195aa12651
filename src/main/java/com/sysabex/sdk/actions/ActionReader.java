/*
 * A subclass fixes its own fields. track puts the action, the activity's class name and the
 * orientation into one JSON object, lets addFields add to it, and passes its text to the
 * ActivityTracker singleton. setParent should come before track, or the activity is recorded as an
 * empty string.
 */
package com.sysabex.sdk.actions;

import android.app.Activity;

import com.sysabex.sdk.utility.ActivityTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the record of one user action (a JSON text: action, activity, orientation and the
 * reader's own fields) and hands it to the ActivityTracker.
 */
public abstract class ActionReader {

    private String mOrientation;
    private Activity mParent;

    protected ActionReader(String orientation) {
        mOrientation = orientation;
    }

    public void setParent(Activity parent) {
        mParent = parent;
    }

    protected void setOrientation(String orientation) {
        mOrientation = orientation;
    }

    protected void track(String action) {
        try {
            JSONObject record = new JSONObject();
            record.put("action", action);
            record.put("activity", mParent == null ? "" : mParent.getClass().getName());
            record.put("orientation", mOrientation);
            addFields(record);
            ActivityTracker.getInstance().trackAction(record.toString());
        } catch (JSONException e) {
            // On a JSON error the whole action is dropped: the tracker gets nothing and no action
            // id is used.
            e.printStackTrace();
        }
    }

    /**
     * The fields of this kind of action.
     */
    protected void addFields(JSONObject record) throws JSONException {
    }
}
