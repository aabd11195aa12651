/*
 * Reads and edits queued requests stored as CachedRequest rows. The two
 * selectFirsOrderedByPriority overloads each return one row picked by priority order, either
 * within one session key or across all rows whose session key is not the text "null", optionally
 * limited to one priority value. updatePostLogRequest folds new log entries into the JSON body of
 * a matching stored request and saves that row. Failures are printed and reported as null or 0
 * rather than thrown.
 */
package com.sysabex.service.db;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.sysabex.service.model.CachedRequest;
import com.sysabex.service.webapi.components.AccessTokenRequestParameter;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDAO extends BaseDaoImpl<CachedRequest, Integer>
{

    private final String TAG = getClass().getSimpleName();

    protected RequestDAO(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, CachedRequest.class);
    }

    public CachedRequest selectFirsOrderedByPriority(String key, boolean byOrder)
    {
        CachedRequest queueRequest = null;
        try
        {
            QueryBuilder<CachedRequest, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().eq("session_key", key);
            // byOrder true sorts ascending, so the lowest priority value comes first; false
            // returns the highest first.
            queryBuilder.orderBy("priority", byOrder);
            queryBuilder.limit(1L);
            List<CachedRequest> results = queryBuilder.query();
            queueRequest = results != null && results.size() > 0 ? results.get(0) : null;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return queueRequest;
    }

    public CachedRequest selectFirsOrderedByPriority(boolean byOrder, int typeId)
    {
        CachedRequest queueRequest = null;
        try
        {
            QueryBuilder<CachedRequest, Integer> queryBuilder = queryBuilder();
            queryBuilder.orderBy("priority", byOrder);
            Where<CachedRequest, Integer> where = queryBuilder.where();
            // A negative typeId means no priority filter; with typeId 2 the query keeps only rows
            // of priority 2 and still orders and limits them.
            if (typeId >= 0)
            {
                where.eq("priority", typeId).and();
            }
            where.ne("session_key", "null");
            queryBuilder.limit(1L);
            List<CachedRequest> results = queryBuilder.query();
            // The count is only logged and does not affect the returned row.
            long requestCount = queryBuilder.countOf();
            Log.i(TAG, "Requests count in cache " + requestCount);
            queueRequest = results != null && results.size() > 0 ? results.get(0) : null;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return queueRequest;
    }

    public int updatePostLogRequest(AccessTokenRequestParameter requestParameter)
    {
        int requestId = 0;
        QueryBuilder<CachedRequest, Integer> queryBuilder = queryBuilder();
        try
        {
            queryBuilder.where().eq("session_key", requestParameter.getSessionKey()).and().eq("method", requestParameter.getMethod());
            CachedRequest request = queryBuilder.queryForFirst();
            if (request == null)
            {
                return requestId;
            }

            String bodyJson = request.getBody();
            JSONObject logsParameters = new JSONObject(bodyJson);
            JSONArray logsOld = logsParameters.optJSONArray("logs");
            // A body that already holds 20 or more logs is left unchanged and 0 is returned; the
            // limit is checked only before appending, so 19 old logs plus 5 new ones give 24.
            if (logsOld.length() >= 20)
            {
                return requestId;
            }

            String newLogBodyString = requestParameter.getData();
            JSONObject newLogBodyJSON = new JSONObject(newLogBodyString);
            JSONArray newLogs = newLogBodyJSON.optJSONArray("logs");
            for (int i = 0; i < newLogs.length(); i++)
            {
                Object newLog = newLogs.get(i);
                int sizeOld = logsOld.length();
                // Putting at the current length appends each new entry after the existing ones,
                // keeping their order.
                logsOld.put(sizeOld, newLog);
            }
            request.setBody(logsParameters.toString());
            int updatedRows = update(request);
            // The request's id is returned only when exactly one row was rewritten; 0 means
            // nothing was merged.
            if (updatedRows == 1)
            {
                requestId = request.getId();
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return requestId;
    }
}
