/*
 * Maps test priorities to fixed colors and looks up priority names and test statuses. The lookups
 * search the test schema of the storage kept for the current app's id. Each lookup returns null
 * when the storage, the schema or the needed list is missing, or when nothing matches.
 * UberService.instance() and its app info are used without a null check, so they must exist before
 * any lookup is called.
 */
package com.sysabex.service;

import android.graphics.Color;
import android.support.annotation.Nullable;

import com.sysabex.service.model.TestProperty;
import com.sysabex.service.model.TestStatus;
import com.sysabex.service.storage.Storage;
import com.sysabex.service.storage.StorageManager;

public class RequirementHelper {

    public static int getPriorityColor(int priority) {
        // Priorities 0 to 3 each get their own color. Every other value, including negative ones,
        // falls to the default.
        switch (priority) {
            case 0:
                return Color.rgb(34, 144, 195);
            case 1:
                return Color.rgb(102, 153, 52);
            case 2:
                return Color.rgb(254, 102, 52);
            case 3:
                return Color.rgb(255, 51, 0);
            default:
                return Color.rgb(255, 125, 13); // other priorities
        }
    }

    @Nullable
    public static String getPriorityText(int testPriority) {
        String result = null;
        // The storage is picked by the app id of the running service, so results follow whichever
        // app is current.
        Storage storage = StorageManager.getInstance().getStorage(UberService.instance().getAppInfo().getAppId());
        if (storage == null || storage.getTestSchema() == null
                || storage.getTestSchema().getProperties() == null) {
            return result;
        }
        // The priority is compared with each property's id in a linear scan. The first match wins,
        // and its name is returned.
        for (TestProperty item : storage.getTestSchema().getProperties()) {
            if (item.getId() == testPriority) {
                result = item.getName();
                break;
            }
        }
        return result;
    }

    @Nullable
    public static TestStatus findTestStatusById(int statusId) {
        TestStatus result = null;
        Storage storage = StorageManager.getInstance().getStorage(UberService.instance().getAppInfo().getAppId());
        if (storage == null || storage.getTestSchema() == null
                || storage.getTestSchema().getStatuses() == null) {
            return result;
        }
        // Statuses are scanned in schema order, and the first status with a matching id is
        // returned as the object itself.
        for (TestStatus item : storage.getTestSchema().getStatuses()) {
            if (statusId == item.getId()) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first status in schema order whose isIntermediate() is true. It returns null
     * when there is none or when the schema data is missing.
     */
    public static TestStatus findIndeterminateStatus() {
        TestStatus result = null;
        Storage storage = StorageManager.getInstance().getStorage(UberService.instance().getAppInfo().getAppId());
        if (storage == null || storage.getTestSchema() == null
                || storage.getTestSchema().getStatuses() == null) {
            return result;
        }
        for (TestStatus item : storage.getTestSchema().getStatuses()) {
            if (item.isIntermediate()) {
                result = item;
                break;
            }
        }
        return result;
    }
}
