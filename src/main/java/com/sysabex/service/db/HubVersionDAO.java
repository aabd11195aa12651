/*
 * Saves version payloads and reads back the one whose id is 1; both methods catch SQLException,
 * print it and return null instead of throwing.
 */
package com.sysabex.service.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.sysabex.service.webapi.parameters.VersionPayload;

import java.sql.SQLException;

public class HubVersionDAO extends BaseDaoImpl<VersionPayload, Integer>
{
    //constructor
    protected HubVersionDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, VersionPayload.class);
    }

    //methods
    public Dao.CreateOrUpdateStatus addLatestVersion(VersionPayload hubVersion)
    {
        Dao.CreateOrUpdateStatus status = null;

        try
        {
            // createOrUpdate inserts when no row has the payload's id and updates that row
            // otherwise, so repeated saves with the same id keep a single row.
            status = this.createOrUpdate(hubVersion);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return status;
    }

    public VersionPayload getLatestVersion()
    {
        VersionPayload hubVersion = null;

        try
        {
            hubVersion = this.queryForId(1);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return hubVersion;
    }
}
