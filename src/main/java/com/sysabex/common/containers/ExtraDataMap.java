/*
 * A serializable string-to-string map. put overwrites an existing key, and getHashMap returns the
 * live map, so changes made through it show in the container.
 */
package com.sysabex.common.containers;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Extra fields the tested app adds to an issue or a crash just before it is sent.
 */
public class ExtraDataMap implements Serializable {
    private static final long serialVersionUID = 1L;
    private final HashMap<String, String> mMap = new HashMap<String, String>();

    public ExtraDataMap() {
    }

    public void put(String key, String value) {
        mMap.put(key, value);
    }

    public HashMap<String, String> getHashMap() {
        return mMap;
    }
}
