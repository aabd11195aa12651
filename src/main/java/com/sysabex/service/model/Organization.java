/*
 * Organization with a title and an icon URL, read from the JSON keys t and i. A Drawable can be
 * attached afterwards for display. After Java deserialization only the title and icon remain, and
 * the image is null.
 */
package com.sysabex.service.model;

import android.graphics.drawable.Drawable;

import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class Organization implements Serializable {

    public static final String TITLE = "t";
    public static final String ICON = "i";
	
	private String title;
	private String icon;

    /**
     * Not read from JSON, nor serialized. It is set later through setImg.
     */
    private transient Drawable img;
	
	public Organization(String title, String icon) {
		this.title = title;
		this.icon = icon;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getImageURL() {
		return icon;
	}

    public void setImg(Drawable img) {
        this.img = img;
    }

    public Drawable getImg(){
        return img;
    }

    /**
     * Returns null for a null object; any exception from the helper propagates to the caller.
     */
    public static Organization fromJson(JSONObject object) throws Exception {
        if(object == null) return null;
        String title = JSONSerializeHelper.getString(object, TITLE);
        String icon = JSONSerializeHelper.getString(object, ICON);
        return new Organization(title, icon);
    }
}
