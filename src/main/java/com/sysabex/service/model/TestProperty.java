/*
 * Named test property with an integer id and a color string, serialized to JSON under id, n and c.
 * getColorInt turns a "#RRGGBB" string into an opaque ARGB int. It returns 0 for an empty color, a
 * color without a leading hash, or a color that does not parse. toString returns the name, so a
 * list of properties displays their names.
 */
package com.sysabex.service.model;

import android.text.TextUtils;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TestProperty  implements IJsonSerializable {

    private static String ID = "id";
    private static String NAME = "n";
    private static String COLOR = "c";

    private int mId;
    private String mName;
    private String mColor;

    public TestProperty(int id, String name, String color){
        mId = id;
        mName = name;
        mColor = color;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getColor() {
        return mColor;
    }

    /**
     * Parsing goes through a long because values such as 0xFF336699 exceed Integer.MAX_VALUE. For
     * example, "#336699" becomes "FF336699", which casts to the int -13408615. For an eight-digit
     * "#AARRGGBB" the extra FF lands above bit 31, and the cast drops it, leaving AARRGGBB.
     */
    public int getColorInt(){
        int resultcolor = 0;
        if (!TextUtils.isEmpty(mColor) && mColor.charAt(0) == '#'){
            try {
                // "#RRGGBB" becomes an opaque ARGB value
                resultcolor = (int) Long.parseLong("FF" + mColor.substring(1), 16);

            } catch (NumberFormatException ex) {
                // A malformed hex string is logged, and the method falls back to 0.
                ex.printStackTrace();
            }
        }

        return resultcolor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    /**
     * Has no null guard; TestSchema calls it for each element of the properties array.
     */
    public static TestProperty fromJson(JSONObject object) throws JSONException {
        int id = JSONSerializeHelper.getInt(object, ID);
        String name = JSONSerializeHelper.getString(object, NAME);
        String color = JSONSerializeHelper.getString(object, COLOR);
        return new TestProperty(id, name, color);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(ID, mId);
        object.put(NAME, mName);
        object.put(COLOR, mColor);
        return object;
    }

    @Override
    public String toString() {
        return mName;
    }
}
