/*
 * Carried by PackageInfo and InitData and sent by constant name, so renaming a constant changes
 * the JSON.
 */
package com.sysabex.common.models;

public enum ActivationMode {
    Widget,
    Slider,
    Shake,
    Manual,
    Manually
}
