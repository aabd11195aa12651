/*
 * Only string constants, with no state and no methods. Because every value is a compile-time
 * constant, classes that use them copy the value in at build time, so a changed value takes effect
 * only after that code is rebuilt. It also changes the key that is both written and read in the
 * JSON.
 */
package com.sysabex.common.models;

/**
 * Represents field in json, used between server and Sysabex SDK
 *
 */
public final class ApiField {

    /**
     * Constant names and values differ in places, such as USER_ID mapping to "uid", so search by
     * the value when matching a JSON payload.
     */
    public final static String SESSION_KEY = "session_key";
    public final static String LOCALE = "locale";
    public final static String TOKEN = "token";
    public final static String UDID = "udid";
    public final static String APP_ID = "app_id";
    public final static String API_KEY = "api_key";
    public final static String USER_ID = "uid";

    public final static String ACCESS_TOKEN = "access_token";
    public final static String STATE_ACTION = "state_action";

    public final static String ISSUE = "issue";
    public final static String MESSAGE = "message";
    public static final String LOG_LEVEL = "log_level";
    public static final String LOGS = "logs";
    public static final String LOG = "log";
    public static final String PAGE = "page";

    public static final String STATUS = "status";
    public static final String REQUIREMENT_ID = "rid";
    public static final String DRAFT = "draft";

    /**
     * Many keys are cut to one or two letters; keep them exactly as they are, since the literal
     * text, not the constant name, is what appears in the JSON.
     */
    public static final String USER = "u";

    public static final String API_VERSION = "a_v";
    public static final String DEVICE_ENV = "device_env";
    public static final String ORDER = "order";
    public static final String RESPONSE_CODE = "response_code";
    public static final String ERROR = "error";
    public static final String TIME_STAMP = "ts";

    public static final String ACTION_TIME = "at";
    public static final String PAYLOAD = "payload";
    public static final String REVISION = "r";

    public static final String PROJECT = "p";
    public static final String ORGANIZATION = "o";
    public static final String UPDATE = "update";
    public static final String UPDATE_AVAILABLE = "update_available";
    public static final String USERS = "users";
    public static final String AUTH_VARIANTS = "auth_variants";
    public static final String ID = "id";

    public static final String ISSUE_TYPES = "it";
    public static final String ISSUE_PRIORITIES = "ip";
    public static final String PAGE_SIZE = "page_size";
    public static final String REQUIREMENTS = "requirements";
    public static final String TEST_SCHEMA = "t";
    public static final String REQUIREMENT = "requirement";
    public static final String DEVICE_STATUS = "device_status";
    public static final String STATUS_MESSAGE = "status_message";

    public static final String URL_SCHEME = "url_scheme";
    /**
     * SCHEMAS and SETTINGS both hold "s", so within one JSON object they address the same entry
     * and a put under either key overwrites the other.
     */
    public static final String SCHEMAS = "s";

    public static final String LOCAL_TIME = "local_time";

    public static final String EXTRA = "extra";
    public static final String FEED_ID_RESPONSE = "fid";
    public static final String PROPERTIES = "props";

    public static final String ACTIVE_TEST = "ta";
    public static final String PAYLOAD_TYPE = "pt";
    public static final String ACTION_ID = "aid";
    public static final String SETTINGS = "s";
    public static final String FEED_ID = "feed_id";

    public static final String OFF = "off";
}
