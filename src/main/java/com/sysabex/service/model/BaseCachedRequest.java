package com.sysabex.service.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public abstract class BaseCachedRequest {

    public static final String COLUMN_SESSION_KEY = "session_key";
    public static final String COLUMN_METHOD = "method";

    /**
     * Assigned by the database on insert, so it stays 0 on objects that were never stored or read
     * back.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, columnName = COLUMN_METHOD)
    private String mMethod;

    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_SESSION_KEY)
    private String mSessionKey;

    public BaseCachedRequest(){
    }

    public BaseCachedRequest(String sessionKey, String method){
        mSessionKey = sessionKey;
        mMethod = method;
    }

    public int getId() {
        return mId;
    }

    public String getMethod() {
        return mMethod;
    }
}
