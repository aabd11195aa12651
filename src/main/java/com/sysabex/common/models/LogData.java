/*
 * One log entry, stored by ORMLite in the "logs" table and able to be flattened into a Parcel.
 * Values are set only through constructors and read through getters, and the database assigns mId
 * on insert. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them.
 */
package com.sysabex.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "logs")
public class LogData implements Parcelable {

    /**
     * These two columns get explicit names so queries can refer to them; the other columns take
     * ORMLite's default names, taken from the field names.
     */
    public static final String ACTION_ID = "action_id";
    public static final String TOKEN = "token";

    @DatabaseField(generatedId = true)
    private int mId;

    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long mActionTime;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String mLevel = "";

    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String mMessage = "";

    @DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = ACTION_ID)
    private long mActionId = 0;

    /**
     * The only column that may be null; constructors without a token leave it null.
     */
    @DatabaseField(dataType = DataType.STRING, columnName = TOKEN)
    private String mToken;

    /**
     * ORMLite builds rows through this no-argument constructor before it fills in the fields.
     */
    public LogData() {
    }

    public LogData(long time, String message, String level, String token) {
        mActionTime = time;
        mMessage = message;
        mLevel = level;
        mToken = token;
    }

    /**
     * This leaves mToken null, while the four-argument token constructor leaves mActionId at 0.
     */
    public LogData(long time, String message, String level, long actionId) {
        mActionTime = time;
        mMessage = message;
        mLevel = level;
        mActionId = actionId;
    }

    public LogData(long time, String message, String level, long actionId, String token) {
        this(time, message, level, token);
        mActionId = actionId;
    }

    public long getActionTime() {
        return mActionTime;
    }

    public String getLevel() {
        return mLevel;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getActionId() {
        return mActionId;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; a new field has to go in at the same
        // position in both.
        dest.writeInt(this.mId);
        dest.writeLong(this.mActionTime);
        dest.writeString(this.mLevel);
        dest.writeString(this.mMessage);
        dest.writeLong(this.mActionId);
        dest.writeString(this.mToken);
    }

    protected LogData(Parcel in) {
        this.mId = in.readInt();
        this.mActionTime = in.readLong();
        this.mLevel = in.readString();
        this.mMessage = in.readString();
        this.mActionId = in.readLong();
        this.mToken = in.readString();
    }

    public static final Creator<LogData> CREATOR = new Creator<LogData>() {
        @Override
        public LogData createFromParcel(Parcel source) {
            return new LogData(source);
        }

        @Override
        public LogData[] newArray(int size) {
            return new LogData[size];
        }
    };
}
