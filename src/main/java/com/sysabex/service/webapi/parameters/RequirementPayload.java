/*
 * Wraps a single Test parsed from the "requirement" key of a reply payload. Any parse exception
 * propagates from the constructor.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.model.Test;
import com.sysabex.service.webapi.components.IPayload;

import java.io.Serializable;

import org.json.JSONObject;

public class RequirementPayload implements IPayload, Serializable {

    private Test _requirement;

    public RequirementPayload(JSONObject payload) throws Exception {
        this._requirement = Test.fromJson(JSONSerializeHelper.getJSONObject(payload, "requirement"));
    }

    public Test getRequirement() {
        return _requirement;
    }
}
