/*
 * Keeps one application's session state in memory: feed id, session keys, active test, user, issue
 * options, revision, properties and schemas. init fills it from an AuthPayload, fromJson restores
 * it, and toJson writes it back. An access token is built on demand by joining the feed id and a
 * session key with a hyphen, and a session key is generated the first time a token is requested
 * without one. toJson and fromJson share the private key constants, so the two must stay in step.
 * The inactive session key is never serialized, so it is null after a restore.
 */
package com.sysabex.service.storage;

import android.text.TextUtils;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.model.IssueOption;
import com.sysabex.service.model.Properties;
import com.sysabex.service.model.Revision;
import com.sysabex.service.model.Test;
import com.sysabex.service.model.TestSchema;
import com.sysabex.service.model.User;
import com.sysabex.service.utils.SessionKeyGenerator;
import com.sysabex.service.webapi.parameters.AuthPayload;
import com.sysabex.service.webapi.parameters.Schemas;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Storage {

    /**
     * JSON keys for the persisted form, used by both toJson and fromJson; renaming one leaves
     * previously saved JSON unreadable for that field.
     */
    private static final String TEST = "test";
    private static final String ISSUE_TYPES = "issue_types";
    private static final String ISSUE_PRIORITIES = "issue_priorities";
    private static final String REVISION = "revision";
    private static final String FEED_TOKEN = "feed_token";
    private static final String SELF_CREATED_TOKEN = "self_created_token";
    private static final String TEST_SCHEMA = "test_schema";
    private static final String PROPERTIES = "properties";
    private static final String SCHEMA = "schema";
    private static final String INITIALIZE_TS = "initialize_ts";

    private static final String USER = "user";

    private Test mTest;
    private List<IssueOption> mIssueTypes;
    private List<IssueOption> mIssuePriorities;
    private Revision mRevision;
    /**
     * Taken from the payload's access token and used as the prefix of every access token string
     * built here.
     */
    private String mFeedId;
    private User mUser;
    private TestSchema mTestSchema;
    private Properties mProperties;
    private Schemas mSchema;
    /**
     * Timestamp passed to init and kept unchanged; exposed through initializeTimeSpan and not
     * cleared by reset.
     */
    private long mInitializeTS;

    private String mSessionKey;
    /**
     * Set only when setSessionKey is asked to update it; it is not written by toJson, so it is
     * null after fromJson.
     */
    private String mInactiveSessionKey;

    /**
     * Package-private: instances come from fromJson or from classes in this package such as
     * StorageManager.
     */
    Storage() {}

    public Schemas getSchema() {
        return mSchema;
    }

    public TestSchema getTestSchema() {
        return mTestSchema;
    }

    public Properties getProperties() {
        return mProperties;
    }

    public long initializeTimeSpan() {
        return mInitializeTS;
    }

    public List<IssueOption> getIssueTypes() {
        return mIssueTypes;
    }

    public List<IssueOption> getIssuePriorities() {
        return mIssuePriorities;
    }

    public User getUser(){
        return mUser;
    }

    public Revision getRevision() {
        return mRevision;
    }

    /**
     * A null payload field or an empty access token leaves the earlier value in place, so calling
     * init on an existing Storage merges into it. The active test is the exception and is always
     * replaced, even with null.
     */
    public void init(AuthPayload payload, long initializeTS) {
        mInitializeTS = initializeTS;

        if (!TextUtils.isEmpty(payload.getAccessToken())) {
            mFeedId = payload.getAccessToken();
        }

        mTest = payload.getActiveTest();

        if (payload.getIssuePriorities() != null) {
            mIssuePriorities = payload.getIssuePriorities();
        }

        if (payload.getIssueTypes() != null) {
            mIssueTypes = payload.getIssueTypes();
        }

        if (payload.getRevision() != null) {
            mRevision = payload.getRevision();
        }

        if (payload.getUser() != null) {
            mUser = payload.getUser();
        }

        if (payload.getTestSchema() != null) {
            mTestSchema = payload.getTestSchema();
        }

        if (payload.getProperties() != null) {
            mProperties = payload.getProperties();
        }

        if (payload.getSchemas() != null) {
            mSchema = payload.getSchemas();
        }
    }

    public Long getCurrentRequirementId() {
        // Returns null rather than a default id when no test is set.
        return (mTest != null ? mTest.getId() : null);
    }

    void setRequirement(Test requirement) {
        mTest = requirement;
    }

    Test getRequirement() {
        return mTest;
    }

    /**
     * Generates and keeps a session key on first use, so repeated calls return the same token
     * until setSessionKey or clear changes it. With feed id "abc" and key "k1" the result is
     * "abc-k1"; a null feed id is formatted as the text "null".
     */
    public String getAccessToken() {
        if (mSessionKey == null) {
            mSessionKey = SessionKeyGenerator.generate();
        }

        return String.format("%s-%s", mFeedId, mSessionKey);
    }

    public String getInactiveAccessToken() {
        // Returns null when no inactive key was recorded, rather than a token ending in a hyphen
        // or an empty key.
        return TextUtils.isEmpty(mInactiveSessionKey) ? null : String.format("%s-%s", mFeedId, mInactiveSessionKey);
    }

    public String getFeedId() {
        return mFeedId;
    }

    void setSessionKey(String sessionKey, boolean needUpdateInactive) {
        mSessionKey = sessionKey;
        // The inactive key follows the new session key only when asked; otherwise it keeps its
        // earlier value.
        if (needUpdateInactive) mInactiveSessionKey = mSessionKey;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    /**
     * Drops all payload and session state but leaves mInitializeTS as it was.
     */
    private void reset() {
        mTest = null;
        mUser = null;

        mFeedId = mSessionKey = mInactiveSessionKey = null;
        mIssuePriorities = mIssueTypes = null;
        mRevision = null;

        mProperties = null;
        mTestSchema = null;
        mSchema = null;
    }

    public void clear() {
        reset();
    }

    /**
     * Writes every field except mInactiveSessionKey.
     */
    public String toJson() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put(INITIALIZE_TS, mInitializeTS);
        JSONSerializeHelper.putValue(obj, TEST, mTest);
        JSONSerializeHelper.putValue(obj, USER, mUser);

        obj.put(FEED_TOKEN, mFeedId);
        obj.put(SELF_CREATED_TOKEN, mSessionKey);
        JSONSerializeHelper.putValue(obj, ISSUE_TYPES, (List) mIssueTypes);
        JSONSerializeHelper.putValue(obj, ISSUE_PRIORITIES, (List) mIssuePriorities);
        JSONSerializeHelper.putValue(obj, REVISION, mRevision);

        JSONSerializeHelper.putValue(obj, PROPERTIES, mProperties);
        JSONSerializeHelper.putValue(obj, TEST_SCHEMA, mTestSchema);
        JSONSerializeHelper.putValue(obj, SCHEMA, mSchema);

        // org.json escapes "/" as "\/"; the regex matches a backslash followed by a slash and
        // turns each one back into "/", so "a\/b" becomes "a/b". Both forms decode to the same
        // JSON string.
        return obj.toString().replaceAll("\\\\/", "/");
    }

    /**
     * Returns null for a null object. Unlike init and reset, which can leave the issue lists null,
     * fromJson always yields non-null lists, which are empty when the arrays are missing.
     */
    public static Storage fromJson(JSONObject object) throws Exception{
        if (object == null) return null;

        Storage storage = new Storage();

        storage.mInitializeTS = JSONSerializeHelper.getLong(object, INITIALIZE_TS);
        storage.mTest = Test.fromJson(JSONSerializeHelper.getJSONObject(object, TEST));
        storage.mUser = User.fromJson(JSONSerializeHelper.getJSONObject(object, USER));
        storage.mFeedId = JSONSerializeHelper.getString(object, FEED_TOKEN);
        storage.mSessionKey = JSONSerializeHelper.getString(object, SELF_CREATED_TOKEN);
        storage.mIssueTypes = parseOptionArray(JSONSerializeHelper.getJSONArray(object, ISSUE_TYPES));
        storage.mIssuePriorities = parseOptionArray(JSONSerializeHelper.getJSONArray(object, ISSUE_PRIORITIES));
        storage.mRevision = Revision.fromJson(JSONSerializeHelper.getJSONObject(object, REVISION));

        storage.mProperties = Properties.fromJson(JSONSerializeHelper.getJSONObject(object, PROPERTIES));
        storage.mTestSchema = TestSchema.fromJson(JSONSerializeHelper.getJSONObject(object, TEST_SCHEMA));
        storage.mSchema = Schemas.fromJson(JSONSerializeHelper.getJSONObject(object, SCHEMA));
        return storage;
    }

    /**
     * Returns an empty list, never null, for a null or empty array. optJSONObject yields null for
     * a non-object entry, and whatever IssueOption.fromJson returns for it, null included, is
     * still added, so positions are kept.
     */
    private static List<IssueOption> parseOptionArray(JSONArray jsonArray){
        List<IssueOption> result = new ArrayList<>();

        if (jsonArray == null || jsonArray.length() == 0) {
            return result;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            IssueOption option = IssueOption.fromJson(jsonArray.optJSONObject(i));
            result.add(option);
        }
        return result;
    }
}
