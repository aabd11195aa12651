/*
 * Serializable project with a title and an icon URL, built by fromJson from the keys t and i, the
 * same keys Organization reads. serialVersionUID is fixed at 1, so serialized copies stay readable
 * as long as the fields stay compatible.
 */
package com.sysabex.service.model;

import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class Project implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String title;
	private String iconUrl;
	
	public Project(String title, String iconUrl) {
		this.title = title;
		this.iconUrl = iconUrl;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}

    public static Project fromJson(JSONObject object) throws Exception {
        // A null object yields null rather than an exception.
        if(object == null) return null;
        String title = JSONSerializeHelper.getString(object, "t");
        String icon = JSONSerializeHelper.getString(object, "i");
        return new Project(title, icon);
    }
}
