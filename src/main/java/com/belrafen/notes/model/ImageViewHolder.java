/*
 * Holds the single image view of one item, found once by id; unlike root, image is not final and
 * may be replaced after construction.
 */
package com.belrafen.notes.model;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notes.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {

    public final View root;
    public ImageView image;

    public ImageViewHolder(View itemView) {
        super(itemView);
        root = itemView;

        image = itemView.findViewById(R.id.cell_img);
    }
}
