/*
 * Schema of test properties and statuses parsed from the JSON arrays p and s. fromJson hands each
 * array to a parser that builds TestProperty or TestStatus objects element by element. A null or
 * empty array becomes a null list, not an empty one. getFilteredStatuses and getSetteredStatuses
 * select the statuses whose filter or setter flag is set, keeping their order. toJson writes both
 * lists back through JSONSerializeHelper.putValue.
 */
package com.sysabex.service.model;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestSchema implements IJsonSerializable {

    private static final String PROPERTIES = "p";
    private static final String STATUSES = "s";

    private List<TestProperty> mProperties;
    private List<TestStatus> mStatuses;

    public TestSchema(List<TestProperty> propertyList, List<TestStatus> statusList) {
        mProperties = propertyList;
        mStatuses = statusList;
    }

    public List<TestProperty> getProperties() {
        return mProperties;
    }

    public List<TestStatus> getStatuses() {
        return mStatuses;
    }

    /**
     * Never returns null, even when mStatuses is null, so callers can iterate directly. For
     * example, statuses A with filter set, B with only setter set and C with filter set give [A,
     * C].
     */
    public List<TestStatus> getFilteredStatuses() {
        List<TestStatus> statusList = new ArrayList<>();
        if (mStatuses != null) {
            for (TestStatus status : mStatuses) {
                if (status.isFilter()) {
                    statusList.add(status);
                }
            }
        }

        return statusList;
    }

    /**
     * Same walk as getFilteredStatuses but on the setter flag; the same A, B and C give [B].
     */
    public List<TestStatus> getSetteredStatuses() {
        List<TestStatus> statusList = new ArrayList<>();
        if (mStatuses != null) {
            for (TestStatus status : mStatuses) {
                if (status.isSetter()) {
                    statusList.add(status);
                }
            }
        }

        return statusList;
    }

    public static TestSchema fromJson(JSONObject object) throws JSONException {
        if (object == null) return null;
        JSONArray propertiesObj = JSONSerializeHelper.getJSONArray(object, PROPERTIES);
        JSONArray statusesObj = JSONSerializeHelper.getJSONArray(object, STATUSES);

        List<TestProperty> propertyList = parseProperties(propertiesObj);
        List<TestStatus> statusList = parseStatuses(statusesObj);

        return new TestSchema(propertyList, statusList);
    }

    /**
     * Returns null rather than an empty list for a null or zero-length array, so getProperties can
     * return null and callers must check. Otherwise the list is sized to the array length up
     * front.
     */
    private static List<TestProperty> parseProperties(JSONArray jsonArray) throws JSONException {
        List<TestProperty> propertyList = null;

        if (jsonArray == null || jsonArray.length() == 0) return null;
        propertyList = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            // getJSONObject throws JSONException if an element is not an object, which aborts the
            // whole schema parse.
            propertyList.add(TestProperty.fromJson(jsonArray.getJSONObject(i)));
        }

        return propertyList;
    }

    private static List<TestStatus> parseStatuses(JSONArray jsonArray) throws JSONException {
        List<TestStatus> statusList = null;

        if (jsonArray == null || jsonArray.length() == 0) return null;
        statusList = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is parsed in array order, so list order matches the JSON and the
            // filtered lists keep that order.
            statusList.add(TestStatus.fromJson(jsonArray.getJSONObject(i)));
        }

        return statusList;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Raw casts let the typed lists go to putValue's List parameter.
        JSONSerializeHelper.putValue(object, PROPERTIES, (List) mProperties);
        JSONSerializeHelper.putValue(object, STATUSES, (List) mStatuses);
        return object;
    }
}
