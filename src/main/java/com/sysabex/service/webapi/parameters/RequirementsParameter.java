/*
 * Builds a minimum-priority "requirements" request for one page of requirements filtered by a
 * status code, and parses the reply into a RequirementsPayload holding the page size and the list.
 * The base fields are serialized first, then "page" and "status" are added.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;
import com.sysabex.service.webapi.components.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RequirementsParameter extends AccessTokenRequestParameter {

    /**
     * Both values are sent exactly as given. Nothing here checks for negative or out-of-range
     * numbers.
     */
    public int mPage;
    public int mStatus;

    public RequirementsParameter(String accessToken, int page, int status) {
        super(System.currentTimeMillis(), false, RequestPriority.MIN_LEVEL_PRIORITY, "requirements", accessToken);
        mPage = page;
        mStatus = status;
    }

    @Override
    public JSONObject serialize() throws JSONException {
        JSONObject jsonObject = super.serialize();

        try {
            jsonObject.put("page", mPage);
            jsonObject.put("status", mStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    protected Response parseResponse(String response) throws Exception {
        Response resp = super.parseResponse(response);
        JSONObject obj = new JSONObject(response);


        // Error replies get a null payload. Successful ones are read from the nested "payload"
        // object.
        RequirementsPayload payload = resp.hasError() ? null : new RequirementsPayload(JSONSerializeHelper.getJSONObject(obj, "payload"));

        return new Response(
                resp.getResponseCode(),
                resp.getErrorMessage(),
                resp.getTimeStamp(),
                payload,
                resp.getUrlScheme());
    }

}
