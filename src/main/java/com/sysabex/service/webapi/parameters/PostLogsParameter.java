/*
 * Builds a low-priority "post_logs" request whose "logs" array holds one object per entry, with
 * its action time, level text, message and action id. Null entries are skipped and a null list
 * gives an empty array.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.models.LogData;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostLogsParameter extends AccessTokenRequestParameter
{
    private List<LogData> mLogs;

    public PostLogsParameter(String accessToken, List<LogData> logs) {
        super(System.currentTimeMillis(), false, RequestPriority.LOW_LEVEL_PRIORITY, "post_logs", accessToken);
        mLogs = logs;
    }

    @Override
    public JSONObject serialize() throws JSONException
    {
        JSONObject jsParameter = super.serialize();

        try
        {
            JSONArray jsLogs = new JSONArray();
            if (mLogs != null) {
                for (LogData log : mLogs) {
                    // Skipping nulls keeps the array free of holes. For example, three entries
                    // with one null give a two-element array.
                    if (log == null) {
                        continue;
                    }
                    JSONObject jsLog = new JSONObject();
                    jsLog.put("at", log.getActionTime());
                    jsLog.put("log_level", log.getLevel().toString());
                    jsLog.put("message", log.getMessage());
                    jsLog.put("aid", log.getActionId());
                    jsLogs.put(jsLog);
                }
            }
            // The array is attached only after the loop finishes, so a JSONException partway
            // through leaves "logs" out entirely.
            jsParameter.put("logs", jsLogs);
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsParameter;
    }

}
