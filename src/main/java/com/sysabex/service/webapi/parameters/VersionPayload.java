/*
 * Stores the result of a version check both as a reply payload and as an ORMLite row in the
 * "version" table. The JSON constructor fills the fields from a reply. The no-argument constructor
 * lets ORMLite create instances when it reads rows, and the setters let callers change each field.
 */
package com.sysabex.service.webapi.parameters;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.sysabex.service.webapi.components.IPayload;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable(tableName = "version")
public class VersionPayload implements IPayload, Serializable
{
    /**
     * Primary key of the row. The JSON constructor never sets it, so it stays 0 until setId is
     * called.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private boolean isNewVersion;

    @DatabaseField
    private boolean isMajorUpdate;

    @DatabaseField
    private String version;

    @DatabaseField
    private String url;

    @DatabaseField
    private String description;

    public VersionPayload() {}

    public VersionPayload(JSONObject jsonObject)
    {
        // A null object leaves both flags false and all three strings null.
        if(jsonObject != null)
        {
            // The opt getters never throw. A missing flag reads as false, and a missing string
            // becomes an empty string rather than null.
            isNewVersion = jsonObject.optBoolean("update_available");
            isMajorUpdate = jsonObject.optBoolean("update_mandatory");
            version = jsonObject.optString("available_version");
            url = jsonObject.optString("url");
            description = jsonObject.optString("description");
        }
    }

    public int getId()
    {
        return id;
    }

    public boolean isNewVersion()
    {
        return isNewVersion;
    }

    public boolean isMajorUpdate()
    {
        return isMajorUpdate;
    }

    public String getVersion()
    {
        return version;
    }

    public String getUrl()
    {
        return url;
    }

    public String getDescription()
    {
        return description;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setNewVersion(boolean isNewVersion)
    {
        this.isNewVersion = isNewVersion;
    }

    public void setMajorUpdate(boolean isMajorUpdate)
    {
        this.isMajorUpdate = isMajorUpdate;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
