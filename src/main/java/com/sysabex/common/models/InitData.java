/*
 * A mutable carrier with no JSON of its own; TransactionConverter converts it to and from JSON.
 */
package com.sysabex.common.models;

/**
 * Modes and library version the SDK sends when initialize is called again (INIT_CHANGED_V2).
 * The modes start at the SDK defaults.
 */
public class InitData {
    private ActivationMode mActivationMode = ActivationMode.Widget;
    private LockingMode mLockingMode = LockingMode.DisableSysabex;
    /**
     * Has no default and stays null until set. toInitData sets it from lib_version, giving null
     * when that key is absent.
     */
    private String mLibVersion;

    public InitData() {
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

    public String getLibVersion() {
        return mLibVersion;
    }

    public void setLibVersion(String libVersion) {
        mLibVersion = libVersion;
    }
}
