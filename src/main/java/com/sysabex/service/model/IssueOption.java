/*
 * Selectable issue option with an integer id, a title and an icon string. It is shown through
 * UtSpinner as a drawable spinner item and converts to and from JSON with short keys. fromJson
 * reads the keys id, n and i and returns null on a null object or any parsing failure. toJson
 * writes the same three keys, so the two methods round-trip.
 */
package com.sysabex.service.model;

import android.text.TextUtils;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.views.UtSpinner;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueOption implements Serializable, UtSpinner.DrawableSpinnerItem, IJsonSerializable {

	/**
	 * JSON key for the title; it is private, unlike ICON and ID.
	 */
	private static final String NAME = "n";
	public static final String ICON = "i";
	public static final String ID = "id";

	private int mId;
	private String mTitle;
	private String mIcon;

	public IssueOption(int id, String title, String icon){
		mId = id;
		mTitle = title;
		mIcon = icon;
	}

	public int getId(){
		return mId;
	}

	public void setId(int value){
		mId = value;
	}

	public String getTitle(){
		return mTitle;
	}
	
	public void setTitle(String value){
		mTitle = value;
	}
	
	@Override
	public String getIcon(){
		return mIcon;
	}
	
	public void setIcon(String value){
		mIcon = value;
	}
	
	@Override
	public String toString(){
		// With a null or empty title this returns the class description, e.g. "class
		// com.sysabex.service.model.IssueOption".
		String result = getClass().toString();
		if (!TextUtils.isEmpty(mTitle)){
			result = mTitle;
		}
		return result;
	}

	public static IssueOption fromJson(JSONObject jsonObject) {
		if(jsonObject == null) return null;

		// Any exception from the helper lookups is swallowed and reported as a null result, so
		// callers must check for null instead of catching.
		try {
			int id = JSONSerializeHelper.getInt(jsonObject, ID);
			String name = JSONSerializeHelper.getString(jsonObject, NAME);
			String icon = JSONSerializeHelper.getString(jsonObject, ICON);
			return new IssueOption(id, name, icon);

		} catch (Exception ex) {
			return null;
		}
	}

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
		// Uses the same keys fromJson reads, so the output parses back into the same id, title and
		// icon.
		obj.put(ID, mId);
		obj.put(NAME, mTitle);
		obj.put(ICON, mIcon);
        return obj;
    }
}
