/*
 * Manages stored log records in portions: rows whose token is null are never returned by
 * selectFistByOrder until updateNullTokenColumn stamps them with a session token, and
 * deleteNullTokenColumn discards any rows still unstamped. Every public method, including the
 * overridden create and delete, is synchronized on the DAO, so on one instance these steps never
 * interleave with each other.
 */
package com.sysabex.service.db;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.sysabex.common.models.LogData;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class LogDataDAO extends BaseDaoImpl<LogData, Integer>
{
    private static final String TAG = LogDataDAO.class.getSimpleName();


    protected LogDataDAO(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, LogData.class);
    }

    public synchronized List<LogData> selectFistByOrder(int portionSize)
    {
        List<LogData> results = null;

        try
        {
            QueryBuilder<LogData, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().isNotNull("token");
            // Ascending action_id gives the lowest ids first; with portionSize 50 and 120 stamped
            // rows, each call returns the same 50 lowest ids until those rows are removed.
            queryBuilder.orderBy("action_id", true).limit((long) portionSize);
            PreparedQuery<LogData> queryForFirst = queryBuilder.prepare();
            results = query(queryForFirst);
        }
        catch (SQLException e)
        {
            Log.e(TAG, "error selecting LogData");
            e.printStackTrace();
        }
        // A query failure is reported to the caller as null, not as an empty list.
        return results;
    }


    public synchronized int updateNullTokenColumn(String sessionToken)
    {
        int updatedRows = 0;
        try
        {
            UpdateBuilder<LogData, Integer> updateBuilder = updateBuilder();
            // set the criteria like you would a QueryBuilder
            updateBuilder.where().isNull("token");
            // update the value of your field(s)
            updateBuilder.updateColumnValue("token", sessionToken);
            // Returns how many rows were stamped; it stays 0 when the update throws.
            updatedRows = updateBuilder.update();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return updatedRows;
    }

    public synchronized void deleteNullTokenColumn()
    {
        try
        {
            DeleteBuilder<LogData, Integer> deleteBuilder = deleteBuilder();
            // set the criteria like you would a QueryBuilder
            deleteBuilder.where().isNull("token");
            deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized int create(LogData data) throws SQLException
    {
        // Overridden only to take the same lock as the other methods.
        return super.create(data);
    }

    @Override
    public synchronized int delete(Collection<LogData> datas) throws SQLException
    {
        return super.delete(datas);
    }
}
