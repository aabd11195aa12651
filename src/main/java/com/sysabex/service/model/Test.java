/*
 * Test case with an id, number, status, priority, code, title, description and expected result,
 * serialized to JSON with short keys and usable as an IListItem. Numeric fields start at -1, and
 * getEmpty returns exactly that state through the private no-arg constructor, with every string
 * null. fromJson reads each key through JSONSerializeHelper and passes the values to the full
 * constructor, and toJson writes the same keys back. Only status and description can change after
 * construction.
 */
package com.sysabex.service.model;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Test implements Serializable, IListItem, IJsonSerializable {

    private static final long serialVersionUID = 1L;

    public static final String RID = "rid";
    public static final String CODE = "c";
    public static final String NUMBER = "n";
    public static final String STATUS = "s";
    public static final String TITLE = "t";
    public static final String EXP_RESULT = "r";
    public static final String DESCRIPTION = "d";
    public static final String PRIORITY = "p";
    public static final String REFERENCE = "rf";

    /**
     * Boxed, unlike the other numeric fields, so it can hold null when passed to the constructor.
     */
    private Long mId = -1L;
    /*Id тестового случая*/

    private int mNumber = -1;
    /*Номер теста*/

    private int mStatus = -1;

    private int mPriority = -1;

    private String mCode;
    /*Код теста*/

    private String mTitle;
    /*Тайтл теста*/

    private String mDescription;
    /*Описание теста*/

    private String mExpResult;
    /*Ожидаемый результат*/

    private Test() {
    }

    public Test(Long rid, int number,  int status, String code, String title, String desc,
                String expResult, int priority) {
        mId = rid;
        mNumber = number;
        mStatus = status;
        mCode = code;
        mTitle = title;
        mDescription = desc;
        mExpResult = expResult;
        mPriority = priority;
    }

    /**
     * Gives an instance with every numeric field at -1 and every string null.
     */
    public static Test getEmpty(){
        return new Test();
    }

    public String getDescription() {
        return mDescription;
    }

    public String getExpResult() {
        return mExpResult;
    }

    public Long getId() {
        return mId;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getCode() {
        return mCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setDescription(String value) {
        mDescription = value;
    }

    /**
     * A null object yields null. Any exception thrown by the helper propagates, since the method
     * declares throws Exception.
     */
    public static Test fromJson(JSONObject obj) throws Exception{
        if (obj == null) return null;

        Long rid = JSONSerializeHelper.getLong(obj, RID);
        int number = JSONSerializeHelper.getInt(obj, NUMBER);
        int status = JSONSerializeHelper.getInt(obj, STATUS);
        String code = JSONSerializeHelper.getString(obj, CODE);
        String title = JSONSerializeHelper.getString(obj, TITLE);
        String description = JSONSerializeHelper.getString(obj, DESCRIPTION);
        String expResult = JSONSerializeHelper.getString(obj, EXP_RESULT);
        int priority = JSONSerializeHelper.getInt(obj, PRIORITY);

            return new Test(
                    rid,
                    number,
                    status,
                    code,
                    title,
                    description,
                    expResult,
                    priority);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // A null id or null string field is left out of the object, because JSONObject.put removes
        // a key whose value is null.
        obj.put(RID, mId);
        obj.put(NUMBER, mNumber);
        obj.put(STATUS, mStatus);
        obj.put(CODE, mCode);
        obj.put(TITLE, mTitle);
        obj.put(DESCRIPTION, mDescription);
        obj.put(EXP_RESULT, mExpResult);
        obj.put(PRIORITY, mPriority);
        return obj;
    }
}
