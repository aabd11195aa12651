/*
 * An immutable name-and-content pair for one attachment; both values are stored exactly as given,
 * with no check or encoding here.
 */
package com.sysabex.common.models;

import java.io.Serializable;

public class AttachmentPair implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mName;
    private final String mContent;

    /**
     * @param name    file name
     * @param content Base64 of the file bytes
     */
    public AttachmentPair(String name, String content) {
        mName = name;
        mContent = content;
    }

    public String getName() {
        return mName;
    }

    public String getContent() {
        return mContent;
    }
}
