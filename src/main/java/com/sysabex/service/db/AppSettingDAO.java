/*
 * Looks up stored AppSettings rows by their client_feed_id column through ORMLite, on top of the
 * usual DAO operations keyed by a String id.
 */
package com.sysabex.service.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.sysabex.service.model.AppSettings;

import java.sql.SQLException;
import java.util.List;

public class AppSettingDAO extends BaseDaoImpl<AppSettings, String>
{

    protected AppSettingDAO(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, AppSettings.class);
    }

    public synchronized AppSettings selectByFeedId(String key) throws SQLException
    {
        QueryBuilder<AppSettings, String> queryBuilder = queryBuilder();
        queryBuilder.where().eq("client_feed_id", key);
        List<AppSettings> results = queryBuilder.query();
        // When several rows share the feed id, only the first match is returned, and an empty
        // result gives null rather than an exception.
        return results != null && results.size() > 0 ? results.get(0) : null;
    }

}
