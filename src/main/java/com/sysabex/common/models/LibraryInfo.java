/*
 * Holds version, build, api and type strings in one process-wide instance. getInstance creates
 * that instance empty on first use, and setInstance can replace it.
 */
package com.sysabex.common.models;

import java.io.Serializable;

public class LibraryInfo implements Serializable {
    private String _version;
    private String _build;
    private String _api;
    private String _type;

    private static LibraryInfo mInstance;

    public LibraryInfo() {

    }

    /**
     * A freshly created instance has all fields null until their setters run.
     */
    public static LibraryInfo getInstance() {
        if (mInstance == null) {
            mInstance = new LibraryInfo();
        }
        return mInstance;
    }

    /**
     * References that callers already hold keep pointing at the old instance.
     */
    public static void setInstance(LibraryInfo info) {
        mInstance = info;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    public String getBuild() {
        return _build;
    }

    public void setBuild(String build) {
        _build = build;
    }

    public String getApi() {
        return _api;
    }

    public void setApi(String api) {
        _api = api;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }
}
