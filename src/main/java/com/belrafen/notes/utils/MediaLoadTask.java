/*
 * Loads the preview for one media attachment inside a note layout. doInBackground picks a branch
 * by the numeric media type and reads the AppPreferences pack flags to build an ImageLoadState,
 * possibly decoding a thumbnail into the bitmap field and setting playable. onPostExecute, on the
 * main thread, reads that state to draw a bitmap, a Glide request or a file card with a title. It
 * then wires click and long-click listeners that call openMedia, which either opens the media or
 * shows a toast. loadMedia is a separate blocking helper that returns a state per type,
 * downloading and caching type 3 images.
 */
package com.belrafen.notes.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.notes.ActivityEditNote;
import com.belrafen.notes.BaseActivity;
import com.belrafen.notes.R;
import com.belrafen.notes.model.ImageLoadState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The activity and layout are held through WeakReference so a task outliving its screen does not
 * keep them reachable. Both are rechecked in each phase before use.
 */
public class MediaLoadTask extends AsyncTask<Void, Void, ImageLoadState> {

    private final WeakReference<BaseActivity> activityRef;
    private final WeakReference<ConstraintLayout> layoutRef;

    private final int mediaType;
    private final int size;

    /**
     * bitmap and playable are written in doInBackground and read in onPostExecute and its
     * listeners. AsyncTask runs onPostExecute after doInBackground returns, so the post step sees
     * these values.
     */
    private Bitmap bitmap;
    private boolean playable = false;
    private String path;
    private String caption;
    /**
     * With fullLoad false, most branches only return a placeholder state without touching the
     * file.
     */
    private boolean fullLoad;

    public MediaLoadTask(BaseActivity activity, ConstraintLayout layout, String path,
                         int type, String caption, int size, boolean fullLoad) {
        this.activityRef = new WeakReference<>(activity);
        this.layoutRef = new WeakReference<>(layout);
        this.path = path;
        this.mediaType = type;
        // A null caption becomes empty, so later isEmpty checks and the long-click toast never see
        // null.
        if (caption == null) {
            this.caption = "";
        } else {
            this.caption = caption;
        }
        this.size = size;
        this.fullLoad = fullLoad;
    }

    @Override
    protected ImageLoadState doInBackground(Void... voids) {
        // Starts as a default state, which each branch either marks or replaces with a state from
        // MediaHelper.
        ImageLoadState result = new ImageLoadState();
        BaseActivity activity = activityRef.get();
        // Returns the empty state when the screen is gone or no path was given; onPostExecute
        // checks the activity and layout again before drawing.
        if (activity == null || activity.isFinishing() || layoutRef.get() == null || this.path == null) {
            return result;
        }
        // Read once so every branch of this run uses the same size setting.
        final boolean bigImages = AppPreferences.bigImages;
        if (mediaType == 0) {
            if (fullLoad) {
                // With the online pics pack, a GIF is not decoded here. The state is marked
                // loading and, only if the file exists, mode none, which onPostExecute turns into
                // a Glide load of the path.
                if (AppPreferences.hasOnlinePicsPack && path.endsWith(".gif")) {
                    result = new ImageLoadState();
                    result.markLoading();
                    if (new File(this.path).exists()){
                        result.setModeNone();
                        playable = true;
                    }
                } else {
                    // Other images are decoded from the file path to a thumbnail, and a mode-none
                    // result is what counts as playable.
                    result = MediaHelper.loadImageThumbnail(activity, path, size, false, true, bigImages);
                    bitmap = result.getBitmap();
                    playable = result.isModeNone();
                }
            } else {
                // Not a full load, so only a placeholder; a tap later shows the permits message.
                result.markPlaceholder();
            }
        } else if (mediaType == 1) {
            if (fullLoad) {
                if (AppPreferences.hasMediaPack) {
                    // This branch passes -1 instead of size.
                    result = MediaHelper.loadVideoThumbnail(activity, path, -1);
                    bitmap = result.getBitmap();
                }
                // With no pack or no decoded frame, the state becomes ready with mode 2 and the
                // task is not playable.
                if (bitmap == null) {
                    playable = false;
                    result.setMode(2);
                    result.markReady();
                } else {
                    playable = true;
                }
            } else {
                result.markPlaceholder();
            }
        } else if (mediaType == 2 || mediaType == 4) {
            if (fullLoad) {
                // Type 2 needs the media pack and type 4 the files pack, and both need an existing
                // file. For example, type 4 with the files pack but a deleted file gives playable
                // false.
                playable = ((AppPreferences.hasMediaPack && mediaType == 2)
                        || (AppPreferences.hasMediaFilesPack && mediaType == 4))
                        && new File(this.path).exists();
                // The second argument is true only for type 2.
                result = new ImageLoadState(playable, mediaType == 2);
            } else {
                result.markPlaceholder();
            }
        } else if (mediaType == 3) {
            // The type 3 state is cancelled. onPostExecute then draws it through Glide from the
            // path itself, or from the cloud placeholder when mode is fit.
            result.markCancelled();
            if (AppPreferences.hasOnlinePicsPack) {
                playable = true;
                result.setModeNone();
            } else {
                result.setModeFit();
            }
        } else if (mediaType == 5) {
            // Type 5 is marked released, which draws the online file card; without the files pack,
            // mode fit swaps in the cloud no-image icon.
            result.releaseBitmap();
            if (AppPreferences.hasMediaFilesPack) {
                playable = true;
                result.setModeNone();
            } else {
                result.setModeFit();
            }
        } else if (mediaType == 10) {
            boolean isGif = false;
            boolean isLocalUri = true;
            // Gallery file URIs are rewritten by toImagesPath and counted as non-local, so the GIF
            // check below is skipped for them.
            if (MediaUtils.isGalleryFileUri(this.path)) {
                isLocalUri = false;
                this.path = MediaUtils.toImagesPath(this.path);
            }
            Uri uri = Uri.parse(this.path);
            // The MIME type from the content resolver decides GIF, and a null type counts as not
            // GIF.
            if (isLocalUri && AppPreferences.hasOnlinePicsPack) {
                String type = activity.getContentResolver().getType(uri);
                isGif = type != null && type.contains("gif");
            }
            // A GIF is left undecoded: the state is stopped with mode none, so onPostExecute loads
            // the URI with Glide.
            if (isGif) {
                playable = true;
                result = new ImageLoadState();
                result.markStopped();
                result.setModeNone();
            } else {
                result = MediaHelper.loadUriThumbnail(activity.getApplicationContext(),
                        uri, size, false, true, bigImages);
                bitmap = result.getBitmap();
                playable = result.isModeNone();
            }
        } else if (mediaType == 11) {
            if (AppPreferences.hasMediaPack) {
                // Without big images, the thumbnail is three quarters of size: 400 gives 300.
                // Integer division truncates, so 401 also gives 300.
                int thumbSize = bigImages ? size : size * 3 / 4;
                result = MediaHelper.loadVideoUriThumbnail(activity, Uri.parse(this.path), thumbSize, bigImages);
                bitmap = result.getBitmap();
                playable = result.isModeNone();
            } else {
                // Without the media pack, the state is ready with mode fit, which onPostExecute
                // draws as the no-video icon.
                result.markReady();
                result.setModeFit();
            }
        } else if (MediaUtils.isLocalType(mediaType)) {
            // Other local types build the state from the type itself. playable needs the media
            // pack for audio or the files pack for documents.
            result = new ImageLoadState(this.mediaType);
            playable = (AppPreferences.hasMediaPack && MediaUtils.isAudioType(this.mediaType))
                    || (AppPreferences.hasMediaFilesPack && MediaUtils.isDocumentType(this.mediaType));
            if (playable) {
                result.setModeNone();
            } else {
                result.setModeFit();
            }
        }
        // A type matching no branch returns the default state.
        return result;
    }

    @Override
    protected void onPostExecute(final ImageLoadState loadState) {
        super.onPostExecute(loadState);
        final BaseActivity activity = activityRef.get();
        // The activity or layout may have gone while the background step ran; then nothing is
        // drawn and stateCode is not decremented.
        if (activity == null || activity.isFinishing() || layoutRef.get() == null) {
            return;
        }
        // A size of zero or less skips all drawing, the listeners and the stateCode decrement.
        if (size > 0) {
            final ImageView pic_iv = layoutRef.get().findViewById(R.id.note_pic);
            TextView media_tv = null;
            boolean bigImages = AppPreferences.bigImages;
            try {
                // The type 3 branch marks its state cancelled.
                if (loadState.isCancelled()) {
                    if (loadState.isModeFit()) {
                        // Big images get a square size-by-size center crop with matching minimum
                        // view size; otherwise override(size) bounds the image by size.
                        if (bigImages) {
                            pic_iv.setMinimumWidth(size);
                            pic_iv.setMinimumHeight(size);
                            Glide.with(activity)
                                    .load(R.drawable.ic_noimg_cloud_sqr)
                                    .thumbnail(0.1f)
                                    .centerCrop()
                                    .override(size, size)
                                    .error(R.drawable.ic_noimg_cloud_sqr)
                                    .into(pic_iv);
                        } else {
                            Glide.with(activity)
                                    .load(R.drawable.ic_noimg_cloud)
                                    .thumbnail(0.1f)
                                    .override(size)
                                    .error(R.drawable.ic_noimg_cloud)
                                    .into(pic_iv);
                        }
                    } else {
                        if (bigImages) {
                            pic_iv.setMinimumWidth(size);
                            pic_iv.setMinimumHeight(size);
                            Glide.with(activity)
                                    .load(this.path)
                                    .thumbnail(0.1f)
                                    .centerCrop()
                                    .override(size, size)
                                    .placeholder(R.drawable.ic_media_online_pic)
                                    .error(R.drawable.ic_noimg_cloud_sqr)
                                    .into(pic_iv);
                        } else {
                            Glide.with(activity)
                                    .load(this.path)
                                    .thumbnail(0.1f)
                                    .override(size)
                                    .placeholder(R.drawable.ic_media_online_pic)
                                    .error(R.drawable.ic_noimg_cloud)
                                    .into(pic_iv);
                        }
                    }
                } else if (loadState.isDecoded() || loadState.isFailed() || loadState.isReleased()) {
                    // Decoded, failed and released states draw an icon card with a title rather
                    // than an image. Decoded shows the audio icon, released the online file icon,
                    // and failed the file icon.
                    if (loadState.isDecoded()) {
                        pic_iv.setImageResource(R.drawable.ic_audio);
                        // The gray tint applies under mode fit or a non-full load.
                        if (loadState.isModeFit() || !fullLoad) {
                            pic_iv.setColorFilter(AppPreferences.grayColor);
                        }
                    } else if (loadState.isReleased()) {
                        pic_iv.setImageResource(R.drawable.ic_media_online_file);
                        // Mode fit replaces the online file icon just set with the cloud no-image
                        // icon.
                        if (loadState.isModeFit()) {
                            pic_iv.setImageResource(R.drawable.ic_noimg_cloud_sqr);
                        }
                    } else {
                        pic_iv.setImageResource(R.drawable.ic_media_file);
                        if (loadState.isModeFit() || !fullLoad) {
                            pic_iv.setImageResource(R.drawable.ic_file);
                            pic_iv.setColorFilter(AppPreferences.grayColor);
                        }
                    }
                    // The title view may be absent from the layout; when found, the same listeners
                    // are attached to it below.
                    media_tv = layoutRef.get().findViewById(R.id.media_title);
                    if (media_tv != null) {
                        // title: the caption, else the name queried for a media uri, else the file name
                        String fileName;
                        if (!caption.isEmpty()) {
                            fileName = MediaUtils.lastPathSegment(caption);
                        } else if (loadState.isAnimating() && MediaUtils.isMediaUri(this.path)) {
                            fileName = MediaUtils.queryNameFromColumns(activity, Uri.parse(this.path));
                        } else {
                            fileName = MediaUtils.fileNameFromPath(this.path);
                        }
                        media_tv.setText(fileName);
                        media_tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // In doInBackground, only the type 10 GIF branch marks a state stopped, so the
                    // path is loaded here as a parsed URI.
                    if (loadState.isStopped() && AppPreferences.hasOnlinePicsPack) {
                        if (bigImages) {
                            pic_iv.setMinimumWidth(size);
                            pic_iv.setMinimumHeight(size);
                            Glide.with(activity)
                                    .load(Uri.parse(this.path))
                                    .thumbnail(0.1f)
                                    .centerCrop()
                                    .override(size, size)
                                    .placeholder(R.drawable.ic_media_online_pic)
                                    .error(R.drawable.ic_noimg_sqr)
                                    .into(pic_iv);
                        } else {
                            // Small images use defaultLimit as the minimum width and height
                            // instead of size.
                            pic_iv.setMinimumWidth(AppPreferences.defaultLimit);
                            pic_iv.setMinimumHeight(AppPreferences.defaultLimit);
                            Glide.with(activity)
                                    .load(Uri.parse(this.path))
                                    .thumbnail(0.1f)
                                    .override(size)
                                    .error(R.drawable.ic_noimg)
                                    .into(pic_iv);
                        }
                    } else if (loadState.isLoading() && loadState.isModeNone() && AppPreferences.hasOnlinePicsPack) {
                        // Loading with mode none comes from the type 0 GIF branch when its file
                        // exists; it is loaded from the plain path.
                        if (bigImages) {
                            pic_iv.setMinimumWidth(size);
                            pic_iv.setMinimumHeight(size);
                            Glide.with(activity)
                                    .load(this.path)
                                    .thumbnail(0.1f)
                                    .centerCrop()
                                    .override(size, size)
                                    .placeholder(R.drawable.ic_media_online_pic)
                                    .error(R.drawable.ic_noimg_cloud_sqr)
                                    .into(pic_iv);
                        } else {
                            pic_iv.setMinimumWidth(AppPreferences.defaultLimit);
                            pic_iv.setMinimumHeight(AppPreferences.defaultLimit);
                            Glide.with(activity)
                                    .load(this.path)
                                    .thumbnail(0.1f)
                                    .override(size)
                                    .error(R.drawable.ic_noimg)
                                    .into(pic_iv);
                        }
                    } else {
                        // Under mode fit, a ready state shows the no-video icon and any other
                        // state shows the no-image icon.
                        if (loadState.isModeFit()) {
                            if (loadState.isReady()) {
                                pic_iv.setImageResource(R.drawable.ic_novid);
                            } else {
                                pic_iv.setImageResource(R.drawable.ic_noimg);
                            }
                        } else {
                            // Draws the decoded bitmap, which may be null. The play overlay
                            // appears only for ready states with mode none.
                            pic_iv.setImageBitmap(bitmap);
                            if (loadState.isReady() && loadState.isModeNone() && layoutRef.get() != null) {
                                // The overlay view may be absent from the layout.
                                View playView = layoutRef.get().findViewById(R.id.note_pic_videoplay);
                                if (playView != null) {
                                    playView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
                // Reached by every branch, making the picture and the whole attachment layout
                // visible.
                pic_iv.setVisibility(View.VISIBLE);
                layoutRef.get().setVisibility(View.VISIBLE);

                // Captured now for the listeners. isUnusable is true for cancelled or released
                // states, as the type 3 and 5 branches produce. isInReader is true for a non-full
                // load. playable is cleared under mode fit, so a fit state takes the toast path.
                final boolean isUnusable = loadState.isCancelled() || loadState.isReleased();
                final boolean isInReader = loadState.isPlaceholder();
                final boolean isLoading = loadState.isAnimating();
                playable = playable && !loadState.isModeFit();

                // The click listener first hides the keyboard when shown in the note editor.
                final View.OnClickListener openListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity instanceof ActivityEditNote){
                            ((ActivityEditNote)activity).hideKeyboard();
                        }
                        // playable arrives as isNotFound and isLoading as isContentUri, so a
                        // playable item opens and anything else shows a toast.
                        openMedia(activity, path, mediaType, caption, isUnusable, isLoading, playable, isInReader);
                    }
                };
                final View.OnLongClickListener labelListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // caption is never null after the constructor, so this shows a centered
                        // toast only for a non-empty caption.
                        if (caption != null && !caption.isEmpty()) {
                            Toast t = Toast.makeText(activity, caption, Toast.LENGTH_LONG);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                        return true;
                    }
                };
                // The layout and the title view share the same listeners, so a tap on either opens
                // the media.
                layoutRef.get().setOnClickListener(openListener);
                layoutRef.get().setOnLongClickListener(labelListener);
                if (media_tv != null) {
                    media_tv.setOnClickListener(openListener);
                    media_tv.setOnLongClickListener(labelListener);
                }
                // Decremented once per drawn attachment; an IllegalArgumentException in the
                // drawing above skips it.
                activity.stateCode--;
            } catch (IllegalArgumentException iae) {
            }
        }
    }

    /**
     * Has three outcomes. isNotFound with isUnusable hands the path to any app through
     * ACTION_VIEW. isNotFound alone opens it in-app by type. Otherwise a toast explains why it
     * cannot open.
     */
    public static void openMedia(BaseActivity activity, String path, int type, String caption,
                                 boolean isUnusable, boolean isContentUri, boolean isNotFound, boolean isInReader) {
        if (isNotFound && isUnusable) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(path));
            // Checks for a resolving activity first, since startActivity with no match throws
            // ActivityNotFoundException.
            if (!activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, path), Toast.LENGTH_LONG).show();
            }
        } else if (isNotFound) {
            // Types matching none of the four checks do nothing.
            if (MediaUtils.isPhotoType(type)) {
                MediaHelper.viewImage(activity, path);
            } else if (MediaUtils.isVideoType(type)) {
                MediaHelper.openVideo(activity, path);
            } else if (MediaUtils.isAudioType(type)) {
                MediaHelper.openAudio(activity, path);
            } else if (MediaUtils.isDocumentType(type)) {
                // Documents with isContentUri go to a URI viewer, and others go to openImage with
                // the raw path.
                if (isContentUri) {
                    MediaHelper.openUriWithViewer(activity, Uri.parse(path));
                } else {
                    MediaHelper.openImage(activity, path);
                }
            }
        } else {
            int failMsg = R.string.file_not_found;
            // Taps in the reader show the permits message with an empty path argument.
            if (isInReader) {
                failMsg = R.string.permits_msg_show;
                path = "";
            } else if (!isUnusable) {
                // The caption is prefixed unless the path already contains it. For example,
                // caption scan and path /x/doc.pdf give scan, a newline, then /x/doc.pdf.
                if (!caption.isEmpty() && !path.contains(caption)) {
                    path = caption + "\n" + path;
                } else if (isContentUri && MediaUtils.isMediaUri(path)) {
                    String fileName = MediaUtils.queryNameFromColumns(activity, Uri.parse(path));
                    if (fileName != null && !path.contains(fileName)) {
                        path = fileName + "\n" + path;
                    }
                }
            }
            // failMsg takes the path as its format argument.
            Toast.makeText(activity, activity.getString(failMsg, path), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Blocks while a type 3 image downloads, so it must not run on the main thread. Each call
     * keeps its own result, so concurrent calls do not share it.
     */
    public static ImageLoadState loadMedia(final Activity activity, String text,
                                           final int mediaType, String caption, final int size, boolean fullLoad) {
        ImageLoadState sharedResult;
        // Types 0 and 10 decode a thumbnail directly, from a file path or from a parsed URI.
        if (mediaType == 0) {
            sharedResult = MediaHelper.loadImageThumbnail(activity, text, size, false, true, fullLoad);
        } else if (mediaType == 10) {
            sharedResult = MediaHelper.loadUriThumbnail(activity, Uri.parse(text), size, false, true, fullLoad);
        } else if (mediaType == 3) {
            // The cache name is dwld_, the size, an underscore and the caption's last segment.
            // Size 300 with caption a/b/c.jpg gives dwld_300_c.jpg, so each size is cached
            // separately.
            final String fileName = "dwld_" + size + "_" +
                    (caption.contains("/") ? caption.substring(caption.lastIndexOf("/") + 1) : caption);
            File cachedImage = new File(StorageHelper.getMediaDir(activity), fileName);
            // A cached copy skips the download entirely.
            if (cachedImage.exists()) {
                sharedResult = MediaHelper.loadImageThumbnail(activity, cachedImage.getPath(), size, false, true, fullLoad);
            } else {
                final AtomicReference<ImageLoadState> downloaded = new AtomicReference<>();
                final AtomicBoolean done = new AtomicBoolean(false);
                int waitCount = 0;
                Glide.with(activity)
                        .download(text)
                        .listener(new RequestListener<File>() {
                                   @Override
                                   public boolean onLoadFailed(GlideException e, Object model,
                                                               Target<File> target, boolean isFirstResource) {
                                       // Ends the wait; loadMedia then returns a failed state.
                                       done.set(true);
                                       return false;
                                   }

                                   @Override
                                   public boolean onResourceReady(File resource, Object model,
                                                                  Target<File> target, DataSource dataSource,
                                                                  boolean isFirstResource) {
                                       // If the activity is finishing, downloaded stays null and
                                       // the caller gets a failed state.
                                       if (activity != null && !activity.isFinishing()) {
                                           File imgFile = new File(StorageHelper.getMediaDir(activity), fileName);
                                           // When copying into the media dir fails, the thumbnail
                                           // is decoded from the file Glide downloaded instead.
                                           if (StorageHelper.copyFile(resource, imgFile)) {
                                               downloaded.set(MediaHelper.loadImageThumbnail(activity, imgFile.getPath(), size, false, true, fullLoad));
                                           } else {
                                               downloaded.set(MediaHelper.loadImageThumbnail(activity, resource.getPath(), size, false, true, fullLoad));
                                           }
                                       }
                                       // done is set after downloaded, so the polling loop finds
                                       // the result already stored; the atomics make both visible
                                       // across threads.
                                       done.set(true);
                                       return false;
                                   }
                               }
                        )
                        .submit();
                // wait for the download, giving up after about 10 seconds
                while (!done.get()) {
                    try {
                        // Polls every 250 ms. waitCount passes 10000 only after 41 sleeps, about
                        // 10.25 seconds.
                        if (waitCount > 10000) {
                            done.set(true);
                        } else {
                            Thread.sleep(250);
                            waitCount += 250;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt keeps the interrupt status and stops polling.
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        done.set(true);
                    }
                }
                sharedResult = downloaded.get();
                if (sharedResult == null) {
                    // Failed, timed out, interrupted or activity finishing: callers draw the
                    // file card for a failed state.
                    sharedResult = new ImageLoadState();
                    sharedResult.markFailed();
                }
            }
        } else {
            // Other types get a state marked by type alone, without decoding: video is ready,
            // audio decoded, cloud released, and anything else failed.
            sharedResult = new ImageLoadState();
            if (MediaUtils.isVideoType(mediaType)) {
                sharedResult.markReady();
            } else if (MediaUtils.isAudioType(mediaType)) {
                sharedResult.markDecoded();
            } else if (MediaUtils.isCloudType(mediaType)) {
                sharedResult.releaseBitmap();
            } else {
                sharedResult.markFailed();
            }
        }
        return sharedResult;
    }

}
