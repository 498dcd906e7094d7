/*
 * Plain holder with one getter and setter per field and no logic. The dates stay as strings, and a
 * caller that needs a time value converts them with GoogleDateTime.
 */
package com.dalbevex.tenyear.model.google;

import java.util.List;

/**
 * A Drive v2 file or folder as the Drive calls return it; dates are RFC 3339 text.
 */
public class GoogleDriveFile {
    private String kind;
    private String id;
    private String title;
    /**
     * Drive tells folders from files by this field.
     */
    private String mimeType;
    private String downloadUrl;
    /**
     * Created and modified dates are both kept as RFC 3339 text.
     */
    private String createdDate;
    private String modifiedDate;
    /**
     * A Drive v2 file can sit in several folders, so this is a list of parent references.
     */
    private List<GoogleDriveParent> parents;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public List<GoogleDriveParent> getParents() {
        return parents;
    }

    public void setParents(List<GoogleDriveParent> parents) {
        this.parents = parents;
    }
}
