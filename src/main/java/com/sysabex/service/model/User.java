/*
 * Holds a user's full name, icon URL and role name as three strings and converts them to and from
 * a JSON object. fromJson reads the same one-letter keys that toJson writes, and clone builds a
 * new User from the same three values.
 */
package com.sysabex.service.model;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable, Cloneable, IJsonSerializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Short JSON keys shared by toJson and fromJson; renaming one means JSON written under the old
	 * key is no longer read back.
	 */
	public static final String FULL_NAME = "n";
	public static final String ROLE = "r";
	public static final String ICON = "i";

	private String mFullName;
    private String mIconURL;
	private String mRole;

    public User(String fullName, String icon, String roleName) {
		mFullName = fullName;
        mIconURL = icon;
        mRole = roleName;
    }

    @Override
    public User clone () {
        return new User(mFullName, mIconURL, mRole);
    }

	public String getRoleName() {
		return mRole;
	}

	public String getFullName(){
		return mFullName;
	}

    public String getImageURL() {
        return mIconURL;
    }

	public static User fromJson(JSONObject object) throws JSONException {
		// A null object gives a null User, so callers can pass an absent sub-object straight
		// through, as Storage.fromJson does.
		if(object == null) return null;

		String fullName = JSONSerializeHelper.getString(object, FULL_NAME);
        String icon = JSONSerializeHelper.getString(object, ICON);
        String roleName = JSONSerializeHelper.getString(object, ROLE);
		return new User(fullName, icon, roleName);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		// JSONObject.put removes the key for a null value, so a null field is simply left out of
		// the output.
		obj.put(FULL_NAME, mFullName);
        obj.put(ICON, mIconURL);
		obj.put(ROLE, mRole);
		return obj;
	}


}
