package com.belrafen.notes.model;

/**
 * type and position default to -1; the three-argument constructor sets position.
 */
public class MediaSpec {

    private String path;
    private int type = -1;
    private int position = -1;

    public MediaSpec(String path, int type) {
        this.path = path;
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public MediaSpec(String path, int type, int position) {
        this.path = path;
        this.type = type;
        this.position = position;
    }
}
