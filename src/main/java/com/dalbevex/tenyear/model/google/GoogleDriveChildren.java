/*
 * Plain holder filled from a Drive child listing; it keeps only id and kind.
 */
package com.dalbevex.tenyear.model.google;

/**
 * A Drive v2 child reference: the id of a file inside a folder.
 */
public class GoogleDriveChildren {
    private String id;
    private String kind;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
