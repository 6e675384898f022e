/*
 * Pairs a media path string with a flag telling whether it is remote.
 */
package com.belrafen.notes.model;

public class MediaPath {

    private boolean remote;
    private String path;

    public MediaPath(String path, boolean isRemote) {
        this.path = path;
        this.remote = isRemote;
    }

    public String getPath() {
        return path;
    }

    public boolean isRemote() {
        return remote;
    }
}
