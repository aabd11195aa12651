/*
 * Describes a touched view for the tracker. setParent also takes the orientation from the activity
 * through DeviceState, and the caller sets the item number before performing the action.
 */
package com.sysabex.sdk.actions;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sysabex.common.utils.DeviceState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A touch on a view: its class, its number among the window's touchable views of that class, and
 * its resource id name, or else its text (not for an edit field: that is what the user typed).
 */
public class ViewActionReader extends ActionReader {

    private final View mView;
    /**
     * Stays 0 until setItemNumber is called.
     */
    private int mItemNumber;

    ViewActionReader(View view) {
        // No orientation is known yet; setParent fills it in. JSONObject drops a key put with
        // null, so a record made before setParent has no orientation key.
        super(null);
        mView = view;
    }

    @Override
    public void setParent(Activity parent) {
        super.setParent(parent);
        setOrientation(DeviceState.getOrientation(parent));
    }

    public void setItemNumber(int itemNumber) {
        mItemNumber = itemNumber;
    }

    public void performAction(String action) {
        track(action);
    }

    @Override
    protected void addFields(JSONObject record) throws JSONException {
        record.put("view", mView.getClass().getName());
        record.put("item", mItemNumber);

        // An id name wins over text: a button with id name ok_button and label OK is recorded as
        // id ok_button only. Text is written only when there is no usable id and the view is a
        // non-empty TextView that is not an EditText.
        String id = getIdName();
        if (id != null) {
            record.put("id", id);
        } else if (mView instanceof TextView && !(mView instanceof EditText) && !TextUtils.isEmpty(((TextView) mView).getText())) {
            record.put("text", ((TextView) mView).getText().toString());
        }
    }

    private String getIdName() {
        if (mView.getId() == View.NO_ID) {
            return null;
        }
        try {
            return mView.getResources().getResourceEntryName(mView.getId());
        } catch (Resources.NotFoundException e) {
            // ids made in code have no name
            return null;
        }
    }
}
