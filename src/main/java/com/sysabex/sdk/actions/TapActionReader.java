/*
 * Records a tap under the action name passed in, adding only the point's x and y to the common
 * fields.
 */
package com.sysabex.sdk.actions;

import android.graphics.Point;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tap ("tap") or long tap ("long_tap") at a point of the window that no touchable view covers.
 */
public class TapActionReader extends ActionReader {

    private final Point mPoint;

    public TapActionReader(String orientation, Point point) {
        super(orientation);
        mPoint = point;
    }

    public void performAction(String action) {
        track(action);
    }

    @Override
    protected void addFields(JSONObject record) throws JSONException {
        // The point is stored as given, so its creator decides which coordinate space it is in.
        record.put("x", mPoint.x);
        record.put("y", mPoint.y);
    }
}
