/*
 * Holds the views of one folder row for a RecyclerView adapter: image and foreground layers,
 * initials with their ring, icon, private marker, name, count, a tree toggle and a nested list of
 * subfolders. Extending SwipeViewHolder gives it the start and end swipe views and swipe state,
 * which the superclass constructor looks up before this constructor's own lookups run.
 */
package com.belrafen.notes.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.R;

public class FolderViewHolder extends SwipeViewHolder {

    public final View root;

    public final View body;
    public final View margin;
    public final ImageView image;
    public final ImageView imageForeground;
    public final View initialsRing;
    public final ImageView icon;
    public final TextView initials;
    public final View privateIcon;
    public final TextView name;
    public final TextView count;
    public final TextView treeButtonIcon;
    public final View treeButton;
    public final RecyclerView subfolders;

    /**
     * Starts at -1; nothing in this class reads or changes it.
     */
    public int selectedPosition = -1;

    public FolderViewHolder(View itemView) {
        super(itemView);
        root = itemView;

        body = itemView.findViewById(R.id.folder_body);
        margin = itemView.findViewById(R.id.margin);
        image = itemView.findViewById(R.id.folder_img);
        imageForeground = itemView.findViewById(R.id.folder_img_fg);
        initialsRing = itemView.findViewById(R.id.folder_initials_icon_ring);
        icon = itemView.findViewById(R.id.folder_icon);
        initials = itemView.findViewById(R.id.folder_initials);
        privateIcon = itemView.findViewById(R.id.private_icon);
        name = itemView.findViewById(R.id.folder_name);
        count = itemView.findViewById(R.id.folder_count);
        treeButtonIcon = itemView.findViewById(R.id.tree_button_icon);
        treeButton = itemView.findViewById(R.id.tree_clickable_button);
        // The nested RecyclerView for child folders shows nothing until it is given an adapter and
        // a layout manager.
        subfolders = itemView.findViewById(R.id.subfolders_list);
    }
}
