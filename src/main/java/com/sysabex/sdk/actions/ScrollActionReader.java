/*
 * Records a scroll as the action "scroll", with the start point and the two distances the caller
 * measured.
 */
package com.sysabex.sdk.actions;

import android.graphics.Point;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scroll: the point where the gesture started and the distances of its first step.
 */
public class ScrollActionReader extends ActionReader {

    private final Point mStart;
    private final float mDistanceX;
    private final float mDistanceY;

    public ScrollActionReader(Point start, String orientation, float distanceX, float distanceY) {
        super(orientation);
        mStart = start;
        mDistanceX = distanceX;
        mDistanceY = distanceY;
    }

    public void performAction() {
        track("scroll");
    }

    @Override
    protected void addFields(JSONObject record) throws JSONException {
        // Start coordinates are whole pixels from the Point, while the distances stay floats as
        // given. A record may read x 120, y 300, dx 0.0, dy 42.5.
        record.put("x", mStart.x);
        record.put("y", mStart.y);
        record.put("dx", mDistanceX);
        record.put("dy", mDistanceY);
    }
}
