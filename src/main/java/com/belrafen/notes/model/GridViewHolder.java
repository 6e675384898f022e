/*
 * Holds the views of one note cell in grid form: title and text, an image with its count badge,
 * mass-delete controls (icon and checkbox), star and private markers, the date, and three
 * highlight views. The constructor resolves every view once by id from the item view, so binding
 * code reads the final fields instead of searching the view tree on each bind.
 */
package com.belrafen.notes.model;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.R;

public class GridViewHolder extends RecyclerView.ViewHolder {

    public final View root;
    public final TextView title;
    public final TextView text;
    public final ImageView image;
    public final TextView imageCount;
    public final View massDelete;
    public final ImageView deleteIcon;
    public final CheckBox deleteCheckBox;
    public final View star;
    public final View privateIcon;
    public final TextView date;
    public final View highlightBorder;
    public final View highlightSolid;
    public final View highlightMargin;

    /**
     * Starts at -1; this class never reads or updates it, so the code that binds the cell decides
     * what it means.
     */
    public int selectedPosition = -1;

    public GridViewHolder(View itemView) {
        super(itemView);
        this.root = itemView;

        title = itemView.findViewById(R.id.grid_title);
        text = itemView.findViewById(R.id.grid_text);
        image = itemView.findViewById(R.id.grid_img);
        imageCount = itemView.findViewById(R.id.grid_img_count);
        massDelete = itemView.findViewById(R.id.grid_mass_delete);
        deleteIcon = itemView.findViewById(R.id.grid_delete_icon);
        deleteCheckBox = itemView.findViewById(R.id.grid_delete_checkbox);
        star = itemView.findViewById(R.id.grid_star);
        privateIcon = itemView.findViewById(R.id.grid_private);
        date = itemView.findViewById(R.id.grid_date);
        highlightBorder = itemView.findViewById(R.id.highlight_border);
        highlightSolid = itemView.findViewById(R.id.highlight_solid);
        highlightMargin = itemView.findViewById(R.id.grid_highlight_img_margin);
    }
}
