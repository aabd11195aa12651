/*
 * Converts PackageInfo, InitData and ExtraDataMap to JSON strings and back for the transactions
 * between SDK and hub. Writers build a JSONObject with the key constants below and return its
 * text, or null on a JSONException. Readers go through parse, which turns empty or malformed text
 * into null, and through JSONSerializeHelper, so absent keys read as null or false. putEnum and
 * getEnum tie the wire format to the exact spelling of the enum constants.
 */
package com.sysabex.common.transactions;

import android.text.TextUtils;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.InitData;
import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.models.PackageInfo;
import com.sysabex.common.utils.JSONSerializeHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON of the *_V2 transactions. Enums travel by name; null in gives null out, except
 * toInitData, which falls back to the SDK's default modes.
 */
public final class TransactionConverter {
    /**
     * Top-level keys of the PackageInfo and InitData objects; the writer and the reader must use
     * the same strings.
     */
    private static final String ACTIVATION_MODE = "activation_mode";
    private static final String LOCKING_MODE = "locking_mode";
    private static final String IS_IGNORED = "is_ignored";
    private static final String APP_DIR = "app_dir";
    private static final String CAN_RECORD_VIDEO = "can_record_video";
    private static final String APP_INFO = "app_info";
    private static final String LIB_INFO = "lib_info";
    private static final String LIB_VERSION = "lib_version";

    /**
     * Keys inside the nested app_info object.
     */
    private static final String API_KEY = "api_key";
    private static final String APP_ID = "app_id";
    private static final String PACKAGE_NAME = "package_name";
    private static final String VERSION_CODE = "version_code";
    private static final String VERSION_NAME = "version_name";

    /**
     * Keys inside the nested lib_info object.
     */
    private static final String VERSION = "version";
    private static final String BUILD = "build";
    private static final String API = "api";
    private static final String TYPE = "type";

    private TransactionConverter() {
    }

    public static String toJson(PackageInfo info) {
        if (info == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject();
            putEnum(object, ACTIVATION_MODE, info.getActivationMode());
            putEnum(object, LOCKING_MODE, info.getLockingMode());
            // Booleans are written as JSON true/false and read back with optBoolean, which gives
            // false when the key is absent.
            object.put(IS_IGNORED, info.isIgnored());
            // A null app dir removes the key, and the reader then gets null back.
            object.put(APP_DIR, info.getAppDir());
            object.put(CAN_RECORD_VIDEO, info.canRecordVideo());

            AppInfo appInfo = info.getAppInfo();
            // Without an AppInfo no app_info member is written, and the reader then keeps the new
            // PackageInfo's empty default AppInfo.
            if (appInfo != null) {
                JSONObject jsAppInfo = new JSONObject();
                jsAppInfo.put(API_KEY, appInfo.getApiKey());
                jsAppInfo.put(APP_ID, appInfo.getAppId());
                jsAppInfo.put(PACKAGE_NAME, appInfo.getPackageName());
                jsAppInfo.put(VERSION_CODE, appInfo.getVersionCode());
                jsAppInfo.put(VERSION_NAME, appInfo.getVersionName());
                object.put(APP_INFO, jsAppInfo);
            }

            LibraryInfo libInfo = info.getLibraryInfo();
            if (libInfo != null) {
                JSONObject jsLibInfo = new JSONObject();
                jsLibInfo.put(VERSION, libInfo.getVersion());
                jsLibInfo.put(BUILD, libInfo.getBuild());
                jsLibInfo.put(API, libInfo.getApi());
                jsLibInfo.put(TYPE, libInfo.getType());
                object.put(LIB_INFO, jsLibInfo);
            }
            // Compact JSON text, for example containing "activation_mode":"Widget" and
            // "is_ignored":false.
            return object.toString();
        } catch (JSONException e) {
            // A failure comes back as a null string, not an exception, so callers must handle
            // null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null for null or unparsable JSON. The result always has an AppInfo, a fresh one per call, as
     * the hub keeps one PackageInfo per registered package.
     */
    public static PackageInfo toPackageInfo(String json) {
        JSONObject object = parse(json);
        if (object == null) {
            return null;
        }

        // Starts from PackageInfo's defaults, which getEnum keeps when a mode is missing or
        // misspelled.
        PackageInfo info = new PackageInfo();
        // Example: "activation_mode":"Shake" gives Shake, while "shake" or no key keeps Widget,
        // because valueOf is case-sensitive.
        info.setActivationMode(getEnum(object, ACTIVATION_MODE, ActivationMode.class, info.getActivationMode()));
        info.setLockingMode(getEnum(object, LOCKING_MODE, LockingMode.class, info.getLockingMode()));
        info.setIsIgnored(object.optBoolean(IS_IGNORED));
        info.setAppDir(JSONSerializeHelper.getString(object, APP_DIR));
        info.setCanRecordVideo(object.optBoolean(CAN_RECORD_VIDEO));

        // optJSONObject gives null when app_info is absent or is not an object, which leaves the
        // default AppInfo in place.
        JSONObject jsAppInfo = JSONSerializeHelper.getJSONObject(object, APP_INFO);
        if (jsAppInfo != null) {
            // Each member missing from app_info becomes a null field.
            AppInfo appInfo = new AppInfo();
            appInfo.setApiKey(JSONSerializeHelper.getString(jsAppInfo, API_KEY));
            appInfo.setAppId(JSONSerializeHelper.getString(jsAppInfo, APP_ID));
            appInfo.setPackageName(JSONSerializeHelper.getString(jsAppInfo, PACKAGE_NAME));
            appInfo.setVersionCode(JSONSerializeHelper.getString(jsAppInfo, VERSION_CODE));
            appInfo.setVersionName(JSONSerializeHelper.getString(jsAppInfo, VERSION_NAME));
            info.setAppInfo(appInfo);
        }

        JSONObject jsLibInfo = JSONSerializeHelper.getJSONObject(object, LIB_INFO);
        if (jsLibInfo != null) {
            // Without lib_info the result's LibraryInfo stays null.
            LibraryInfo libInfo = new LibraryInfo();
            libInfo.setVersion(JSONSerializeHelper.getString(jsLibInfo, VERSION));
            libInfo.setBuild(JSONSerializeHelper.getString(jsLibInfo, BUILD));
            libInfo.setApi(JSONSerializeHelper.getString(jsLibInfo, API));
            libInfo.setType(JSONSerializeHelper.getString(jsLibInfo, TYPE));
            info.setLibInfo(libInfo);
        }
        return info;
    }

    public static String toJson(InitData initData) {
        if (initData == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject();
            putEnum(object, ACTIVATION_MODE, initData.getActivationMode());
            putEnum(object, LOCKING_MODE, initData.getLockingMode());
            // A null lib version removes the key, and toInitData then reads it back as null.
            object.put(LIB_VERSION, initData.getLibVersion());
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Never null: the hub reads the result at once. Absent or unknown modes keep InitData's
     * defaults.
     */
    public static InitData toInitData(String json) {
        // Created before parsing, so empty or malformed JSON still yields the default modes.
        InitData initData = new InitData();
        JSONObject object = parse(json);
        if (object != null) {
            initData.setActivationMode(getEnum(object, ACTIVATION_MODE, ActivationMode.class, initData.getActivationMode()));
            initData.setLockingMode(getEnum(object, LOCKING_MODE, LockingMode.class, initData.getLockingMode()));
            initData.setLibVersion(JSONSerializeHelper.getString(object, LIB_VERSION));
        }
        return initData;
    }

    /**
     * A JSON object of the entries; null when there is no map (no listener was set).
     */
    public static String toJson(ExtraDataMap dataMap) {
        if (dataMap == null) {
            return null;
        }
        // Built from the live map at call time; the values are strings, so each entry becomes a
        // JSON string member.
        return new JSONObject(dataMap.getHashMap()).toString();
    }

    /**
     * Copies every member of the object as a string, and returns null for empty or malformed JSON.
     * A number such as 5 is stored as "5", and a JSON null becomes a null entry rather than the
     * text "null".
     */
    public static ExtraDataMap toExtraDataMap(String json) {
        JSONObject object = parse(json);
        if (object == null) {
            return null;
        }

        ExtraDataMap dataMap = new ExtraDataMap();
        // The result is a HashMap, so the key order of the JSON is not kept.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            dataMap.put(key, JSONSerializeHelper.getString(object, key));
        }
        return dataMap;
    }

    private static JSONObject parse(String json) {
        // Null or zero-length text gives null without attempting a parse.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Malformed text is logged and mapped to null, so callers see the same result as for
            // missing input.
            e.printStackTrace();
            return null;
        }
    }

    private static void putEnum(JSONObject object, String key, Enum<?> value) throws JSONException {
        // A null enum leaves the key out, and the reader then falls back to its default.
        if (value != null) {
            object.put(key, value.name());
        }
    }

    private static <T extends Enum<T>> T getEnum(JSONObject object, String key, Class<T> type, T fallback) {
        // getString gives null for a missing key or a JSON null, and that selects the fallback.
        String name = JSONSerializeHelper.getString(object, key);
        if (name == null) {
            return fallback;
        }
        try {
            // Enum.valueOf accepts only the exact constant name; for anything else it throws
            // IllegalArgumentException, which is caught below.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
