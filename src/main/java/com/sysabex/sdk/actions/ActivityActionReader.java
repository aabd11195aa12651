/*
 * Reports an action on the activity under the name passed in, with no fields beyond the common
 * ones and the orientation given at construction.
 */
package com.sysabex.sdk.actions;

/**
 * An action on the activity itself: "activate" when it is shown or turned, or a hardware key
 * ("menu", "back", "volume_down", "volume_up").
 */
public class ActivityActionReader extends ActionReader {

    public ActivityActionReader(String orientation) {
        super(orientation);
    }

    public void performAction(String action) {
        track(action);
    }
}
