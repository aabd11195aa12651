/*
 * A serializable record, changed through setters and compared with isSamePackage.
 * TransactionConverter copies the modes, flags, app dir, AppInfo and LibraryInfo as JSON. The
 * attachments and the current issue are not part of that JSON.
 */
package com.sysabex.common.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything the hub keeps about one tested app. The SDK fills the modes, flags, app dir, AppInfo
 * and LibraryInfo; attachments and the current issue belong to the hub.
 */
public class PackageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private ActivationMode mActivationMode = ActivationMode.Widget;
    private LockingMode mLockingMode = LockingMode.DisableSysabex;
    private boolean mIsIgnored;
    private String mAppDir;
    /**
     * Starts as an empty AppInfo rather than null, so getAppInfo is non-null unless setAppInfo
     * receives null. Its null package name is what keeps the initial instance from matching
     * anything.
     */
    private AppInfo mAppInfo = new AppInfo();
    /**
     * Has no default and stays null until setLibInfo; while it is null, TransactionConverter
     * writes no lib_info.
     */
    private LibraryInfo mLibraryInfo;
    private boolean mCanRecordVideo;
    private ArrayList<String> mAttachments = new ArrayList<String>();
    private Issue mCurrentIssue;

    public PackageInfo() {
    }

    public ActivationMode getActivationMode() {
        return mActivationMode;
    }

    public void setActivationMode(ActivationMode activationMode) {
        mActivationMode = activationMode;
    }

    public LockingMode getLockingMode() {
        return mLockingMode;
    }

    public void setLockingMode(LockingMode lockingMode) {
        mLockingMode = lockingMode;
    }

    public boolean isIgnored() {
        return mIsIgnored;
    }

    public void setIsIgnored(boolean isIgnored) {
        mIsIgnored = isIgnored;
    }

    public String getAppDir() {
        return mAppDir;
    }

    public void setAppDir(String appDir) {
        mAppDir = appDir;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public LibraryInfo getLibraryInfo() {
        return mLibraryInfo;
    }

    public void setLibInfo(LibraryInfo libInfo) {
        mLibraryInfo = libInfo;
    }

    public boolean canRecordVideo() {
        return mCanRecordVideo;
    }

    public void setCanRecordVideo(boolean canRecordVideo) {
        mCanRecordVideo = canRecordVideo;
    }

    /**
     * Returns the live list, so a caller that changes it changes this object.
     */
    public ArrayList<String> getAttachments() {
        return mAttachments;
    }

    /**
     * Keeps a copy: the hub passes its live path list here and later reloads that list from it.
     */
    public void setAttachments(List<String> attachments) {
        mAttachments = attachments != null ? new ArrayList<String>(attachments) : new ArrayList<String>();
    }

    public Issue getCurrentIssue() {
        return mCurrentIssue;
    }

    public void setCurrentIssue(Issue issue) {
        mCurrentIssue = issue;
    }

    /**
     * Same package name and app id (the app id carries the version). The empty initial instance
     * matches no package.
     */
    public boolean isSamePackage(PackageInfo other) {
        // Each null check returns false, so a null argument, a missing AppInfo or a missing
        // package name never counts as a match.
        if (other == null || mAppInfo == null || other.mAppInfo == null || mAppInfo.getPackageName() == null) {
            return false;
        }
        // Example: two apps named a.b with app ids 5 and 6 differ. Equal package names with both
        // app ids null match, because TextUtils.equals treats two nulls as equal.
        return mAppInfo.getPackageName().equals(other.mAppInfo.getPackageName())
                && TextUtils.equals(mAppInfo.getAppId(), other.mAppInfo.getAppId());
    }
}
