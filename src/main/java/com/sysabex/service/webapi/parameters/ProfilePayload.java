/*
 * Holds the parts of a profile reply: a logout Schemas, revision, project, organization and user.
 * Each is read in the constructor from a single-letter key of the payload object. The fields are
 * private with getters only, so the bundle does not change after construction, and it can be
 * serialized as one object.
 */
package com.sysabex.service.webapi.parameters;

import com.sysabex.common.utils.JSONSerializeHelper;
import com.sysabex.service.model.Organization;
import com.sysabex.service.model.Project;
import com.sysabex.service.model.Revision;
import com.sysabex.service.model.User;
import com.sysabex.service.webapi.components.IPayload;

import java.io.Serializable;

import org.json.JSONObject;

public class ProfilePayload implements IPayload, Serializable
{
    private Schemas _logoutScheme;
    private Revision _revision;
    private Project _project;
    private Organization _organization;
    private User _user;

    public ProfilePayload(JSONObject payload) throws Exception
    {
        super();

        // Keys "s", "r", "p", "o" and "u" fill the five fields in order. Schemas.fromJson gives
        // null for a null object. Any exception from a parser propagates out of the constructor.
        this._logoutScheme = Schemas.fromJson(JSONSerializeHelper.getJSONObject(payload, "s"));
        this._revision = Revision.fromJson(JSONSerializeHelper.getJSONObject(payload, "r"));
        this._project = Project.fromJson(JSONSerializeHelper.getJSONObject(payload, "p"));
        this._organization = Organization.fromJson(JSONSerializeHelper.getJSONObject(payload, "o"));
        this._user = User.fromJson(JSONSerializeHelper.getJSONObject(payload, "u"));
    }

    public Schemas getLogoutScheme()
    {
        return this._logoutScheme;
    }

    public Revision getRevision()
    {
        return this._revision;
    }

    public Project getProject()
    {
        return this._project;
    }

    public Organization getOrganization()
    {
        return this._organization;
    }

    public User getUser()
    {
        return this._user;
    }
}
