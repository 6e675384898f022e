/*
 * Describes one attached file by id, path, numeric type and display name, with type predicates
 * that delegate to MediaUtils. resolveIcon picks a drawable from the type and the AppPreferences
 * pack flags on its first call and caches it. It also records whether the plain fallback icon was
 * chosen, which isFallback reports.
 */
package com.belrafen.notes.model;

import com.belrafen.notes.R;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.MediaUtils;

public class FileEntry {

    private long id;
    private String path;
    private String name;
    private int type;

    private int iconRes;
    private boolean iconResolved = false;
    private boolean fallbackIcon = false;

    public FileEntry(long id, String path, int type, String name) {
        this.id = id;
        this.path = path;
        this.type = type;
        // An empty name falls back to the text after the last slash, so /notes/a.txt gives a.txt.
        // A path with no slash gives index -1 + 1 = 0, so the whole path is used.
        if (name.isEmpty()) {
            this.name = path.substring(path.lastIndexOf("/") + 1);
        } else {
            this.name = name;
        }
    }

    public int resolveIcon() {
        // The pack flags are read only on this first call, so later pack changes do not alter the
        // cached icon.
        if (!iconResolved) {
            if (isAudio()) {
                this.iconRes = R.drawable.ic_audio;
                if (!AppPreferences.hasMediaPack) {
                    this.fallbackIcon = true;
                }

            } else if (isRemote()) {
                // Remote entries never set fallbackIcon, even when the cloud no-image icon is
                // chosen.
                if (AppPreferences.hasMediaFilesPack) {
                    this.iconRes = R.drawable.ic_media_online_file;
                } else {
                    this.iconRes = R.drawable.ic_noimg_cloud_sqr;
                }

            } else if (AppPreferences.hasMediaFilesPack) {
                this.iconRes = R.drawable.ic_media_file;
            } else {
                this.iconRes = R.drawable.ic_file;
                this.fallbackIcon = true;
            }
            this.iconResolved = true;
        }
        return this.iconRes;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public boolean isImage() {
        return MediaUtils.isMediaType(this.type);
    }

    public boolean isAudio() {
        return MediaUtils.isAudioType(this.type);
    }

    public boolean isDocument() {
        return MediaUtils.isDocumentType(this.type);
    }

    public boolean isRemote() {
        return MediaUtils.isCloudType(this.type);
    }

    public boolean isText() {
        return MediaUtils.isPhotoType(this.type);
    }

    public boolean isArchive() {
        return MediaUtils.isLocalType(this.type);
    }

    public boolean isVideo() {
        return MediaUtils.isVideoType(this.type);
    }

    /**
     * Stays false until resolveIcon has run.
     */
    public boolean isFallback() {
        return fallbackIcon;
    }

}
