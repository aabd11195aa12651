/*
 * Opens the SQLite database through ORMLite, creates the tables for cached requests, log records,
 * version payloads and app settings, and hands out one DAO for each of three of them. Each getter
 * builds its DAO on first call from the helper's connection source and reuses it afterwards, and
 * close clears all three so later calls build fresh ones. Raising the schema version runs
 * onUpgrade, which rebuilds the request, log and version tables and leaves existing settings rows
 * in place.
 */
package com.sysabex.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.sysabex.common.models.LogData;
import com.sysabex.service.model.AppSettings;
import com.sysabex.service.model.CachedRequest;
import com.sysabex.service.webapi.parameters.VersionPayload;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper
{
    private static final String TAG = DatabaseHelper.class.getSimpleName();


    private static final String DATABASE_NAME = "uber.db";
    /**
     * Changing this number makes Android call onUpgrade on the next open, which wipes the request,
     * log and version tables.
     */
    private static final int DATABASE_VERSION = 12;
    private RequestDAO mRequestDAO;
    private LogDataDAO mLogDataDAO;
    private AppSettingDAO mSettingCacheDAO;


    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try
        {
            TableUtils.createTable(connectionSource, CachedRequest.class);
            TableUtils.createTable(connectionSource, LogData.class);
            TableUtils.createTable(connectionSource, VersionPayload.class);
            // Only this table is created with an existence check, so the onCreate call made from
            // onUpgrade, when the settings table is still there, does not throw.
            TableUtils.createTableIfNotExists(connectionSource, AppSettings.class);
        }
        catch (SQLException e)
        {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            e.printStackTrace();
            // Rethrowing unchecked stops the database open from going on with tables that were not
            // created.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer)
    {
        try
        {
            // Any version change discards the rows of these three tables instead of migrating
            // them. The AppSettings table is not dropped here, and onCreate keeps it.
            TableUtils.dropTable(connectionSource, CachedRequest.class, true);
            TableUtils.dropTable(connectionSource, LogData.class, true);
            TableUtils.dropTable(connectionSource, VersionPayload.class, true);
            onCreate(database, connectionSource);
        }
        catch (SQLException e)
        {
            Log.e(TAG, "error upgrading db " + DATABASE_NAME + "from ver " + oldVer);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public RequestDAO getRequestDAO() throws SQLException
    {
        if (mRequestDAO == null)
        {
            mRequestDAO = new RequestDAO(getConnectionSource());
        }
        return mRequestDAO;
    }

    public LogDataDAO getLogDataDAO() throws SQLException
    {
        if (mLogDataDAO == null)
        {
            mLogDataDAO = new LogDataDAO(getConnectionSource());
        }
        return mLogDataDAO;
    }

    public AppSettingDAO getSettingCacheDAO() throws SQLException
    {
        if (mSettingCacheDAO == null)
        {
            mSettingCacheDAO = new AppSettingDAO(getConnectionSource());
        }
        return mSettingCacheDAO;
    }

    @Override
    public void close()
    {
        super.close();
        // Clearing the cached DAOs after the connection closes makes the next getter create a DAO
        // on the current connection source instead of returning one built on the closed one.
        mRequestDAO = null;
        mLogDataDAO = null;
        mSettingCacheDAO = null;
    }
}
