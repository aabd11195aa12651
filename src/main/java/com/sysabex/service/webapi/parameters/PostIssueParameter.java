/*
 * Builds a "post_issue" request. The base access-token fields are serialized first, then the draft
 * flag, optional requirement id, device state, extra map and the issue itself are added. Optional
 * parts are skipped when null, so the server sees absent keys rather than null values.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.Issue;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class PostIssueParameter extends AccessTokenRequestParameter
{
    private Issue mIssue;
    private boolean mIsDraft;
    private ExtraDataMap mExtra;

    public PostIssueParameter(String accessToken, Issue issue, boolean isDraft, ExtraDataMap extra) {
        super(System.currentTimeMillis(), false, RequestPriority.NORMAL_LEVEL_PRIORITY, "post_issue", accessToken);

        mIssue = issue;
        mIsDraft = isDraft;
        mExtra = extra;
    }

    @Override
    public JSONObject serialize() throws JSONException
    {
        JSONObject jsParameter = super.serialize();

        // The issue is converted before the try block, so a JSONException from its own conversion
        // reaches the caller instead of being logged.
        JSONObject jsIssue = mIssue.toJson();
        // Any "aid" or "at" already written by the base class is rewritten as a long. getLong also
        // converts numeric strings, so "42" becomes 42.
        if (jsParameter.has("aid"))
        {
            jsParameter.put("aid", jsParameter.getLong("aid"));
        }
        if (jsParameter.has("at"))
        {
            jsParameter.put("at", jsParameter.getLong("at"));
        }
        try
        {
            // The draft flag is sent as 1 or 0, not as a JSON boolean.
            jsParameter.put("draft", mIsDraft ? 1 : 0);
            if (mIssue.getRequirementId() != null) {
                jsParameter.put("rid", mIssue.getRequirementId());
            }
            if (mIssue.getState() != null) {
                // A device state that fails to serialize is logged and skipped, so the extra map
                // and the issue are still added after it.
                try {
                    jsParameter.put("device_env", mIssue.getState().toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mExtra != null) {
                jsParameter.put("extra", new JSONObject(mExtra.getHashMap()));
            }
            if(jsIssue != null)
            {
                jsParameter.put("issue", jsIssue);
            }
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsParameter;
    }
}
