/*
 * Shows one image full screen from an "imgPath" extra and decodes it at twice the larger screen
 * dimension. It closes on a tap on the image, or at once when no extras arrive.
 */
package com.belrafen.notes.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.belrafen.notes.R;

public class FullscreenImageActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_img);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On a 1080 by 2340 display, this gives imgSize 4680.
        int imgSize = Math.max(metrics.widthPixels, metrics.heightPixels) * 2;

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            String imgUri = intent.getExtras().getString("imgPath");
            ImageView iv = findViewById(R.id.fullscreen_img);
            if (imgUri.startsWith("content://")) {
                iv.setImageBitmap(MediaHelper.loadUriThumbnail(this, Uri.parse(imgUri), imgSize, true, false, false).getBitmap());
            } else {
                iv.setImageBitmap(MediaHelper.loadImageThumbnail(this, imgUri, imgSize, true, false, false).getBitmap());
            }
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

}
