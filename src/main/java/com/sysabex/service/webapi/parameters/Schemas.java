/*
 * Holds three URLs (logout, install and open) and converts them to and from JSON under the keys
 * "l", "i" and "o". The output of toJson can therefore be read back by fromJson.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Schemas implements Serializable, IJsonSerializable
{
    /**
     * These shared key names keep fromJson and toJson in step, so changing one changes both the
     * read form and the written form.
     */
    private static final String LOGOUT = "l";
    private static final String INSTALL = "i";
    private static final String OPEN = "o";

    private String mLogoutUrl;
    private String mInstallUrl;
    private String mOpenUrl;


    public Schemas(String logoutUrl, String installUrl, String openUrl)
    {
        mLogoutUrl = logoutUrl;
        mInstallUrl = installUrl;
        mOpenUrl = openUrl;
    }

    public String getLogoutUrl()
    {
        return mLogoutUrl;
    }

    public String getInstallUrl()
    {
        return mInstallUrl;
    }

    public String getOpenUrl()
    {
        return mOpenUrl;
    }

    public static Schemas fromJson(JSONObject obj) throws JSONException {

        // check object
        if(obj == null) {
            // A null input yields null rather than an empty Schemas, so holders such as
            // ProfilePayload may end up with a null scheme.
            return null;
        }

        // create schemas object

        String logoutUrl = JSONSerializeHelper.getString(obj, LOGOUT);
        String installUrl = JSONSerializeHelper.getString(obj, INSTALL);
        String openUrl = JSONSerializeHelper.getString(obj, OPEN);

        return new Schemas(logoutUrl, installUrl, openUrl);
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject object = new JSONObject();
        // org.json's put drops a key whose value is null, so a missing URL is left out instead of
        // being written as null.
        object.put(LOGOUT, mLogoutUrl);
        object.put(INSTALL, mInstallUrl);
        object.put(OPEN, mOpenUrl);
        return object;
    }
}
