/*
 * ORMLite-mapped row of the app_settings table that pairs a cached string with a client feed
 * identifier. The feed identifier is the primary key, so the table holds at most one row per feed
 * value.
 */
package com.sysabex.service.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "app_settings")
public class AppSettings {

    public static final String CLIENT_FEED_ID = "client_feed_id";

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String mCache;

    /**
     * Primary key column. The empty-string default applies only when the no-arg constructor is
     * used.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, columnName = CLIENT_FEED_ID, unique = true, id = true)
    private String mClientFeed = "";

    public AppSettings(){}

    public AppSettings(String cache, String clientFeed){
        mCache = cache;
        mClientFeed = clientFeed;
    }

    public String getCache(){
        return mCache;
    }
}
