/*
 * Test status definition with an id, name, color and icon, plus four flags: filter, setter,
 * can-be-issue and intermediate. It is exchanged as JSON with short keys, and the flags are
 * encoded as 1 or 0. getColorInt parses a "#RRGGBB" color into an ARGB int, and getDarkerColorInt
 * scales its channels to 60 percent. Both return 0 when the color is missing or malformed. imageId
 * is not part of the JSON and is set only through setImageId. TestSchema builds its filtered and
 * settable status lists from the filter and setter flags.
 */
package com.sysabex.service.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TestStatus  implements IJsonSerializable {

    private static String ID = "id";
    private static String NAME = "n";
    private static String COLOR = "c";
    private static String FILTER = "f";
    private static String SETTER = "s";
    private static String ISSUE = "is";
    private static String ICON = "i";
    private static String INTERMIDIATE = "int";

    private int mId;
    private String mName;
    private String mColor;
    private String mIcon;
    private boolean mFilter;
    private boolean mSetter;
    private boolean mCanBeIssue;
    private boolean mIntermediate;
    /**
     * Not read from or written to JSON, so it is 0 until setImageId is called.
     */
    private long imageId;

    /**
     * Argument order is icon, then filter, setter, canBeIssue and intermediate; fromJson passes
     * its values in this order, so reordering the parameters silently swaps flags.
     */
    public TestStatus(int id, String name, String color, String icon, boolean filter, boolean setter, boolean canBeIssue, boolean intermediate){
        mId = id;
        mName = name;
        mColor = color;
        mFilter = filter;
        mCanBeIssue = canBeIssue;
        mSetter = setter;
        mIcon = icon;
        mIntermediate = intermediate;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String value) {
        mColor = value;
    }

    public int getColorInt() {
        int resultcolor = 0;
        if (!TextUtils.isEmpty(mColor) && mColor.charAt(0) == '#'){

            try {
                // Subtracting 0x01000000 from a six-digit value wraps it to FFRRGGBB, which means
                // full alpha. For example, "#336699" gives 3368601 - 16777216 = -13408615, which
                // is 0xFF336699.
                resultcolor = Integer.parseInt(mColor.substring(1), 16);
                resultcolor -= 0x01000000;

            } catch (NumberFormatException ex) {
                // A malformed hex string is logged, and the method falls back to 0.
                ex.printStackTrace();
            }
        }

        return resultcolor;
    }

    public int getDarkerColorInt() {
        int color = getColorInt();

        // A zero color, which getColorInt returns for a missing or unparsable color, is passed
        // through unchanged instead of being darkened.
        if (color == 0) {
            return color;
        }

        // Alpha is kept and each channel is scaled by 0.6 and truncated; for example, 0xFF336699
        // has channels 51, 102 and 153, which become 30, 61 and 91.
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a,
                Math.max((int)(r * 0.6f), 0),
                Math.max((int)(g * 0.6f), 0),
                Math.max((int)(b * 0.6f), 0));
    }

    public String getIcon() {
        return mIcon;
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public boolean isIntermediate() {
        return mIntermediate;
    }

    public boolean isCanBeIssue() {
        return mCanBeIssue;
    }

    public boolean isSetter() {
        return mSetter;
    }

    public boolean isFilter() {
        return mFilter;
    }

    /**
     * Has no null guard; TestSchema calls it for each element of the statuses array. Flags are
     * read through getBooleanFromInt to match the 1 or 0 values toJson writes.
     */
    public static TestStatus fromJson(JSONObject object) throws JSONException {
        int id = JSONSerializeHelper.getInt(object, ID);
        String name = JSONSerializeHelper.getString(object, NAME);
        String color = JSONSerializeHelper.getString(object, COLOR);
        String icon = JSONSerializeHelper.getString(object, ICON);
        boolean filter = JSONSerializeHelper.getBooleanFromInt(object, FILTER);
        boolean setter = JSONSerializeHelper.getBooleanFromInt(object, SETTER);
        boolean canBeIssue = JSONSerializeHelper.getBooleanFromInt(object, ISSUE);
        boolean intermediate = JSONSerializeHelper.getBooleanFromInt(object, INTERMIDIATE);
        return new TestStatus(id, name, color, icon, filter, setter, canBeIssue, intermediate);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes every key fromJson reads but not imageId, so a round trip through JSON resets
        // imageId to 0.
        JSONObject object = new JSONObject();
        object.put(ID, mId);
        object.put(NAME, mName);
        object.put(COLOR, mColor);
        object.put(FILTER, mFilter ? 1 : 0);
        object.put(SETTER, mSetter ? 1 : 0);
        object.put(ISSUE, mCanBeIssue ? 1 : 0);
        object.put(INTERMIDIATE, mIntermediate ? 1 : 0);
        object.put(ICON, mIcon);
        return object;
    }

    @Override
    public String toString() {
        return mName;
    }
}
