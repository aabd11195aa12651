/*
 * Process-wide singleton that keeps one Storage per application id in a HashMap, backed by
 * database rows that hold each Storage's JSON snapshot. getStorage serves from the map and
 * otherwise loads and caches the stored JSON. savePayload, saveSessionKey and saveCurrentTest
 * change a Storage and then rewrite its whole snapshot through createOrUpdate. The current-test
 * methods look up the application id through UberService, and the User held here is separate from
 * the one inside each Storage.
 */
package com.sysabex.service.storage;

import android.support.annotation.NonNull;
import android.util.Log;

import com.sysabex.service.UberService;
import com.sysabex.service.db.AppSettingDAO;
import com.sysabex.service.db.DatabaseHelper;
import com.sysabex.service.db.DatabaseHelperFactory;
import com.sysabex.service.model.AppSettings;
import com.sysabex.service.model.Test;
import com.sysabex.service.model.User;
import com.sysabex.service.webapi.parameters.AuthPayload;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageManager {

    private final String TAG = getClass().getSimpleName();
    private static StorageManager mInstance;
    private DatabaseHelper databaseHelper;
    private Map<String, Storage> mStorageMaps;
    /**
     * Held only in memory and never written to the database; it is independent of the user stored
     * in each Storage.
     */
    private User mUser;

    private StorageManager() {
        mStorageMaps = new HashMap<>();
        databaseHelper = DatabaseHelperFactory.getHelper();
    }

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each creating an
     * instance.
     */
    public static StorageManager getInstance() {
        if (mInstance == null) {
            synchronized (StorageManager.class) {
                if (mInstance == null) {
                    mInstance = new StorageManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null when the id is in neither the map nor the database, or when loading fails.
     * Failures are printed and swallowed and nothing is cached, so the next call tries the
     * database again.
     */
    public Storage getStorage(String appId) {
        Storage storage = null;
        if (mStorageMaps.containsKey(appId)) {
            storage = mStorageMaps.get(appId);
        } else {
            try {
                AppSettings appSettings = databaseHelper.getSettingCacheDAO().selectByFeedId(appId);

                if (appSettings != null) {
                    String cache = appSettings.getCache();
                    Log.i(TAG, "Load cached storage");
                    storage = Storage.fromJson(new JSONObject(cache));
                    mStorageMaps.put(appId, storage);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return storage;
    }

    /**
     * Replaces any existing Storage for the id with a fresh one built from the payload, so nothing
     * from the previous session is merged, and then persists it. The given session key also
     * becomes the inactive key.
     */
    public void savePayload(@NonNull String appId, @NonNull String sessionKey,
                            @NonNull AuthPayload payload, long initializeTS) {

        Storage storage = new Storage();
        storage.init(payload, initializeTS);
        storage.setSessionKey(sessionKey, true);
        mStorageMaps.put(appId, storage);
        saveStorage(appId, storage);
    }

    /**
     * Serializes the whole Storage and writes it as one row keyed by the app id. Errors are only
     * printed, so the in-memory map can end up ahead of the database.
     */
    private void saveStorage(@NonNull String appId, @NonNull Storage storage) {
        try {
            String jsonString = storage.toJson();
            AppSettingDAO settingsDAO = databaseHelper.getSettingCacheDAO();
            AppSettings settings = new AppSettings(jsonString, appId);
            settingsDAO.createOrUpdate(settings);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveSessionKey(String appId, String sessionKey) {
        // Reads only the map and does not fall back to the database the way getStorage does, so an
        // id that has not been loaded yet is silently ignored.
        Storage storage = mStorageMaps.get(appId);
        if (storage != null) {
            storage.setSessionKey(sessionKey, true);
            saveStorage(appId, storage);
        }
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public void saveCurrentTest(Test test) {
        String appId = UberService.instance().getAppInfo().getAppId();
        // Goes through getStorage, so a Storage found only in the database is loaded first; if
        // none exists, the test is dropped without being saved.
        Storage storage = getStorage(appId);
        if (storage != null){
            storage.setRequirement(test);
            saveStorage(appId, storage);
        }
    }

    public Test getCurrentTest() {
        Storage storage = getStorage(UberService.instance().getAppInfo().getAppId());
        // Yields null when no Storage exists for the current application id.
        if (storage != null) {
            return storage.getRequirement();
        }

        return null;
    }
}
