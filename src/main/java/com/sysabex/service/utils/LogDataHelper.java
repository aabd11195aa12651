/*
 * Parses one stored log line into LogData, attaching the inactive access token from the current
 * app's Storage.
 */
package com.sysabex.service.utils;

import android.text.TextUtils;

import com.sysabex.common.models.LogData;
import com.sysabex.common.utils.FileUtility;
import com.sysabex.service.UberService;
import com.sysabex.service.storage.Storage;
import com.sysabex.service.storage.StorageManager;

public class LogDataHelper
{
    public static LogData parseLogData(String strLogData)
    {
        // Null or empty input yields null.
        if (TextUtils.isEmpty(strLogData))
        {
            return null;
        }

        LogData logData = null;

        try
        {
            Storage storage = StorageManager.getInstance().getStorage(UberService.instance().getAppInfo().getAppId());
            String token = storage.getInactiveAccessToken();
            strLogData = strLogData.replace(FileUtility.SEPARATOR_NEW_LINE, "");

            // The limit of 4 keeps any further separators inside the last part. Three parts give a
            // record without the trailing number, and four give one with it parsed as a long; any
            // other count leaves null.
            final String[] logParts = strLogData.split(FileUtility.SEPARATOR, 4);

            if (logParts.length == 3)
            {
                logData = new LogData(Long.valueOf(logParts[0]), logParts[1], logParts[2], token);
            }
            else if (logParts.length == 4)
            {
                logData = new LogData(Long.valueOf(logParts[0]), logParts[1], logParts[2], Long.valueOf(logParts[3]), token);
            }
        }
        catch (Throwable ex)
        {
            // Any failure, such as a non-numeric number part, is printed and null is returned.
            ex.printStackTrace();
        }

        return logData;
    }
}
