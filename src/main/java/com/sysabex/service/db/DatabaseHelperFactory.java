/*
 * Keeps one process-wide DatabaseHelper obtained from ORMLite's OpenHelperManager; getHelper
 * returns null until createHelper has run, and releaseHelper drops the helper so a later
 * createHelper fetches a new one.
 */
package com.sysabex.service.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DatabaseHelperFactory
{
    private static DatabaseHelper mDatabaseHelper;

    public static DatabaseHelper getHelper()
    {
        return mDatabaseHelper;
    }

    public static void createHelper(Context appContext)
    {
        if (mDatabaseHelper == null)
        {
            mDatabaseHelper = OpenHelperManager.getHelper(appContext, DatabaseHelper.class);
        }
    }

    public static void releaseHelper()
    {
        OpenHelperManager.releaseHelper();
        mDatabaseHelper = null;
    }
}
