/*
 * Locking modes with fixed integer values. parse maps an integer back to a mode, while
 * TransactionConverter uses the constant names instead.
 */
package com.sysabex.common.models;

public enum LockingMode {
    DisableSysabex(0),
    LockApplication(1);

    private final int mValue;

    LockingMode(int value) {
        mValue = value;
    }

    /**
     * An unknown value gives the SDK default, DisableSysabex.
     */
    public static LockingMode parse(int value) {
        for (LockingMode mode : values()) {
            // Example: parse(1) gives LockApplication, and parse(7) falls through to the default.
            if (mode.mValue == value) {
                return mode;
            }
        }
        return DisableSysabex;
    }
}
