/*
 * Plain holder filled from a file's parents list; it keeps only id and kind.
 */
package com.dalbevex.tenyear.model.google;

/**
 * A Drive v2 parent reference: the id of a folder holding a file.
 */
public class GoogleDriveParent {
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
