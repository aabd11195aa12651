/*
 * Builds a Crash report for an app from a Throwable plus log text and extra data. It fills in that
 * app's requirement id and access token from its Storage, the API key and time from UberService,
 * and a DeviceState snapshot.
 */
package com.sysabex.service.utils;

import android.support.annotation.Nullable;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.Crash;
import com.sysabex.service.UberService;
import com.sysabex.service.storage.Storage;
import com.sysabex.service.storage.StorageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHelper
{
    private CrashHelper()
    { }

    @Nullable
    public static Crash getCrash(final String appId, final Throwable error, final String logs,
                                 final ExtraDataMap extraDataMap)
    {
        Storage storage = StorageManager.getInstance().getStorage(appId);

        // No storage registered for appId means no report, so callers must handle null.
        if (storage == null)
        {
            return null;
        }

        Crash crash = Crash.getEmpty();

        crash.setMessage(error.getMessage());

        // StackTrace
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        // Printing into a StringWriter gives the whole trace text, including any causes, as one
        // string.
        error.printStackTrace(printWriter);
        crash.setStackTrace(writer.toString());

        crash.setLogCat(logs);

        crash.setExtraDataMap(extraDataMap);

        // Otherwise the value stays at whatever Crash.getEmpty set.
        if (storage.getCurrentRequirementId() != null)
        {
            crash.setCurrentRequirementId(storage.getCurrentRequirementId());
        }

        crash.setApiKey(UberService.instance().getAppInfo().getApiKey());
        crash.setAppId(appId);
        crash.setAccessToken(storage.getAccessToken());
        crash.setTime(UberService.instance().getCurrentTime());
        crash.setState(DeviceState.getDeviceState());

        return crash;
    }
}
