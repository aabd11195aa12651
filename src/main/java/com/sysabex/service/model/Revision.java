/*
 * Build revision described by a title, build number and image URL, and optionally by project and
 * organization names, convertible to and from JSON. fromJson reads all five keys and always uses
 * the five-argument constructor. The three-argument constructor leaves both names null. toJson
 * writes the same five keys, so the two methods round-trip.
 */
package com.sysabex.service.model;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Revision implements Serializable, IJsonSerializable {

    /**
     * Build, icon and title use single-letter keys, while project and organization are spelled
     * out; both forms must match the JSON that fromJson reads.
     */
    public static final String BUILD_NUMBER = "b";
    public static final String ICON = "i";
    public static final String TITLE = "t";
    public static final String PROJECT = "project";
    public static final String ORGANIZATION = "organization";
	
	private String mImageUrl;
	private String mTitle;
	private String mBuild;
    private String mProjectName;
    private String mOrganizationName;
	
	/**
	 * Leaves the project and organization names null.
	 */
	public Revision(String title, String build,  String iconUrl) {
        mTitle = title;
        mImageUrl = iconUrl;
		mBuild = build;
	}

	public Revision(String title, String build,  String iconUrl, String projectName, String organizationName) {
        this(title, build, iconUrl);
        mProjectName = projectName;
        mOrganizationName = organizationName;
    }

	public String getImageURL() {
		return mImageUrl;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getBuild() {
		return mBuild;
	}

    public String getProjectName() {
        return mProjectName;
    }

    public String getOrganizationName() {
        return mOrganizationName;
    }

    public static Revision fromJson(JSONObject object) throws JSONException {
        if (object == null) return null;

        String title = JSONSerializeHelper.getString(object, TITLE);
        String build = JSONSerializeHelper.getString(object, BUILD_NUMBER);
        String icon = JSONSerializeHelper.getString(object, ICON);
        String projectName = JSONSerializeHelper.getString(object, PROJECT);
        String organizationName = JSONSerializeHelper.getString(object, ORGANIZATION);

        return new Revision(title, build, icon, projectName, organizationName);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Null fields are left out of the object, because org.json's JSONObject.put removes a key
        // whose value is null.
        JSONObject obj = new JSONObject();
        obj.put(TITLE, mTitle);
        obj.put(BUILD_NUMBER, mBuild);
        obj.put(ICON, mImageUrl);
        obj.put(PROJECT, mProjectName);
        obj.put(ORGANIZATION, mOrganizationName);
        return obj;
    }
}
