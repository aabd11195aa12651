/*
 * Declares the service contract that the rest of the code works through. It covers window access
 * and layout params for the Uber button, screen size and orientation, app, package and library
 * info, and lock, activation and authorization state. It also covers the current issue and the
 * senders for screenshot, issue and video-recording intents. The same object hands out a Handler,
 * the Android Service itself and the network connector.
 */
package com.sysabex.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.view.WindowManager;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.Issue;
import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.models.PackageInfo;
import com.sysabex.service.utils.UrlScheme;
import com.sysabex.service.views.UberView;
import com.sysabex.service.webapi.WebAPIv2Listener;

public interface ISysabexService {

    public WindowManager getWindowManager();

    public String getAppDir();

    public WindowManager.LayoutParams getParams();

    public void updateUberButton(WindowManager.LayoutParams params);

    public void removeUberButton();
    public void hideUberButton();

    public ActivationMode getActivationMode();

    public Point getScreenSize();


    public int getCurrentOrientation();

    public boolean getIsLocked();

    public void displayUberButton();

    public AppInfo getAppInfo();

    public PackageInfo getPackageInfo();

    public PackageInfo findRunningPackageByName(String name);

    public void setPackageInfo(PackageInfo packageInfo);

    public void terminate();

    /**
     * Takes a flag that marks whether a screenshot is in progress. It is separate from the method
     * that sends the screenshot intent.
     */
    public void setIsScreenshotInProgress(boolean value);

    public String getAttachDirPath();

    public LibraryInfo getLibInfo();

    public boolean isAuthorized();

    public UberView getUberView();

    public void onCameraClick();

    public void sendScreenshotIntent();

    public void hideUtPage();

    public void showLockScreen(String text, UrlScheme scheme);

    /**
     * Takes the locking mode, activation mode and enabled flag together in one call.
     */
    public void initChanged(LockingMode mode, ActivationMode activationMode, boolean enabled);

    public void makeAuth();

    public void tryStartIntent(Intent intent);

    public Handler getHandler();

    public void updateViewParams(int flags, int screenOrientation);

    public Issue getCurrentIssue();

    public void setUseAdditionalIssueInfo(boolean status);

    public boolean useAdditionalIssueInfo();

    public void sendIssueIntent();

    public void setCurrentIssue(Issue issue);

    public void sendStartRecordVideoIntent();

    public void sendStopRecordVideoIntent();

    /**
     * Returns the platform Service object, which is a Context, for calls that need one.
     */
    Service getAndroidService();

    WebAPIv2Listener getNetworkConnector();

    long getCurrentTime();

}
