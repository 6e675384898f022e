/*
 * Holds the icon, title, file name and preview views of one item, each found once by id in the
 * constructor; it keeps no root field, so the row itself is reached through
 * RecyclerView.ViewHolder's itemView.
 */
package com.belrafen.notes.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.R;

public class UriViewHolder extends RecyclerView.ViewHolder {

    public final ImageView icon;
    public final TextView title;
    public final TextView fileName;
    public final View preview;

    public UriViewHolder(View itemView) {
        super(itemView);

        icon = itemView.findViewById(R.id.uri_icon);
        title = itemView.findViewById(R.id.note_title);
        fileName = itemView.findViewById(R.id.file_name);
        preview = itemView.findViewById(R.id.uri_preview);
    }
}
