/*
 * Extends the requirement request with a "status" value: the parent adds "rid", then "status" is
 * appended. The reply is again read as a RequirementPayload. The class keeps the parent's
 * "requirement" request name and minimum priority.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.webapi.components.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRequirementStatusParameter extends RequirementParameter {

    public int mStatus;

    public SetRequirementStatusParameter(String accessToken, Long rId, int status) {
        super(accessToken, rId);
        mStatus = status;
    }

    @Override
    public JSONObject serialize() throws JSONException {
        JSONObject jsParameter = super.serialize();
        try {
            jsParameter.put("status", mStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsParameter;
    }

    @Override
    protected Response parseResponse(String response) throws Exception {
        // The parent's parseResponse already builds a payload. Only its code, message, timestamp
        // and scheme are reused here, and the payload is parsed again from the body.
        Response resp = super.parseResponse(response);
        JSONObject obj = new JSONObject(response);

        RequirementPayload payload = resp.hasError() ? null : new RequirementPayload(JSONSerializeHelper.getJSONObject(obj, "payload"));

        return new Response(
                resp.getResponseCode(),
                resp.getErrorMessage(),
                resp.getTimeStamp(),
                payload,
                resp.getUrlScheme());
    }
}
