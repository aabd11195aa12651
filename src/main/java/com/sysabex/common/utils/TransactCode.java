/*
 * Maps each transaction code number to a named constant and back: getValue gives the number to
 * send, and valueOf(int) decodes a received one. valueOf(int) overloads the enum's built-in
 * valueOf(String), which still looks constants up by name.
 */
package com.sysabex.common.utils;

/**
 * Binder transaction codes between the SDK and the hub. Each value equals the constant's ordinal
 * and lies in FIRST_CALL_TRANSACTION..LAST_CALL_TRANSACTION; UNKNOWN (0) answers any other code.
 * Add new codes at the end only.
 */
public enum TransactCode {
    UNKNOWN(0),
    PACKAGE_INFO(1),
    LIB_INFO(2),
    APP_INFO_CODE(3),
    APP_DIR(4),
    SET_IGNORED(5),
    ACTIVATION_MODE(6),
    LOCKING_MODE(7),
    CRASH(8),
    ISSUE(9),
    SCREENSHOT_SAVED(10),
    VIDEO_RECORDED(11),
    TAKE_SCREENSHOT(12),
    LOGS(13),
    OPEN_UT_PAGE(14),
    HIDE_UT_PAGE(15),
    TERMINATE(16),
    INIT_CHANGED(17),
    SHOW_UT_BUTTON(18),
    HIDE_UT_BUTTON(19),
    IDLE(20),
    UNIDLE(21),
    PACKAGE_INFO_V2(22),
    CRASH_V2(23),
    ISSUE_V2(24),
    LOGS_V2(25),
    INIT_CHANGED_V2(26);

    private final int mValue;

    TransactCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Never null: a code that is not listed here (e.g. a system transaction) gives UNKNOWN.
     */
    public static TransactCode valueOf(int value) {
        for (TransactCode code : values()) {
            // UNKNOWN is skipped in the search, so 0 reaches the fall-through with the same
            // result. Example: valueOf(26) gives INIT_CHANGED_V2, and valueOf(99) gives UNKNOWN.
            if (code.mValue == value && code != UNKNOWN) {
                return code;
            }
        }
        return UNKNOWN;
    }
}
