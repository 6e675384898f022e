/*
 * Caches the icon and name views of one file row so an adapter can rebind them without repeated
 * lookups; root keeps the whole row view.
 */
package com.belrafen.notes.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.R;

public class FileViewHolder extends RecyclerView.ViewHolder {

    public final View root;
    public final ImageView icon;
    public final TextView name;

    public FileViewHolder(View itemView) {
        super(itemView);
        root = itemView;

        // findViewById returns null when the inflated row lacks this id, so either field can be
        // null.
        icon = itemView.findViewById(R.id.file_icon);
        name = itemView.findViewById(R.id.file_name);
    }
}
