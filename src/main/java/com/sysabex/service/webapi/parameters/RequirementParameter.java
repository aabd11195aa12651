/*
 * Builds a minimum-priority "requirement" request for one requirement id and parses its reply into
 * a RequirementPayload. serialize adds "rid" to the base fields. parseResponse keeps the base
 * reply fields and attaches the payload only when there is no error. SetRequirementStatusParameter
 * extends this class and reuses both steps.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;
import com.sysabex.service.webapi.components.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RequirementParameter extends AccessTokenRequestParameter {

    /**
     * The id is public and boxed, so it can be null. org.json's put with a null value removes the
     * key, so a null id sends no "rid".
     */
    public Long mRId;

    public RequirementParameter(String accessToken, Long rId) {
        super(System.currentTimeMillis(), false, RequestPriority.MIN_LEVEL_PRIORITY, "requirement", accessToken);
        mRId = rId;
    }

    @Override
    public JSONObject serialize() throws JSONException {
        JSONObject jsParameter = super.serialize();
        try {
            jsParameter.put("rid", mRId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsParameter;
    }

    @Override
    protected Response parseResponse(String response) throws Exception {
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
