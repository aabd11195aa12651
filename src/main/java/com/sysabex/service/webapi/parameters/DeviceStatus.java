/*
 * Holds one status code, 69, the same value as ErrorCode.DEVICE_UPDATED.
 */
package com.sysabex.service.webapi.parameters;

public final class DeviceStatus
{
    public static int DEVICE_UPDATED = 69;

    private DeviceStatus() {}
}
