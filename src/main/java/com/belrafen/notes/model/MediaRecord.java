/*
 * Holds one media item's URI text, date, size and numeric kind, built either from explicit values
 * or from a cursor row. Only the cursor route also reads the optional title and derives the icon
 * from the kind.
 */
package com.belrafen.notes.model;

import android.database.Cursor;
import android.net.Uri;

import com.belrafen.notes.R;
import com.belrafen.notes.utils.MediaUtils;

public class MediaRecord {

    public static int sortOrder = 1;
    public static int counter = 0;

    private String uriText;
    private long dateAdded;
    private String title;
    // 10: Image, 11: Video, 12: Audio
    private int kind;
    private int size;
    private int icon;

    /**
     * Leaves title null and icon 0, since setIconFromKind runs only in the cursor constructor.
     */
    public MediaRecord(String uriText, int size, long dateAdded, int kind) {
        this.uriText = uriText;
        this.dateAdded = dateAdded;
        this.kind = kind;
        this.size = size;
    }

    /**
     * Kinds other than 10, 11 and 12 get the generic media file icon.
     */
    private void setIconFromKind(int kind) {
        if (kind == 10) {
            this.icon = R.drawable.ic_camera;
        } else if (kind == 11) {
            this.icon = R.drawable.ic_video_play;
        } else if (kind == 12) {
            this.icon = R.drawable.ic_audio;
        } else {
            this.icon = R.drawable.ic_media_file;
        }
    }

    /**
     * Parses uriText anew on each call.
     */
    public Uri getUri() {
        return Uri.parse(uriText);
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return size;
    }

    public int getKind() {
        return kind;
    }

    public int getIcon() {
        return icon;
    }

    public String getUriText() {
        return uriText;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getFileName() {
        return MediaUtils.fileNameFromPath(uriText);
    }

    /**
     * Expects columns in a fixed order: URI text at 1, date at 2, kind at 3 and size at 4, with an
     * optional title at 5.
     */
    public MediaRecord(Cursor cursor) {
        cursor.getInt(0);
        this.uriText = cursor.getString(1);
        this.dateAdded = cursor.getLong(2);
        this.kind = cursor.getInt(3);
        setIconFromKind(kind);
        this.size = cursor.getInt(4);
        // With exactly five columns the title stays null.
        if (cursor.getColumnCount() > 5) {
            title = cursor.getString(5);
        }
    }

}
