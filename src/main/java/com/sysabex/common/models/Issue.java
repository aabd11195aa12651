/*
 * Holds a bug report while it is being written: type and priority ids, subject, description,
 * attachments, an optional requirement id and a device state. Callers fill it through constructors
 * or setters, check completeness with isFull, turn it into a request body with toJson, and then
 * reset it with clear or snapshot it with copyFrom. The attachment list is kept by reference, so
 * clear also empties the caller's own list.
 */
package com.sysabex.common.models;

import android.text.TextUtils;

import com.sysabex.common.utils.IJsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements Serializable, IJsonSerializable {

	private static final long serialVersionUID = 1L;
	private int _tracker;
    private int _priority;
    private String _subject;
    private String _description;
    /**
     * Stored as passed in, not copied, and may be null; toJson treats null like an empty list.
     */
    private List<AttachmentPair> _attachments;
    private Long _rid = null;
    private DeviceEnvironment mState;
    /**
     * Starts true and is not touched by clear or copied by copyFrom, so a copy always reports
     * true.
     */
    private boolean mIsAttached = true;

    public Issue() {
    }

    public Issue(int tracker, int priority, String subject, String description, List<AttachmentPair> attachments) {
        this(tracker, priority, subject, description);
        _attachments = attachments;
    }

    public Issue(int tracker, int priority, String subject, String description) {
        _tracker = tracker;
        _priority = priority;
        _subject = subject;
        _description = description;
    }

    public DeviceEnvironment getState() {
        return mState;
    }

    public boolean getIsAttached() {
        return mIsAttached;
    }

    public void setIsAttached(boolean value) {
        mIsAttached = value;
    }

    public void setState(DeviceEnvironment state) {
        mState = state;
    }

    public void setRequirementId(Long rid) {
        _rid = rid;
    }

    public void setTracker(int tracker) {
        _tracker = tracker;
    }

    public void setPriority(int priority) {
        _priority = priority;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setAttachments(List<AttachmentPair> attachments) {
        _attachments = attachments;
    }

    public int getIssueTypeId() {
        return _tracker;
    }

    public int getPriority() {
        return _priority;
    }

    public String getSummary() {
        return _subject;
    }

    public Long getRequirementId() {
        return _rid;
    }

    public boolean isSummaryEmpty() {
        return TextUtils.isEmpty(getSummary());
    }

    public String getDescription() {
        return _description;
    }

    public boolean isDescriptionEmpty() {
        return TextUtils.isEmpty(getDescription());
    }

    public List<AttachmentPair> getAttachments() {
        return _attachments;
    }

    /**
     * Uses trimmed values, unlike isSummaryEmpty. A subject of three spaces is therefore not
     * empty, yet the issue is not full; both fields need non-whitespace text.
     */
    public boolean isFull() {
        return !TextUtils.isEmpty(getTrimmedValue(_subject)) && !TextUtils.isEmpty(getTrimmedValue(_description));
    }

    public static String getTrimmedValue(String value) {
        return value != null ? value.trim() : null;
    }

    /**
     * Text fields go back to empty strings, not null, and mState and mIsAttached keep their
     * values.
     */
    public void clear() {
        if (_attachments != null) {
            // Cleared in place, so any other holder of this same list sees it emptied.
            _attachments.clear();
        }

        _subject = "";
        _description = "";
        _rid = null;
        _tracker = 0;
        _priority = 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsIssue = new JSONObject();
        try {
            jsIssue.put("tracker", _tracker);
            jsIssue.put("priority", _priority);
            jsIssue.put("subject", _subject);
            jsIssue.put("description", _description);

            // Attachments are written only when there is at least one, each as an object with
            // "file" and "name". JSONObject drops a key whose value is null, so a null subject or
            // description is simply left out.
            if (_attachments != null && _attachments.size() != 0) {
                JSONArray jsAttachments = new JSONArray();

                JSONObject attObject;
                for (int i = 0; i < _attachments.size(); i++) {
                    attObject = new JSONObject();
                    attObject.put("file", _attachments.get(i).getContent());
                    attObject.put("name", _attachments.get(i).getName());

                    jsAttachments.put(attObject);
                }

                jsIssue.put("attachments", jsAttachments);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsIssue;
    }

    /**
     * A null argument gives a blank issue. The attachment list is new, but its elements are shared
     * with the source, and mState and mIsAttached are not carried over.
     */
    public static Issue copyFrom(Issue another) {
        Issue result = new Issue();

        if (another != null) {
            if (another._attachments != null) {
                result._attachments = new ArrayList<AttachmentPair>();
                result._attachments.addAll(another._attachments);
            }

            result._description = another._description;
            result._priority = another._priority;
            result._rid = another._rid;
            result._subject = another._subject;
            result._tracker = another._tracker;
        }
        return result;
    }
}
