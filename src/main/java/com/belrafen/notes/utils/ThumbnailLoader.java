/*
 * Background task that prepares a thumbnail for one ImageView, then fills that view, sizes it and
 * wires its click handlers on the UI thread. A caller configures it with one init method plus
 * optional enable/set calls, then executes it with the view. doInBackground tests the resulting
 * flags in a fixed order (raw, video, cloud, untinted, fromUri, audio or file, local GIF, plain
 * image). It returns an ImageLoadState built either by MediaHelper or directly in the branch.
 * onPostExecute branches on that state to start a Glide load, show an icon or set a decoded
 * bitmap, and both phases skip their work once the activity is gone or finishing.
 */
package com.belrafen.notes.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belrafen.notes.ActivityShowNote;
import com.belrafen.notes.BaseActivity;
import com.belrafen.notes.R;
import com.belrafen.notes.model.ImageLoadState;

import java.io.File;
import java.lang.ref.WeakReference;

public class ThumbnailLoader extends AsyncTask<ImageView, Void, ImageLoadState>
{
    /**
     * Held weakly so a pending task does not keep a closed activity or a discarded view reachable;
     * each is re-read and null-checked before use.
     */
    private WeakReference<BaseActivity> activityRef;
    private WeakReference<ImageView> imageRef;
    private String source, description = "";
    private int size, type;
    /**
     * Source-kind flags are set by the init methods and never cleared, so two init calls on one
     * loader combine their flags; remote is read only inside the raw branch of doInBackground.
     */
    private boolean square, centerCrop, preferCache = false, remote = false, fromUri = false, audio = false,
        video = false, file = false, cloud = false, raw = false, clickable = false, tinted = true,
        rounded = false, hasNoteId = false;
    private long noteId;

    /**
     * Sets remote without raw, so unless other flags are set this loader ends at the local-GIF
     * check or at MediaHelper.loadImageThumbnail, not in the remote branch. square copies
     * preferCache.
     */
    public void initDownload(BaseActivity activity, String source, int size, boolean centerCrop, boolean preferCache)
    {
        this.activityRef = new WeakReference<>(activity);
        this.source = source;
        this.size = size;
        this.centerCrop = centerCrop;
        this.preferCache = preferCache;
        this.square = preferCache;
        remote = true;
    }

    public void initRemote(BaseActivity activity, String source, int size, boolean square)
    {
        this.activityRef = new WeakReference<>(activity);
        this.source = source;
        this.size = size;
        remote = true;
        raw = true;
        this.square = square;
    }

    /**
     * fromUri plus raw: MediaHelper.loadVideoUriThumbnail is used when the media pack is present,
     * otherwise a ready fit-mode state is returned.
     */
    public void initCloud(BaseActivity activity, String source, int size, boolean square)
    {
        this.activityRef = new WeakReference<>(activity);
        this.source = source;
        this.size = size;
        fromUri = true;
        raw = true;
        this.square = square;
    }

    public void enableRounded()
    {
        rounded = true;
    }

    /**
     * A size below 0 leaves size and square as they were, so a fresh loader keeps size 0 and a
     * non-square layout.
     */
    public void initUri(BaseActivity activity, String uriStr, int size)
    {
        this.activityRef = new WeakReference<>(activity);
        this.source = uriStr;
        fromUri = true;
        if (size > -1)
        {
            this.size = size;
            this.square = true;
        }
    }

    /**
     * Codes 2 and 12 set audio, 4 and 14 set file, 5 sets cloud, and 12 and 14 also set raw.
     * Because raw is tested first, 12 and 14 get new ImageLoadState(type), 2 and 4 reach the
     * audio-or-file branch, and other codes set no flag and load as plain images.
     */
    public void initByType(BaseActivity activity, String source, int size, int type)
    {
        this.activityRef = new WeakReference<>(activity);
        this.source = source;
        this.size = size;
        this.type = type;
        audio = type == 2 || type == 12;
        file = type == 4 || type == 14;
        cloud = type == 5;
        raw = type == 12 || type == 14;
    }

    public void initVideo(BaseActivity activity, String uri, int size, boolean square)
    {
        this.activityRef = new WeakReference<>(activity);
        this.source = uri;
        this.video = true;
        this.size = size;
        this.square = square;
    }

    public void enableClick()
    {
        clickable = true;
    }

    public void setDescription(String description)
    {
        this.description = description == null ? "" : description;
    }

    public void setNoteId(long noteId)
    {
        hasNoteId = true;
        this.noteId = noteId;
    }

    /**
     * Passing false sends every kind except raw, video and cloud to a no-decode placeholder
     * branch, and grays the audio and file icons in onPostExecute.
     */
    public void setTinted(boolean tinted)
    {
        this.tinted = tinted;
    }

    @Override
    protected ImageLoadState doInBackground(ImageView... imageViews)
    {
        // Only the first view is used; execute must receive at least one.
        imageRef = new WeakReference<>(imageViews[0]);
        ImageLoadState imageLoadState = new ImageLoadState();
        imageLoadState.clearState();
        // When the activity is gone or finishing, the cleared state is returned as is, and
        // onPostExecute, which repeats the check, leaves the view alone.
        Activity activity = activityRef.get();

        if (activity != null && !activity.isFinishing())
        {
            if (raw)
            {
                if (remote)
                {
                    boolean isGalleryFile = false;
                    if (MediaUtils.isGalleryFileUri(source))
                    {
                        // source is rewritten in place, so the Glide loads in onPostExecute use
                        // the images-collection URI too; gallery files also skip the MIME lookup.
                        source = MediaUtils.toImagesPath(source);
                        isGalleryFile = true;
                    }
                    Uri uri = Uri.parse(source);
                    boolean checkGif = !isGalleryFile && AppPreferences.hasOnlinePicsPack;
                    if (checkGif)
                    {
                        // This local type is the resolver's MIME string and shadows the int field;
                        // a null MIME type counts as not a GIF.
                        String type = activity.getContentResolver().getType(uri);
                        checkGif = type != null && type.contains("gif");
                    }
                    if (checkGif)
                    {
                        // animated GIFs are loaded by Glide on the UI thread
                        imageLoadState.markStopped();
                        imageLoadState.markAnimating();
                    }
                    else
                    {
                        imageLoadState = MediaHelper.loadUriThumbnail(activity, uri, size, centerCrop, preferCache, square);
                    }
                }
                else if (fromUri)
                {
                    if (AppPreferences.hasMediaPack)
                    {
                        imageLoadState = MediaHelper.loadVideoUriThumbnail(activity, Uri.parse(source), size, square);
                    }
                    else
                    {
                        imageLoadState.markReady();
                        imageLoadState.setModeFit();
                    }
                }
                else
                {
                    // Raw local items from initByType; without either media pack the state is
                    // switched to fit mode.
                    imageLoadState = new ImageLoadState(type);
                    boolean hasPack = AppPreferences.hasMediaPack || AppPreferences.hasMediaFilesPack;
                    if (!hasPack)
                    {
                        imageLoadState.setModeFit();
                    }

                }
            }
            else if (video)
            {
                // Video is not decoded here; the cancelled state sends onPostExecute to its first
                // branch, which loads source through Glide, or a no-image drawable when in fit
                // mode.
                imageLoadState.markCancelled();
                if (!AppPreferences.hasOnlinePicsPack)
                {
                    imageLoadState.setModeFit();
                }
            }
            else if (cloud)
            {
                imageLoadState.releaseBitmap();
                if (!AppPreferences.hasMediaFilesPack)
                {
                    imageLoadState.setModeFit();
                }
            }
            else if (!tinted)
            {
                if (fromUri)
                {
                    imageLoadState.markReady();
                }
                else if (audio || file)
                {
                    imageLoadState = new ImageLoadState(false, audio);
                }
                imageLoadState.markPlaceholder();
            }
            else if (fromUri)
            {
                if (AppPreferences.hasMediaPack)
                {
                    imageLoadState = MediaHelper.loadVideoThumbnail(activity, source, size);
                }
                else
                {
                    imageLoadState.markReady();
                    imageLoadState.setModeFit();
                }
            }
            else if (audio || file)
            {
                // && binds tighter than ||, so this reads (hasMediaPack && audio) ||
                // (hasMediaFilesPack && file), and only then is the file checked on disk; an audio
                // item without the media pack therefore counts as missing even when the file
                // exists.
                boolean isFileExists = (AppPreferences.hasMediaPack && audio || AppPreferences.hasMediaFilesPack && file) &&
                        new File(source).exists();
                imageLoadState = new ImageLoadState(isFileExists, audio);
            }
            else if (AppPreferences.hasOnlinePicsPack && source.endsWith(".gif"))
            {
                imageLoadState.markLoading();
                if (new File(source).exists())
                {
                    imageLoadState.setModeNone();
                }
                else
                {
                    imageLoadState.setModeFit();
                }
            }
            else
            {
                imageLoadState = MediaHelper.loadImageThumbnail(activity, source, size, centerCrop,
                        preferCache, square);
            }
        }
        return imageLoadState;
    }

    @Override
    protected void onPostExecute(final ImageLoadState state)
    {
        super.onPostExecute(state);
        final BaseActivity activity = activityRef.get();

        if (activity != null && !activity.isFinishing() && imageRef.get() != null)
        {
            // Clears any filter left from earlier use of the view, so only the branches below that
            // set grayColor leave it tinted.
            imageRef.get().setColorFilter(null);

            // Square views get size as their minimum and a center-cropped size×size load; others
            // take the defaultLimit minimum and an uncropped override(size). Fit-mode or
            // placeholder states load the cloud no-image drawable instead of source.
            if (state.isCancelled())
            {
                try
                {
                    if (state.isPlaceholder() || state.isModeFit())
                    {
                        if (square)
                        {
                            imageRef.get().setMinimumWidth(size);
                            imageRef.get().setMinimumHeight(size);
                            Glide.with(activity).load(R.drawable.ic_noimg_cloud_sqr)
                                .thumbnail(0.1f).centerCrop().override(size, size)
                                .error(R.drawable.ic_noimg_cloud_sqr).into(imageRef.get());
                        }
                        else
                        {
                            // Non-square views take their minimum size from
                            // AppPreferences.defaultLimit, while the Glide request still uses
                            // size.
                            imageRef.get().setMinimumWidth(AppPreferences.defaultLimit);
                            imageRef.get().setMinimumHeight(AppPreferences.defaultLimit);
                            Glide.with(activity).load(R.drawable.ic_noimg_cloud)
                                .thumbnail(0.1f).override(size)
                                .error(R.drawable.ic_noimg_cloud).into(imageRef.get());
                        }
                    }
                    else if (square)
                    {
                        imageRef.get().setMinimumWidth(size);
                        imageRef.get().setMinimumHeight(size);
                        Glide.with(activity).load(source)
                                .thumbnail(0.1f).centerCrop().override(size, size)
                                .placeholder(R.drawable.ic_media_online_pic)
                                .error(R.drawable.ic_noimg_cloud_sqr)
                                .into(imageRef.get());
                    }
                    else
                    {
                        imageRef.get().setMinimumWidth(AppPreferences.defaultLimit);
                        imageRef.get().setMinimumHeight(AppPreferences.defaultLimit);
                        Glide.with(activity).load(source)
                                .thumbnail(0.1f).override(size)
                                .placeholder(R.drawable.ic_media_online_pic)
                                .error(R.drawable.ic_noimg_cloud)
                                .into(imageRef.get());
                    }
                }
                catch (IllegalArgumentException ignored) {}
            }
            else if (state.isStopped() && AppPreferences.hasOnlinePicsPack)
            {
                try
                {
                    if (AppPreferences.bigImages)
                    {
                        imageRef.get().setMinimumWidth(size);
                        imageRef.get().setMinimumHeight(size);
                        Glide.with(activity).load(Uri.parse(source))
                            .thumbnail(0.1f).centerCrop().override(size, size)
                            .placeholder(R.drawable.ic_media_online_pic)
                            .error(R.drawable.ic_noimg_sqr)
                            .into(imageRef.get());
                    }
                    else
                    {
                        imageRef.get().setMinimumWidth(AppPreferences.defaultLimit);
                        imageRef.get().setMinimumHeight(AppPreferences.defaultLimit);
                        Glide.with(activity).load(Uri.parse(source))
                            .thumbnail(0.1f).centerCrop().override(size, size)
                            .error(R.drawable.ic_noimg_sqr)
                            .into(imageRef.get());
                    }
                }
                catch (IllegalArgumentException ignored) {}
            }
            else if (state.isLoading() && state.isModeNone() && !state.isPlaceholder())
            {
                try
                {
                    if (square)
                    {
                        imageRef.get().setMinimumWidth(size);
                        imageRef.get().setMinimumHeight(size);
                        try
                        {
                            Glide.with(activity).load(source)
                                .thumbnail(0.1f).centerCrop().override(size, size)
                                .error(R.drawable.ic_noimg_sqr)
                                .into(imageRef.get());
                        }
                        catch (IllegalArgumentException e)
                        {
                            Glide.with(activity).load(R.drawable.ic_noimg_sqr)
                                .override(size, size).error(R.drawable.ic_noimg_sqr)
                                .into(imageRef.get());
                        }
                    }
                    else
                    {
                        imageRef.get().setMinimumWidth(AppPreferences.defaultLimit);
                        imageRef.get().setMinimumHeight(AppPreferences.defaultLimit);
                        Glide.with(activity).load(source)
                            .thumbnail(0.1f).override(size)
                            .error(R.drawable.ic_noimg)
                            .into(imageRef.get());
                    }
                }
                catch (IllegalArgumentException ignored) {}
            }
            else if (!state.isDecoded() && !state.isFailed() && !state.isReleased())
            {
                int iconNoImg = R.drawable.ic_noimg_sqr;
                if (state.isModeFit() || state.isPlaceholder())
                {
                    if (state.isReady())
                    {
                        iconNoImg = R.drawable.ic_novid;
                    }
                    else if (square)
                    {
                        if (rounded)
                        {
                            iconNoImg = R.drawable.ic_noimg_round;
                        }
                    }
                    else
                    {
                        iconNoImg = R.drawable.ic_noimg;
                    }
                    if (square && !rounded)
                    {
                        // Square non-rounded icons get dp2Px padding on each side and a forced
                        // size×size layout with FIT_XY.
                        imageRef.get().setPadding(AppPreferences.dp2Px, AppPreferences.dp2Px,
                                AppPreferences.dp2Px, AppPreferences.dp2Px);
                        ViewGroup.LayoutParams params = imageRef.get().getLayoutParams();
                        params.height = params.width = size;
                        imageRef.get().setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    imageRef.get().setImageResource(iconNoImg);
                }
                else
                {
                    imageRef.get().setImageBitmap(state.getBitmap());
                }
            }
            else
            {
                // Remaining states show a centered icon with size minimums: the audio icon for
                // decoded states, grayed in fit mode or when untinted; the online-file or cloud
                // no-image icon for released ones; otherwise the file icon, replaced by a gray
                // ic_file in fit mode or when untinted.
                if (state.isDecoded())
                {
                    imageRef.get().setImageResource(R.drawable.ic_audio);
                    if (!state.isModeFit() && tinted)
                    {
                        imageRef.get().setColorFilter(null);
                    }
                    else
                    {
                        imageRef.get().setColorFilter(AppPreferences.grayColor);
                    }
                }
                else if (state.isReleased())
                {
                    imageRef.get().setImageResource(R.drawable.ic_media_online_file);
                    if (state.isModeFit())
                    {
                        imageRef.get().setImageResource(R.drawable.ic_noimg_cloud_sqr);
                    }
                    else
                    {
                        imageRef.get().setColorFilter(null);
                    }
                }
                else
                {
                    imageRef.get().setImageResource(R.drawable.ic_media_file);
                    if (state.isModeFit() || !tinted)
                    {
                        imageRef.get().setImageResource(R.drawable.ic_file);
                        imageRef.get().setColorFilter(AppPreferences.grayColor);
                    }
                }
                imageRef.get().setMinimumWidth(size);
                imageRef.get().setMinimumHeight(size);
                imageRef.get().setScaleType(ImageView.ScaleType.CENTER);
            }

            imageRef.get().setVisibility(View.VISIBLE);
            if (clickable)
            {
                imageRef.get().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The final state's flags are passed along so the opener can choose how to
                        // show source; type is 0 unless initByType set it.
                        MediaLoadTask.openMedia(activity, source, type, description,
                                state.isCancelled() || state.isReleased(), state.isAnimating(), state.isModeNone(),
                                state.isPlaceholder());
                    }
                });
            }

            // With a note id, the long press opens ActivityShowNote for that note with request
            // code 5, bringing an existing instance to the front without animation; otherwise it
            // shows the description as a centered toast when it is non-empty. The press is
            // consumed in both cases.
            if (hasNoteId)
            {
                imageRef.get().setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override public boolean onLongClick(View v)
                    {
                        Intent intent = new Intent(activity, ActivityShowNote.class);
                        intent.putExtra("note_id", noteId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        activity.startActivityForResult(intent, 5);
                        return true;
                    }
                });
            }
            else
            {
                imageRef.get().setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override public boolean onLongClick(View v)
                    {
                        if (description != null && !description.isEmpty())
                        {
                            Toast toast = Toast.makeText(activity, description, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                        return true;
                    }
                });
            }
            // Decremented once for each load that reached a live view; loads dropped by the check
            // above leave stateCode unchanged.
            activity.stateCode--;
        }
    }
}
