/*
 * Plain holder for a name with folder and tag ids, all fixed after construction since no setters
 * exist.
 */
package com.belrafen.notes.model;

/**
 * folderId and tagId default to -1; the three-argument constructor sets tagId.
 */
public class MediaSpec {

    private String name;
    private int folderId = -1;
    private int tagId = -1;

    public MediaSpec(String name, int folderId) {
        this.name = name;
        this.folderId = folderId;
    }

    public int getTagId() {
        return tagId;
    }

    public int getFolderId() {
        return folderId;
    }

    public String getName() {
        return name;
    }

    /**
     * No constructor checks the ids, so any int, -1 included, is stored as given.
     */
    public MediaSpec(String name, int folderId, int tagId) {
        this.name = name;
        this.folderId = folderId;
        this.tagId = tagId;
    }
}
