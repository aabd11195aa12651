/*
 * A serializable holder for the tested app's API key, app id, package name and version strings.
 * getInstance gives a process-wide instance, and getBuildNumber derives a build label from the two
 * version strings.
 */
package com.sysabex.common.models;

import android.text.TextUtils;

import java.io.Serializable;

public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String _apiKey;
    private String _appId;
    private String _packageName;
    private String _versionCode;
    private String _versionName;

    /**
     * Created lazily by getInstance. Objects made with new AppInfo(), such as the ones in
     * PackageInfo and TransactionConverter, are separate from it.
     */
    private static AppInfo mInstance;

    public AppInfo() {
    }

    public static AppInfo getInstance() {
        if (mInstance == null) {
            mInstance = new AppInfo();
        }
        return mInstance;
    }

    public String getApiKey() {
        return _apiKey;
    }

    public void setApiKey(String apiKey) {
        _apiKey = apiKey;
    }

    public String getAppId() {
        return _appId;
    }

    public void setAppId(String appId) {
        _appId = appId;
    }

    public String getPackageName() {
        return _packageName;
    }

    public void setPackageName(String packageName) {
        _packageName = packageName;
    }

    public String getVersionCode() {
        return _versionCode;
    }

    public void setVersionCode(String versionCode) {
        _versionCode = versionCode;
    }

    public String getVersionName() {
        return _versionName;
    }

    public void setVersionName(String versionName) {
        _versionName = versionName;
    }

    /**
     * The build as StringUtils.formatBuild writes it, "versionName (versionCode)"; never null.
     */
    public String getBuildNumber() {
        String name = _versionName != null ? _versionName : "";
        // Example: versionName 2.1 with versionCode 45 gives "2.1 (45)". An empty or null code
        // gives just "2.1", and a null name with code 45 gives " (45)".
        return TextUtils.isEmpty(_versionCode) ? name : name + " (" + _versionCode + ")";
    }
}
