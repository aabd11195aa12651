/*
 * Six setters fill the fields, and toJson writes them under fixed snake_case keys.
 */
package com.sysabex.common.models;

import com.sysabex.common.utils.IJsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Device state at the time an issue or a crash is reported.
 */
public class DeviceEnvironment implements Serializable, IJsonSerializable {
    private static final long serialVersionUID = 1L;
    /**
     * Primitive fields default to 0, so an unset free RAM, battery level or free space is sent as
     * 0 rather than left out.
     */
    private long mFreeRam;
    private int mBatteryLevel;
    private String mExternalPower;
    private long mFreeSpace;
    private String mNetwork;
    private String mLocation;

    public DeviceEnvironment() {
    }

    public void setFreeRam(long freeRam) {
        mFreeRam = freeRam;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public void setExternalPower(String externalPower) {
        mExternalPower = externalPower;
    }

    public void setFreeSpace(long freeSpace) {
        mFreeSpace = freeSpace;
    }

    public void setNetwork(String network) {
        mNetwork = network;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("free_ram", mFreeRam);
        object.put("battery_level", mBatteryLevel);
        // In org.json a null string removes its key, so an unset external power, network or
        // location is absent from the output.
        object.put("external_power", mExternalPower);
        object.put("free_space", mFreeSpace);
        object.put("network", mNetwork);
        object.put("location", mLocation);
        return object;
    }
}
