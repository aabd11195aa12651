/*
 * Three feature flags and a report type, read from and written to JSON under short keys. The flags
 * travel as integers: toJson writes 1 or 0, and fromJson reads them back through
 * getBooleanFromInt. The report type stays a plain string. The class defines constants for the
 * values feedback and issue but accepts any string.
 */
package com.sysabex.service.model;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Properties implements IJsonSerializable {
    /*
        has_tests          - отображать ли тесты
        can_track_activity - трекать ли действия
        can_use_logs       - возможность указания логов
        report_type        - тип заполнения формы сообщения
     */

    private static final String HAS_TESTS = "t";
    /**
     * One- and two-letter wire keys; changing any of them breaks parsing of data written with the
     * old key.
     */
    private static final String CAN_TRACK_ACTIVITY = "a";
    private static final String CAN_USE_LOGS = "l";
    private static final String REPORT_TYPE = "rt";

    public static final String REPORT_TYPE_FEEDBACK = "feedback";
    public static final String REPORT_TYPE_ISSUE = "issue";

    private boolean mHasTests;
    private boolean mCanTrackActivity;
    private boolean mCanUseLogs;
    private String mReportType;

    public Properties(boolean hasTests, boolean canTrackActivity, boolean canUseLogs, String reportType) {
        mHasTests = hasTests;
        mCanTrackActivity = canTrackActivity;
        mCanUseLogs = canUseLogs;
        mReportType = reportType;
    }

    public boolean hasTests() {
        return mHasTests;
    }

    public boolean canTrackActivity() {
        return mCanTrackActivity;
    }

    public boolean canUseLogs() {
        return mCanUseLogs;
    }

    public String getReportType() {
        return mReportType;
    }

    /**
     * Returns null for a null object. Flags are decoded with getBooleanFromInt, so the wire format
     * is numeric rather than true and false.
     */
    public static Properties fromJson(JSONObject object) throws JSONException {
        if (object == null) return null;
        boolean hasTests = JSONSerializeHelper.getBooleanFromInt(object, HAS_TESTS);
        boolean canTrackActivity = JSONSerializeHelper.getBooleanFromInt(object, CAN_TRACK_ACTIVITY);
        boolean canUseLogs = JSONSerializeHelper.getBooleanFromInt(object, CAN_USE_LOGS);
        String reportType = JSONSerializeHelper.getString(object, REPORT_TYPE);
        return new Properties(hasTests, canTrackActivity, canUseLogs, reportType);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Encodes each flag as 1 or 0 to match how fromJson decodes it; for example, hasTests true
        // and the others false gives t:1, a:0, l:0 plus rt.
        object.put(HAS_TESTS, mHasTests ? 1 : 0);
        object.put(CAN_TRACK_ACTIVITY, mCanTrackActivity ? 1 : 0);
        object.put(CAN_USE_LOGS, mCanUseLogs ? 1 : 0);
        object.put(REPORT_TYPE, mReportType);
        return object;
    }
}
