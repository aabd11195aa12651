/*
 * Holds the settings returned by authorization. The constructor reads the active test from the
 * top-level "ta" object and every other field from the "s" settings object. It then starts a
 * background download of the issue type and priority icons. After construction only the revision
 * and user can be replaced, and equals and hashCode use the same eleven fields, each compared
 * null-safely.
 */
package com.sysabex.service.webapi.parameters;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.UberService;
import com.sysabex.service.model.IssueOption;
import com.sysabex.service.model.Organization;
import com.sysabex.service.model.Project;
import com.sysabex.service.model.Properties;
import com.sysabex.service.model.Revision;
import com.sysabex.service.model.Test;
import com.sysabex.service.model.TestSchema;
import com.sysabex.service.model.User;
import com.sysabex.service.utils.BitmapLoader;
import com.sysabex.service.webapi.components.IPayload;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data of authorization payload.
 */
public class AuthPayload implements IPayload, Serializable {

    /**
     * The settings "fid" value, returned by getAccessToken.
     */
    private String mFID;

    private Revision mRevision;
    private Project mProject;
    private Organization mOrganization;
    private User mUser;

    /**
     * Both lists are null when the settings object is absent. Otherwise each is a list, empty when
     * its array is missing or empty.
     */
    private List<IssueOption> mIssueTypes;
    private List<IssueOption> mIssuePriorities;

    private Properties mProperties;
    private Schemas mSchemas;
    private TestSchema mTestSchema;
    private Test mActiveTest;

    /**
     * Throws whatever the model parsers throw, and in that case the icon task is never started.
     */
    public AuthPayload(JSONObject obj) throws Exception {
        // Read from the top level, outside the settings object.
        mActiveTest = Test.fromJson(JSONSerializeHelper.getJSONObject(obj, "ta"));

        JSONObject settings = JSONSerializeHelper.getJSONObject(obj, "s");
        // Without a settings object every field below stays null, including both lists, and
        // loadAllIcons then has nothing to fetch.
        if (settings != null) {
            mFID = JSONSerializeHelper.getString(settings, "fid");
            mRevision = Revision.fromJson(JSONSerializeHelper.getJSONObject(settings, "r"));
            mProject = Project.fromJson(JSONSerializeHelper.getJSONObject(settings, "p"));
            mOrganization = Organization.fromJson(JSONSerializeHelper.getJSONObject(settings, "o"));
            mUser = User.fromJson(JSONSerializeHelper.getJSONObject(settings, "u"));
            mIssueTypes = parseOptionArray(JSONSerializeHelper.getJSONArray(settings, "it"));
            mIssuePriorities = parseOptionArray(JSONSerializeHelper.getJSONArray(settings, "ip"));
            mProperties = Properties.fromJson(JSONSerializeHelper.getJSONObject(settings, "props"));
            // Schemas come from a nested "s" key inside the settings object, which is itself under
            // "s".
            mSchemas = Schemas.fromJson(JSONSerializeHelper.getJSONObject(settings, "s"));
            mTestSchema = TestSchema.fromJson(JSONSerializeHelper.getJSONObject(settings, "t"));
        }
        // Started only after all fields are set. The loading happens later on other threads, so
        // the constructor returns without waiting for any icon.
        loadAllIcons();
    }

    /**
     * Gets current test.
     */
    public Test getActiveTest() {
        return mActiveTest;
    }

    public TestSchema getTestSchema() {
        return mTestSchema;
    }

    public Schemas getSchemas() {
        return mSchemas;
    }

    /**
     * Gets properties of settings.
     */
    public Properties getProperties() {
        return mProperties;
    }

    /**
     * Gets organization of settings.
     */
    public Organization getOrganization() {
        return mOrganization;
    }

    /**
     * Gets project of settings.
     */
    public Project getProject() {
        return mProject;
    }

    /**
     * Gets list of available issue types.
     */
    public List<IssueOption> getIssueTypes() {
        return mIssueTypes;
    }

    /**
     * Gets list of available issue priorities.
     */
    public List<IssueOption> getIssuePriorities() {
        return mIssuePriorities;
    }

    /**
     * Sets app revision.
     */
    public void setRevision(Revision value) {
        mRevision = value;
    }

    /**
     * Sets authorized user data.
     */
    public void setUser(User value) {
        mUser = value;
    }

    /**
     * Gets access token.
     *
     * @return Authorization token.
     */
    public String getAccessToken() {
        // Null when the response had no settings object or no fid.
        return mFID;
    }

    /**
     * Gets app revision.
     */
    public Revision getRevision() {
        return mRevision;
    }

    /**
     * Get authorized user data.
     */
    public User getUser() {
        return mUser;
    }

    private List<IssueOption> parseOptionArray(JSONArray jsonArray) {
        List<IssueOption> result = new ArrayList<>();
        // Never returns null: a missing or empty array gives an empty list.
        if (jsonArray == null || jsonArray.length() == 0) {
            return result;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject yields null for any element that is not an object, and that null is
            // passed on to IssueOption.fromJson.
            IssueOption opt = IssueOption.fromJson(jsonArray.optJSONObject(i));
            result.add(opt);
        }

        return result;
    }

    private void loadAllIcons() {
        // Posting to the service handler makes the AsyncTask be created and executed on the
        // handler's thread instead of the parsing thread. UberService.instance() must exist at
        // this point.
        UberService.instance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AsyncTask<String, Void, Void> iconsTask = new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        // Runs on the AsyncTask's background thread and reads the lists at that
                        // moment. A null list is skipped.
                        if (mIssueTypes != null) {
                            for (IssueOption issueType : mIssueTypes) {
                                loadIcon(issueType.getIcon());
                            }
                        }

                        if (mIssuePriorities != null) {
                            for (IssueOption priority : mIssuePriorities) {
                                loadIcon(priority.getIcon());
                            }
                        }
                        return null;
                    }

                    private void loadIcon(String url) {
                        // Icons with an empty or null URL are skipped.
                        if (!TextUtils.isEmpty(url)) {
                            BitmapLoader.loadBitmap(url, null, true);
                        }
                    }
                };
                iconsTask.execute();
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuthPayload that = (AuthPayload) o;

        // Each field is compared with equals when it is non-null, and otherwise must be null on
        // both sides.
        if (mActiveTest != null ? !mActiveTest.equals(that.mActiveTest) : that.mActiveTest != null)
            return false;
        if (mFID != null ? !mFID.equals(that.mFID) : that.mFID != null) return false;
        if (mIssuePriorities != null ? !mIssuePriorities.equals(that.mIssuePriorities) : that.mIssuePriorities != null)
            return false;
        if (mIssueTypes != null ? !mIssueTypes.equals(that.mIssueTypes) : that.mIssueTypes != null)
            return false;
        if (mOrganization != null ? !mOrganization.equals(that.mOrganization) : that.mOrganization != null)
            return false;
        if (mProject != null ? !mProject.equals(that.mProject) : that.mProject != null)
            return false;
        if (mProperties != null ? !mProperties.equals(that.mProperties) : that.mProperties != null)
            return false;
        if (mRevision != null ? !mRevision.equals(that.mRevision) : that.mRevision != null)
            return false;
        if (mSchemas != null ? !mSchemas.equals(that.mSchemas) : that.mSchemas != null)
            return false;
        if (mTestSchema != null ? !mTestSchema.equals(that.mTestSchema) : that.mTestSchema != null)
            return false;
        if (mUser != null ? !mUser.equals(that.mUser) : that.mUser != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same eleven fields as equals using the usual 31 multiplier, with a null
        // field counted as 0, so equal payloads get equal hashes.
        int result = mFID != null ? mFID.hashCode() : 0;
        result = 31 * result + (mRevision != null ? mRevision.hashCode() : 0);
        result = 31 * result + (mProject != null ? mProject.hashCode() : 0);
        result = 31 * result + (mOrganization != null ? mOrganization.hashCode() : 0);
        result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
        result = 31 * result + (mIssueTypes != null ? mIssueTypes.hashCode() : 0);
        result = 31 * result + (mIssuePriorities != null ? mIssuePriorities.hashCode() : 0);
        result = 31 * result + (mProperties != null ? mProperties.hashCode() : 0);
        result = 31 * result + (mSchemas != null ? mSchemas.hashCode() : 0);
        result = 31 * result + (mTestSchema != null ? mTestSchema.hashCode() : 0);
        result = 31 * result + (mActiveTest != null ? mActiveTest.hashCode() : 0);
        return result;
    }
}
