/*
 * Static helpers around org.json for reading optional values and for writing nested
 * IJsonSerializable objects.
 */
package com.sysabex.common.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Reads that tolerate absent keys and JSON null: strings, objects and arrays give null, numbers
 * give -1 (the "not set" of the models), flags give false.
 */
public final class JSONSerializeHelper {

    private JSONSerializeHelper() {
    }

    public static String getString(JSONObject object, String key) {
        // optString would turn a JSON null into the string "null"
        return object.isNull(key) ? null : object.optString(key);
    }

    public static int getInt(JSONObject object, String key) {
        // Example: a missing key or a value such as "abc" gives -1, while the number 7 or the
        // string "7" gives 7.
        return object.optInt(key, -1);
    }

    public static long getLong(JSONObject object, String key) {
        // Uses the same -1 convention as getInt, for long values.
        return object.optLong(key, -1);
    }

    /**
     * Flags travel as 1 or 0.
     */
    public static boolean getBooleanFromInt(JSONObject object, String key) {
        // Example: 1 or 2 gives true, while 0 or a missing key gives false.
        return object.optInt(key, 0) != 0;
    }

    public static JSONObject getJSONObject(JSONObject object, String key) {
        // Null when the key is absent or its value is not an object.
        return object.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject object, String key) {
        return object.optJSONArray(key);
    }

    /**
     * A null value leaves the key out.
     */
    public static void putValue(JSONObject object, String key, IJsonSerializable value) throws JSONException {
        if (value != null) {
            object.put(key, value.toJson());
        }
    }

    /**
     * Writes an array of the items' JSON; a null list leaves the key out.
     */
    public static void putValue(JSONObject object, String key, List<IJsonSerializable> values) throws JSONException {
        // An empty list still writes an empty array, unlike a null list.
        if (values == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (IJsonSerializable value : values) {
            // Elements must be non-null, because each element's toJson is called directly.
            array.put(value.toJson());
        }
        object.put(key, array);
    }

    public static JSONObject serialize(Map<String, Object> map) {
        return new JSONObject(map);
    }
}
