/*
 * Holds one page of requirements: the page size and the parsed Test list. The JSON constructor
 * reads "page_size" and the "requirements" array, while the second constructor takes both values
 * directly.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.model.Test;
import com.sysabex.service.webapi.components.IPayload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequirementsPayload implements IPayload, Serializable {

    private int _pageSize;
    private List<Test> _requirements;

    public RequirementsPayload(JSONObject payload) throws Exception {
        this._pageSize = JSONSerializeHelper.getInt(payload, "page_size");
        this._requirements = parseRequirementArray(JSONSerializeHelper.getJSONArray(payload, "requirements"));
    }

    public RequirementsPayload(int pageSize, List<Test> requirements) {
        _pageSize = pageSize;
        _requirements = requirements;
    }

    public int getPageSize() {
        return _pageSize;
    }

    public List<Test> getRequirements() {
        return _requirements;
    }

    /**
     * Always returns a list, never null. A missing or empty array gives an empty list; for
     * example, [] gives size 0.
     */
    private List<Test> parseRequirementArray(JSONArray jsonArray) throws Exception {
        List<Test> requirements = new ArrayList<>();

        if (jsonArray == null || jsonArray.length() == 0) {
            return requirements;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject yields null for an element that is not an object, and that null is
            // passed to Test.fromJson as is.
            Test requirement = Test.fromJson(jsonArray.optJSONObject(i));
            requirements.add(requirement);
        }

        return requirements;
    }
}
