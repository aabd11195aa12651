/*
 * Row of the requests table holding a request kept for later sending. It adds an optional body, a
 * priority byte and a creation timestamp to the method and session key from the base class.
 * getCachedParameter turns a stored row back into a CachedParameter carrying the method, the body
 * and the row's database id.
 */
package com.sysabex.service.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sysabex.service.webapi.parameters.CachedParameter;

@DatabaseTable(tableName = "requests")
public class CachedRequest extends BaseCachedRequest {

    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_BODY = "body";

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, columnName = COLUMN_BODY)
    private String mBody;

    /**
     * Stored as a single byte, so priorities range from -128 to 127.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE, columnName = COLUMN_PRIORITY)
    private byte mPriority;

    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long mCreateAt;

    public CachedRequest(){
    }

    public CachedRequest(String sessionKey, String method, String body, byte priority, long createAt){
        super(sessionKey, method);
        mBody = body;
        mPriority = priority;
        mCreateAt = createAt;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public byte getPriority() {
        return mPriority;
    }

    public long getCreateAt() {
        return mCreateAt;
    }

    /**
     * The id comes from the generated key, so it is meaningful only for rows already stored or
     * loaded.
     */
    public CachedParameter getCachedParameter(){
        CachedParameter parameter = new CachedParameter(getMethod(), mBody);
        parameter.setId(getId());
        return parameter;
    }
}
