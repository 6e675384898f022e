/*
 * Loads, caches and saves preview bitmaps for image and video media, and hands media files to
 * outside viewer apps. The loaders for file paths and content Uris share one static LRU bitmap
 * cache and one set of failed keys, both built on the first load call. Each loader looks up a key
 * made from the path or Uri plus the size and mode flags, decodes and scales on a miss, and caches
 * the result. When decoding yields nothing, it falls back to a small square JPEG in the thumbs
 * directory, which createImageThumbnail, createThumbnailFile and saveVideoThumbnailFile write
 * under the same file names. The open and view methods cast the given Context to Activity and show
 * a Toast when no app accepts the intent; the other helpers render views and drawables to bitmaps,
 * write PNGs, inflate mosaic layouts and resolve display names.
 */
package com.belrafen.notes.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.belrafen.notes.R;
import com.belrafen.notes.model.ImageLoadState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Static-only helper; all state lives in the static cache, failure set and date format below, with
 * no locking around them.
 */
public class MediaHelper {

    /**
     * Stays null until the first loadUriThumbnail, loadVideoThumbnail, loadImageThumbnail or
     * loadVideoUriThumbnail call runs initThumbnailCache; keys combine a path or "URI_"/"URI_V_"
     * prefix with mode suffixes such as "_full", "_exact", "_crop", "_mini" and "_th_<size>".
     */
    private static LruCache<String, Bitmap> thumbnailCache;
    /**
     * Holds cache keys whose decode or thumbnail lookup produced no bitmap, so later calls skip
     * the costly decode; it is separate from the LRU cache and is not trimmed by it.
     */
    private static HashSet<String> failedKeys;

    /**
     * Built on the first createMediaFileName call and reused after that.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * Swaps in a fresh empty set, so every item that failed before is tried again on its next
     * load; the bitmap cache itself is untouched.
     */
    public static void resetFailedKeys() {
        failedKeys = new HashSet<>();
    }

    private static void initThumbnailCache() {
        // Capacity is in kilobytes: one eighth of the maximum heap, e.g. a 256 MB heap gives
        // 262144 KB / 8 = 32768 KB, and sizeOf below reports each bitmap in the same KB unit so
        // the two compare directly.
        thumbnailCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024L) / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Integer division makes a bitmap smaller than 1 KB count as 0 toward the
                // capacity.
                return value.getByteCount() / 1024;
            }
        };
        // A new cache always starts with an empty failure set, so failures are not kept past a
        // cache rebuild.
        resetFailedKeys();
    }

    public static Bundle createVideoFileBundle(Context context) {
        File videoFile = new File(StorageHelper.getMediaDirectory(context, 1), createMediaFileName(false));
        Bundle message = new Bundle();
        message.putString("path", videoFile.getAbsolutePath());
        message.putParcelable("uri", Uri.fromFile(videoFile));
        return message;
    }

    /**
     * Content Uris are used as given; plain paths go through the app's FileProvider authority,
     * which throws IllegalArgumentException for files outside its configured roots and so lands in
     * the failure Toast.
     */
    static void openImage(Context context, String imgPath) {
        boolean failed = false;
        Uri imgUri = Uri.EMPTY;

        if (MediaUtils.isContentUri(imgPath)) {
            imgUri = Uri.parse(imgPath);

        } else {
            File imgFile = new File(imgPath);
            try {
                imgUri = FileProvider.getUriForFile(context, "com.belrafen.notes.provider", imgFile);
            } catch (IllegalArgumentException e) {
                failed = true;
            }
        }

        if (!failed) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from the resolver for the final Uri; if it returns null, the
            // intent carries no type.
            intent.setDataAndType(imgUri, context.getContentResolver().getType(imgUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Checks that some activity resolves the intent before starting it, so a missing
            // viewer becomes a Toast instead of an ActivityNotFoundException.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);

            if (!resInfoList.isEmpty()) {
                try {
                    ((Activity) context).startActivityForResult(intent, 4);
                    // Returning here skips the failure Toast at the end once a viewer has started.
                    return;
                } catch (SecurityException e) {
                    // A SecurityException shows its own message and leaves failed false, so the
                    // generic "no app" Toast is not shown on top of it.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    failed = true;
                }
            } else {
                failed = true;
            }
        }

        if (failed) {
            // The message includes the original path and the resolver's MIME type, which reads
            // "null" when the type is unknown or the Uri is still Uri.EMPTY.
            Toast.makeText(context, context.getString(R.string.no_app_for_intent, imgPath + " (" + context.getContentResolver().getType(imgUri) + ")"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike openImage, a missing or failing viewer falls back to the in-app
     * FullscreenImageActivity rather than a Toast; only Uri-building errors produce a Toast.
     */
    public static void viewImage(Context context, String path) {
        String errorMsg = "";
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        PackageManager packageManager = context.getPackageManager();

        // Only an upper-case ".JPG" ending is rewritten, e.g. "a/B.JPG" becomes "a/B.jpg"; the
        // regex is anchored at the end, and the rewritten path is what every later step, including
        // the fallback activity, receives.
        if (path.endsWith(".JPG")) {
            path = path.replaceAll("JPG$", "jpg");
        }

        try {
            if (path.startsWith("content://")) {
                intent.setData(Uri.parse(path));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setData(FileProvider.getUriForFile(context, "com.belrafen.notes.provider", new File(path)));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.parse("file://" + path), "image/*");
                }
            }

        } catch (IllegalArgumentException e) {
            errorMsg = "ERROR: " + e.getMessage();
        } catch (SecurityException e) {
            errorMsg = "ERROR: " + e.getMessage();
        }

        // An empty errorMsg is the only success signal from the Uri-building step above.
        if (errorMsg.isEmpty()) {
            List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, 0);
            // When no activity resolves the intent or starting it throws, the image opens in
            // FullscreenImageActivity under the same request code 13.
            if (!resInfoList.isEmpty()) {
                try {
                    ((Activity) context).startActivityForResult(intent, 13);
                } catch (Exception exc) {
                    startFullscreenImage(context, path);
                }
            } else {
                startFullscreenImage(context, path);
            }

        } else {
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    static void openVideo(Context context, String imgPath) {
        boolean failed = false;
        Uri imgUri = Uri.EMPTY;

        if (MediaUtils.isContentUri(imgPath)) {
            imgUri = Uri.parse(imgPath);

        } else {
            File imgFile = new File(imgPath);
            try {
                imgUri = FileProvider.getUriForFile(context, "com.belrafen.notes.provider", imgFile);
            } catch (IllegalArgumentException e) {
                failed = true;
            }
        }

        if (!failed) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(imgUri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);

            if (!resInfoList.isEmpty()) {
                try {
                    ((Activity) context).startActivityForResult(intent, 1);
                    return;
                } catch (SecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    failed = true;
                }
            } else {
                failed = true;
            }
        }

        if (failed) {
            Toast.makeText(context, context.getString(R.string.no_app_for_intent, imgPath + " (" + context.getContentResolver().getType(imgUri) + ")"), Toast.LENGTH_LONG).show();
        }
    }

    static void openAudio(Context context, String imgPath) {
        boolean failed = false;
        Uri imgUri = Uri.EMPTY;

        if (MediaUtils.isContentUri(imgPath)) {
            imgUri = Uri.parse(imgPath);

        } else {
            File imgFile = new File(imgPath);
            try {
                imgUri = FileProvider.getUriForFile(context, "com.belrafen.notes.provider", imgFile);
            } catch (IllegalArgumentException e) {
                failed = true;
            }
        }

        if (!failed) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(imgUri, "audio/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);

            if (!resInfoList.isEmpty()) {
                try {
                    ((Activity) context).startActivityForResult(intent, 2);
                    return;
                } catch (SecurityException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    failed = true;
                }
            } else {
                failed = true;
            }
        }

        if (failed) {
            Toast.makeText(context, context.getString(R.string.no_app_for_intent, imgPath + " (" + context.getContentResolver().getType(imgUri) + ")"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names have one-second resolution in local time, "IMG_<yyyyMMdd_HHmmss>.jpg" or
     * "VID_<yyyyMMdd_HHmmss>.mp4", so two calls within the same second return the same name.
     */
    public static String createMediaFileName(boolean isImage) {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        }

        String timeStamp = dateFormat.format(new Date());

        if (isImage) {
            return "IMG_" + timeStamp + ".jpg";
        } else {
            return "VID_" + timeStamp + ".mp4";
        }
    }

    /**
     * Image counterpart of createVideoFileBundle; it uses media directory 0 and a .jpg name, and
     * still creates no file.
     */
    public static Bundle createImageFileBundle(Context context) {
        File imgFile = new File(StorageHelper.getMediaDirectory(context, 0), createMediaFileName(true));
        Bundle message = new Bundle();
        message.putString("path", imgFile.getAbsolutePath());
        message.putParcelable("uri", Uri.fromFile(imgFile));
        return message;
    }

    /**
     * Passes the path under the "imgPath" extra and uses the same request code 13 as viewImage, so
     * a caller's result handling sees both routes alike.
     */
    private static void startFullscreenImage(Context context, String path) {
        Intent intent = new Intent(context, FullscreenImageActivity.class);
        intent.putExtra("imgPath", path);
        ((Activity) context).startActivityForResult(intent, 13);
    }

    /**
     * Returns the bitmap in one of three ways: from the cache, by decoding the Uri
     * (ContentResolver.loadThumbnail on API 29+, sampled BitmapFactory decoding before that), or
     * from a thumbnail file as the last fallback. Pre-29, a plain thumbnail (no fullscreen, exact
     * or crop flag) is decoded at a reduced size.
     */
    public static ImageLoadState loadUriThumbnail(Context context, Uri imageUri, int imageSize, boolean isFullscreen, boolean noTransform, boolean cropCenter) {
        Bitmap bitmap = null;
        Bitmap bitmapTh = null;
        ImageLoadState image;

        if (thumbnailCache == null) {
            initThumbnailCache();
        }
        // Entries are keyed by the Uri's last path segment only, so Uris that end in the same
        // segment share cache entries and failure marks.
        String key = "URI_" + imageUri.getLastPathSegment();
        String keyM = key;

        // keyM is the cache key for this variant, e.g. base "URI_42" with cropCenter and size 300
        // gives "URI_42_crop_300", and fullscreen gives "URI_42_full"; the size is not part of the
        // fullscreen key.
        if (isFullscreen) {
            keyM += "_full";

        } else {
            if (noTransform) {
                keyM += "_exact";
            }
            if (cropCenter) {
                keyM += "_crop";
            }
            keyM += "_" + imageSize;
        }

        bitmap = thumbnailCache.get(keyM);
        // The failure check uses the base key, so one failed decode blocks every size and mode
        // variant of that Uri until resetFailedKeys.
        if (bitmap == null && !failedKeys.contains(key)) {

            try {
                BitmapFactory.Options options;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Size thumbnailSize = new Size(imageSize, imageSize);
                    // The resolver is asked for a thumbnail bounded by an imageSize square; with
                    // neither noTransform nor cropCenter set, this bitmap is used as returned.
                    bitmap = context.getContentResolver().loadThumbnail(imageUri, thumbnailSize, null);

                    if (noTransform || cropCenter) {
                        // Rescaling is only needed when both sides exceed the target; if either
                        // side is smaller, it is fetched again at twice the size so that scaling
                        // down still fills the target, e.g. 200 requested and 200x150 returned
                        // leads to a 400x400 request.
                        boolean doScale = bitmap.getWidth() > imageSize && bitmap.getHeight() > imageSize;
                        if (bitmap.getWidth() < imageSize || bitmap.getHeight() < imageSize) {
                            Size largerSize = new Size(imageSize * 2, imageSize * 2);
                            bitmap = context.getContentResolver().loadThumbnail(imageUri, largerSize, null);
                            doScale = true;
                        }
                        if (doScale) {
                            float scale;
                            // Fit scales the longest side to imageSize; otherwise the shortest
                            // side reaches imageSize and the overflow is cut away by
                            // cropCenterSquare later. For a 400x300 bitmap and size 200, fit gives
                            // 0.5 and 200x150, while crop gives 0.667 and 267x200.
                            if (noTransform && !cropCenter) {
                                scale = ((float) imageSize * 1.0f) / Math.max(bitmap.getWidth(),
                                        bitmap.getHeight());
                            } else { // cropCenter == true
                                scale = ((float) imageSize * 1.0f) / Math.min(bitmap.getWidth(),
                                        bitmap.getHeight());
                            }
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    Math.round(bitmap.getWidth() * scale),
                                    Math.round(bitmap.getHeight() * scale), false);
                        }
                    }

                } else {
                    options = new BitmapFactory.Options();
                    // The first decode reads only the bounds into options.outWidth and outHeight;
                    // no pixels are allocated.
                    options.inJustDecodeBounds = true;

                    InputStream inputStream = null;

                    // check image size
                    boolean failed = false;
                    // Any caught failure here leaves failed true, skips decoding, and lets the
                    // null bitmap reach the failure branch that marks the base key.
                    try {
                        inputStream = context.getApplicationContext().getContentResolver().openInputStream(imageUri);
                        BitmapFactory.decodeStream(inputStream, null, options);
                    } catch (NullPointerException e) {
                        failed = true;
                    } catch (UnsupportedOperationException e) {
                        StorageHelper.logMessage(context, "DImg", "Unsupported operation " + imageUri.toString() + " -- " + e.getMessage());
                        failed = true;
                    } catch (IllegalStateException e) {
                        StorageHelper.logMessage(context, "DImg", "Illegal state: " + imageUri.toString() + " -- " + e.getMessage());
                        failed = true;
                    } catch (SecurityException e) {
                        StorageHelper.logMessage(context, "DImg", "SecurityException: " + imageUri.toString() + " -- " + e.getMessage());
                        failed = true;
                    }
                    // This stream is closed before the pixel decode, which opens a new one because
                    // the bounds pass has used it up.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }

                    if (!failed) {
                        // A plain thumbnail targets a third of imageSize, doubled for portrait
                        // images (height more than 1.5 times width); e.g. size 300 gives 100, or
                        // 200 for a 1000x2000 image.
                        int exactSize = imageSize;
                        if (!isFullscreen && !noTransform && !cropCenter) {
                            exactSize = imageSize / 3;
                            if ((options.outHeight * 2 / 3) > options.outWidth) {
                                exactSize *= 2;
                            }
                        }

                        // The power-of-two sample size doubles while halving still leaves both
                        // sides at least exactSize; for 4000x3000 and exactSize 100 it goes 1, 2,
                        // 4, 8, 16 and stops because 3000/16/2 = 93, so the decode is 250x187.
                        int scale = 1;
                        while (options.outWidth / scale / 2 >= exactSize
                                && options.outHeight / scale / 2 >= exactSize) {
                            scale *= 2;
                        }

                        // Without cropping, a sampled image still larger than imageSize is decoded
                        // at twice the sampled size and scaled down exactly afterwards; in the
                        // example, a size of 200 sees 250 > 200 and drops the sample to 8, which
                        // decodes 500x375.
                        boolean doScale = !cropCenter && ((options.outWidth / scale) > imageSize
                                || (options.outHeight / scale) > imageSize);
                        if (doScale) {
                            scale = scale / 2;
                            if (scale == 0) {
                                scale = 1;
                            }
                        }
                        // from here on the reduced size is used, also for cropping and the fallback thumbnail
                        imageSize = exactSize;

                        try {
                            // Three streams are opened in total (bounds, pixels, EXIF), because
                            // each read uses up its stream.
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = scale;
                            int orientation = 1;
                            // An OutOfMemoryError in this block is swallowed, leaving bitmap null
                            // (or the orientation at 1), so the call ends in the failure or
                            // thumbnail-file path.
                            try {
                                inputStream = context.getContentResolver().openInputStream(imageUri);
                                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                inputStream = context.getContentResolver().openInputStream(imageUri);
                                if (inputStream != null) {
                                    ExifInterface exif = new ExifInterface(inputStream);
                                    orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                                }
                            } catch (OutOfMemoryError e) {
                            } finally {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }

                            if (bitmap != null) {
                                // Only EXIF values 3, 6 and 8 add a rotation; any other non-normal
                                // value, such as a mirrored orientation, reaches createBitmap with
                                // an identity matrix and yields an unrotated copy.
                                if (orientation != 1) {
                                    Matrix matrix = new Matrix();
                                    switch (orientation) {
                                        case ExifInterface.ORIENTATION_ROTATE_90:
                                            matrix.postRotate(90);
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_180:
                                            matrix.postRotate(180);
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_270:
                                            matrix.postRotate(270);
                                            break;
                                    }
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                }

                                // By this point imageSize already holds the reduced exactSize, so
                                // fit scales the longest side to it, and the other branch scales
                                // the shortest side to it, ready for cropping.
                                if (noTransform && !cropCenter) { // fit inside box
                                    float scaleToFit = ((float) imageSize * 1.0f) / Math.max(bitmap.getWidth(), bitmap.getHeight());
                                    bitmap = Bitmap.createScaledBitmap(bitmap,
                                            Math.round(bitmap.getWidth() * scaleToFit),
                                            Math.round(bitmap.getHeight() * scaleToFit), false);
                                } else if (doScale || cropCenter) {
                                    float scaleToFit = ((float) imageSize * 1.0f) / Math.min(bitmap.getWidth(), bitmap.getHeight());
                                    bitmap = Bitmap.createScaledBitmap(bitmap,
                                            Math.round(bitmap.getWidth() * scaleToFit),
                                            Math.round(bitmap.getHeight() * scaleToFit), false);
                                }
                            }
                        } catch (OutOfMemoryError e) {
                        }
                    } // !failed
                }

                // On success the bitmap is cropped to an imageSize square when cropCenter is set,
                // wrapped with mode 0 and cached under the variant key; an empty result gets mode
                // 2 and marks the base key as failed.
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    if (cropCenter) {
                        bitmap = MediaHelper.cropCenterSquare(context, bitmap, imageSize);
                    }
                    image = new ImageLoadState(bitmap, 0);
                    thumbnailCache.put(keyM, bitmap);

                } else {
                    image = new ImageLoadState(null, 2);
                    failedKeys.add(key);
                }

            } catch (IOException e) {
                image = new ImageLoadState();
            } catch (SecurityException e) {
                image = new ImageLoadState();
            }

        } else {
            // Reached both on a cache hit and when the base key is marked failed; in the second
            // case, bitmap is null and the thumbnail-file fallback below takes over.
            image = new ImageLoadState(bitmap, 0);
        }

        if (bitmap == null) {
            // The fallback key adds "_th_" and the size, which pre-29 is the reduced size, to the
            // variant key, e.g. "URI_42_crop_300_th_300".
            keyM = keyM + "_th_" + imageSize;
            bitmapTh = thumbnailCache.get(keyM);
            if (bitmapTh != null) {
                image = new ImageLoadState(bitmapTh, 1);

            } else if (!failedKeys.contains(keyM)) {
                // Passes true so that the thumbnail file name comes from the Uri's last segment
                // ("th_ms_<segment>" when it has no dot), which matches how createThumbnailFile
                // names its files.
                image = loadCachedThumbnail(context, imageUri.toString(), imageSize, true);
                // When isModeFit reports true, the fallback key is marked failed; otherwise the
                // loaded thumbnail is cached under it.
                if (image.isModeFit()) {
                    failedKeys.add(keyM);

                } else {
                    thumbnailCache.put(keyM, image.getBitmap());
                }

            } else {
                image = new ImageLoadState();
            }
        }

        // Every return path goes through clearState and markAnimating, including cache hits and
        // empty results.
        image.clearState();
        image.markAnimating();
        return image;
    }

    /**
     * Unlike openImage, the Uri must already be shareable; the type comes from the resolver, and
     * the failure Toast shows only that type.
     */
    static void openUriWithViewer(Context context, Uri fileUri) {
        int retCode = 0;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = context.getContentResolver().getType(fileUri);
        intent.setDataAndType(fileUri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);

        if (!resInfoList.isEmpty()) {
            try {
                ((Activity) context).startActivityForResult(intent, 4);
            } catch (SecurityException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                retCode = 1;
            }
        } else {
            retCode = 1;
        }

        if (retCode > 0) {
            Toast.makeText(context, context.getString(R.string.no_app_for_intent, type), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keys are the path plus "_crop<size>" when the size is positive and "_mini" when it equals
     * AppPreferences.minithumbPx, e.g. "/v/a.mp4_crop300_mini"; a size of 0 leaves the key as the
     * bare path and skips cropping.
     */
    public static ImageLoadState loadVideoThumbnail(Context context, String videoPath, int imageSize) {
        ImageLoadState image = new ImageLoadState();
        Bitmap bitmap = null;
        Bitmap bitmapTh = null;
        if (thumbnailCache == null) {
            initThumbnailCache();
        }
        String key = videoPath;
        if (imageSize > 0) {
            key += "_crop" + imageSize;
        }
        boolean isMiniThumb = imageSize > 0 && imageSize == AppPreferences.minithumbPx;
        if (isMiniThumb) {
            key += "_mini";
        }

        bitmap = thumbnailCache.get(key);
        if (bitmap == null) {
            boolean saveWasDone = false;

            // getDimension returns pixels as a float; sizes above the minithumb dimension use a
            // full-screen frame, scaled so the shortest side equals imageSize and stamped with a
            // centered play icon, while smaller sizes use the mini frame unscaled and cropped
            // further down.
            if (imageSize > 0 && imageSize > context.getResources().getDimension(R.dimen.minithumb)) {
                bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    float scale = ((float) imageSize * 1.0f) / Math.min(bitmap.getWidth(),
                            bitmap.getHeight());
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            Math.round(bitmap.getWidth() * scale),
                            Math.round(bitmap.getHeight() * scale), false);
                    bitmap = drawCentered(bitmap, loadResourceBitmap(context, R.drawable.ic_video_play));
                }
                image = new ImageLoadState(bitmap, 0);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                image = new ImageLoadState(bitmap, 0);
            }

            // The main key is never checked against failedKeys; only this fallback key is, and
            // reassigning key means that the cache write further down uses the fallback key.
            if (bitmap == null) {
                key = videoPath + "_th";
                if (isMiniThumb) {
                    key += "_mini";
                }
                if (failedKeys.contains(key)) {
                    image = new ImageLoadState();
                } else {
                    bitmap = thumbnailCache.get(key);
                    if (bitmap == null) {
                        // Passes false, so the file name follows the "th_<name without extension>"
                        // rule that saveVideoThumbnailFile and createImageThumbnail also use.
                        image = loadCachedThumbnail(context, videoPath, imageSize, false);
                        // isModeCrop and isModeFit decide the outcome: crop without fit stamps the
                        // play icon onto the loaded thumbnail, crop with fit skips caching, and no
                        // crop marks the fallback key as failed.
                        if (image.isModeCrop()) {
                            if (!image.isModeFit()) {
                                bitmapTh = loadResourceBitmap(context, R.drawable.ic_video_play);
                                bitmap = image.getBitmap();
                                // drawCentered draws onto the bitmap in place, so its return value
                                // is not needed here.
                                drawCentered(bitmap, bitmapTh);
                                image.setBitmap(bitmap);
                            } else {
                                saveWasDone = true;
                            }
                        } else {
                            failedKeys.add(key);
                            saveWasDone = true;
                        }
                    } else {
                        // A cached fallback bitmap is returned with mode 1 and is not cached
                        // again.
                        image = new ImageLoadState(bitmap, 1);
                        saveWasDone = true;
                    }
                }

            }

            if (bitmap != null) {
                // For a positive size, the result is cropped to a size-by-size square before it is
                // cached.
                if (imageSize > 0) {
                    bitmap = MediaHelper.cropCenterSquare(context, bitmap, imageSize);
                    image.setBitmap(bitmap);
                }
                // saveWasDone guards against caching results that were already cached, marked
                // failed, or flagged by isModeFit.
                if (!saveWasDone) {
                    thumbnailCache.put(key, bitmap);
                }
            }

        } else {
            // A cache hit always reports mode 0, even when the entry came from a thumbnail file.
            image.setBitmap(bitmap);
            image.setMode(0);
        }
        image.markReady();
        return image;
    }

    /**
     * Writes "th_<name without extension>.jpg" into the thumbs directory, e.g. "/m/VID_x.mp4"
     * gives "th_VID_x.jpg". It uses "wrongFileName" when the last dot comes before the last slash
     * and plain "th_" when the path lacks a slash or a dot. Only a failed write returns false; a
     * missing video, an existing thumbnail or a null frame still return true.
     */
    public static boolean saveVideoThumbnailFile(Context context, String pathName) {
        boolean success = true;
        if (new File(pathName).exists()) {
            Bitmap b;
            FileOutputStream fileThumb = null;

            File thumbDir = getThumbsDir(context);
            String fileName;
            if (pathName.contains("/") && pathName.contains(".")) {
                fileName = pathName.lastIndexOf("/") < pathName.lastIndexOf(".") ?
                        "th_" + pathName.substring(pathName.lastIndexOf("/") + 1, pathName.lastIndexOf(".")) : "wrongFileName"; // th_ = thumbnail
            } else {
                fileName = "th_";
            }
            File thumbNew = new File(thumbDir, fileName + ".jpg");
            // An existing thumbnail file is kept and never regenerated here.
            if (!thumbNew.exists()) {
                b = ThumbnailUtils.createVideoThumbnail(pathName, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                if (b != null) {
                    final int size = 100;
                    // Scales the shortest side to 100, then cuts a centered 100x100 square, e.g.
                    // 1920x1080 becomes 178x100 and then 100x100, saved as JPEG at quality 25.
                    float scale = ((float) size * 1.0f) / Math.min(b.getWidth(),
                            b.getHeight());
                    b = Bitmap.createScaledBitmap(b,
                            Math.round(b.getWidth() * scale),
                            Math.round(b.getHeight() * scale), false);
                    b = MediaHelper.cropCenterSquare(context, b, size);
                    try {
                        fileThumb = new FileOutputStream(thumbNew);
                        b.compress(Bitmap.CompressFormat.JPEG, 25, fileThumb);

                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;

                    } finally {
                        if (fileThumb != null) {
                            try {
                                fileThumb.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }

        }
        return success;
    }

    /**
     * File-path version of loadUriThumbnail that uses the same key suffixes and sample-size steps;
     * here, scaling happens before the EXIF rotation, and the failure mark uses whichever key is
     * current at the end.
     */
    public static ImageLoadState loadImageThumbnail(Context context, String pathName, int imageSize, boolean isFullscreen, boolean noTransform, boolean cropCenter) {
        boolean create;
        Bitmap bitmap = null;
        Bitmap bitmapTh = null;
        ImageLoadState image;
        int exactSize = imageSize;

        if (thumbnailCache == null) {
            initThumbnailCache();
        }
        String key = pathName;

        if (isFullscreen) {
            key += "_full";

        } else {
            if (noTransform) {
                key += "_exact";
            }
            if (cropCenter) {
                key += "_crop";
            }
            key += "_" + imageSize;
        }

        bitmap = thumbnailCache.get(key);

        // Decoding runs only on a cache miss for an existing file; a missing file goes straight to
        // the thumbnail-file fallback.
        if (bitmap == null && new File(pathName).exists()) {

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pathName, options);
                // Portrait means height is more than 1.5 times width, e.g. 1000x1600 (1066 >
                // 1000); a plain thumbnail of size 300 then targets 300/3*2 = 200.
                boolean portrait = (options.outHeight * 2 / 3) > options.outWidth;
                if (!isFullscreen && !noTransform && !cropCenter) {
                    exactSize /= 3;
                    if (portrait) {
                        exactSize *= 2;
                    }
                }

                // Same halving search as in loadUriThumbnail: the sample size doubles while
                // halving keeps both sides at least exactSize, and it is halved back once when the
                // sampled image still exceeds imageSize without cropping.
                int scale = 1;
                while (options.outWidth / scale / 2 >= exactSize
                        && options.outHeight / scale / 2 >= exactSize) {
                    scale *= 2;
                }
                boolean doScale = !cropCenter && ((options.outWidth / scale) > imageSize
                        || (options.outHeight / scale) > imageSize);
                if (doScale) {
                    scale = scale / 2;
                    if (scale == 0) {
                        scale = 1;
                    }
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                // After a full decode, options.outWidth and outHeight hold the decoded bitmap's
                // size, which is why the scale factors below can read them.
                bitmap = BitmapFactory.decodeFile(pathName, options);

                // Both branches scale to exactSize: fit uses the longest side and cover uses the
                // shortest, e.g. 500x375 covering 200 gives 0.533 and 267x200.
                if (noTransform && !cropCenter) { // fit inside box
                    float scaleToFit = ((float) exactSize * 1.0f) / Math.max(options.outWidth,
                            options.outHeight);
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            Math.round(bitmap.getWidth() * scaleToFit),
                            Math.round(bitmap.getHeight() * scaleToFit), false);
                } else if (doScale || cropCenter) {
                    float scaleToFit = ((float) exactSize * 1.0f) / Math.min(options.outWidth,
                            options.outHeight);
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            Math.round(bitmap.getWidth() * scaleToFit),
                            Math.round(bitmap.getHeight() * scaleToFit), false);
                }

                // The EXIF orientation is read from the file again and applied after scaling, so
                // the target side counts before rotation.
                ExifInterface exif = new ExifInterface(pathName);
                int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                if (orientation != 1) {
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            break;
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                // cropCenter reaches here with exactSize equal to imageSize, because the reduction
                // applies only to plain thumbnails.
                if (cropCenter) {
                    bitmap = cropCenterSquare(context, bitmap, exactSize);
                }
                create = true;

            } catch (Throwable e) {
                e.printStackTrace();
                create = false;
            }
        } else {
            create = false;
        }

        if (bitmap == null) {
            // The fallback key uses exactSize, e.g. "/p/a.jpg_th_100" for a plain thumbnail of
            // size 300.
            String thumbKey = pathName + "_th_" + exactSize;
            bitmapTh = thumbnailCache.get(thumbKey);
            if (bitmapTh != null) {
                image = new ImageLoadState(bitmapTh, 1);
                create = false;

            } else {
                // On a fallback attempt, key switches to thumbKey, so a loaded thumbnail is
                // cached, or an empty result marked, under the fallback key rather than the main
                // key.
                if (!failedKeys.contains(key)) {
                    image = loadCachedThumbnail(context, pathName, exactSize, false);
                    key = thumbKey;
                } else {
                    image = new ImageLoadState();
                }
                create = true;
            }

        } else {
            image = new ImageLoadState(bitmap, 0);
        }
        // create is true after a successful decode, a fallback attempt, or a main key already
        // marked failed; a hit on the cached fallback bitmap leaves it false, so nothing is
        // written twice.
        if (create) {
            if (image.hasNoBitmap()) {
                failedKeys.add(key);

            } else {
                thumbnailCache.put(key, image.getBitmap());
            }
        }

        return image;
    }

    /**
     * Reads a thumbnail file and stretches it to exactly thumbSize by thumbSize, returning mode 1;
     * any missing file, bad decode, non-positive size or OutOfMemoryError gives a default state.
     */
    public static ImageLoadState loadCachedThumbnail(Context context, String fullPath, int thumbSize, boolean isFullscreen) {
        ImageLoadState ils;
        Bitmap bitmapTh;
        int maxSize = AppPreferences.defaultLimit;
        // thumbSize is capped at AppPreferences.defaultLimit. A thumbSize of 0 or less
        // yields an empty state.
        if (thumbSize > maxSize) {
            thumbSize = maxSize;
        }
        String fileName = "th_";
        File thumbDir = getThumbsDir(context);
        if (isFullscreen) {
            if (fullPath.endsWith("/")) {
                fullPath = fullPath.substring(0, fullPath.length() - 1);
            }
            fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
            fileName = "th_" + (fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : "ms_" + fileName);

        } else {
            // The other naming matches saveVideoThumbnailFile: "th_" plus the base name,
            // "wrongFileName" when the last dot comes before the last slash, and a bare "th_" when
            // the path lacks a slash or a dot.
            if (fullPath.contains("/") && fullPath.contains(".")) {
                fileName = fullPath.lastIndexOf("/") < fullPath.lastIndexOf(".") ?
                        "th_" + fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.lastIndexOf(".")) : "wrongFileName"; // th_ = thumbnail
            }
        }

        File thumbNew = new File(thumbDir, fileName + ".jpg");
        if (thumbNew.exists()) {
            bitmapTh = BitmapFactory.decodeFile(thumbNew.getAbsolutePath(), new BitmapFactory.Options());
            if (bitmapTh != null && thumbSize > 0 && bitmapTh.getWidth() > 0 && bitmapTh.getHeight() > 0) {
                try {
                    // The scale is not uniform, so a non-square thumbnail file is distorted to a
                    // square here.
                    bitmapTh = Bitmap.createScaledBitmap(bitmapTh, thumbSize, thumbSize, false);
                    ils = new ImageLoadState(bitmapTh, 1);
                } catch (OutOfMemoryError e) {
                    ils = new ImageLoadState();
                }

            } else {
                ils = new ImageLoadState();
            }
        } else {
            ils = new ImageLoadState();
        }
        return ils;
    }

    /**
     * Renders the view at its current laid-out size over the theme background colour;
     * Bitmap.createBitmap rejects a zero width or height with IllegalArgumentException, which is
     * not caught, so the view must be laid out first. An OutOfMemoryError returns null.
     */
    public static Bitmap captureView(Context context, View v) {
        Bitmap bm = null;
        try {
            bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            int bg = AppPreferences.resolveColorAttr(context, R.attr.themeColorBg);
            c.drawColor(bg);
            v.draw(c);
        } catch (OutOfMemoryError e) {
        }
        return bm;
    }

    /**
     * Sizes are clamped to at least 1 pixel, so an unlaid-out view yields a 1x1 bitmap, and a null
     * view yields null.
     */
    public static Bitmap captureViewWithColor(Context context, View v, int bg) {
        Bitmap bm = null;
        if (v != null) {
            try {
                // Padding of dp3Px on every side applies only while drawing; afterwards it is set
                // to 0 on all sides, whatever it was before.
                v.setPadding(AppPreferences.dp3Px, AppPreferences.dp3Px, AppPreferences.dp3Px, AppPreferences.dp3Px);
                int width = v.getWidth() < 1 ? 1 : v.getWidth();
                int height = v.getHeight() < 1 ? 1 : v.getHeight();
                bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bm);
                c.drawColor(bg);
                v.draw(c);
                v.setPadding(0, 0, 0, 0);
            } catch (OutOfMemoryError e) {
            }
        }
        return bm;
    }

    /**
     * Returns a FileProvider Uri with authority "<package>.provider", or null on any exception.
     * The folder is the named media directory on API 30+ and the named storage directory before
     * that, and an existing file of the same name is overwritten.
     */
    public static Uri saveBitmapPng(Context context, Bitmap bmp, String dirName, String fileName) {
        Uri imageUri = null;
        File dir;
        if (AppPreferences.isApi30Plus) {
            dir = StorageHelper.getMediaDirectoryNamed(context, 0, dirName);
        } else {
            dir = StorageHelper.getStorageDirectory(context, dirName);
        }
        File fileImage = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileImage);
            // PNG is lossless, so the quality value of 100 is ignored by the encoder.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            imageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", fileImage);
            // Every file except "mosaic.png" is announced to the media scanner so that it shows up
            // in galleries.
            if (!fileName.equals("mosaic.png")) {
                if (imageUri != null) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(fileImage));
                    context.sendBroadcast(mediaScanIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageUri = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return imageUri;
    }

    /**
     * Returns the same Uri on success and null if opening or compressing throws; a null stream
     * from the resolver makes compress throw, which ends in the same null result.
     */
    public static Uri writeBitmapToUri(Context context, Bitmap src, Uri fileUri) {
        OutputStream out = null;
        try {
            out = context.getContentResolver().openOutputStream(fileUri);
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            fileUri = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileUri;
    }

    /**
     * Treats the Uri's path as a file path, so only file-style Uris map to a real file; the result
     * of delete is ignored, and true means only that no exception was thrown.
     */
    public static boolean deleteMediaFile(Context context, Uri fileToDelete) {
        boolean success = true;
        try {
            File file = new File(fileToDelete.getPath());
            if (file.exists()) {
                file.delete();
                // The scan broadcast for the deleted path lets the media index drop its entry.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(fileToDelete);
                context.sendBroadcast(mediaScanIntent);
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns a squareSize square from the center. When both sides reach squareSize it crops
     * directly, e.g. 267x200 at size 200 gives cropW 33, cropH 0. When one side is shorter, it
     * takes a centered square of that shorter side and scales it up, e.g. 150x400 at size 200 cuts
     * 150x150 at y 125 and scales to 200x200.
     */
    private static Bitmap cropCenterSquare(Context context, Bitmap src, int squareSize) {
        Bitmap rBitmap = src;

        if (src != null && src.getWidth() > 0 && src.getHeight() > 0) {
            int cropW = 0, cropH = 0;
            boolean checked = false;

            if (src.getWidth() > squareSize) {
                cropW = (src.getWidth() - squareSize) / 2;
            }
            if (src.getHeight() > squareSize) {
                cropH = (src.getHeight() - squareSize) / 2;
            }
            // checked is false only when a side is shorter than squareSize, because the offsets
            // are zero for such a side.
            checked = cropW + squareSize <= src.getWidth() && cropH + squareSize <= src.getHeight();

            try {
                if (checked) {
                    rBitmap = Bitmap.createBitmap(src, cropW, cropH, squareSize, squareSize);

                } else {
                    if (src.getWidth() < squareSize) {
                        cropW = 0;
                        cropH = (src.getHeight() - src.getWidth()) / 2;
                        // With width below squareSize and height below width, cropH is negative,
                        // so the crop is skipped and the whole bitmap is stretched to the square.
                        if (cropH >= 0) {
                            rBitmap = Bitmap.createBitmap(src, cropW, cropH, src.getWidth(), src.getWidth());
                        }
                        rBitmap = Bitmap.createScaledBitmap(rBitmap, squareSize, squareSize, false);

                    } else if (src.getHeight() < squareSize) {
                        cropW = (src.getWidth() - src.getHeight()) / 2;
                        cropH = 0;
                        if (cropW >= 0) {
                            rBitmap = Bitmap.createBitmap(src, cropW, cropH, src.getHeight(), src.getHeight());
                        }
                        rBitmap = Bitmap.createScaledBitmap(rBitmap, squareSize, squareSize, false);
                    }
                }
            } catch (Exception e) {
                // Errors are only logged, and the method returns whatever rBitmap holds at that
                // point, which is src or a partly processed bitmap.
                StorageHelper.logMessage(context, "DImg", "crop: size=" + squareSize + " cropW=" + cropW + " cropH=" + cropH + " b.w=" + rBitmap.getWidth() + " b.h=" + rBitmap.getHeight() + e.getMessage());
            }
        }
        return rBitmap;
    }

    /**
     * Creates the vector drawable with the context's theme and renders it at its intrinsic size
     * through drawableToBitmap.
     */
    public static Bitmap loadResourceBitmap(Context context, int id) {
        return drawableToBitmap(VectorDrawableCompat.create(context.getResources(), id, context.getTheme()));
    }

    /**
     * A BitmapDrawable with a bitmap returns that bitmap directly instead of drawing it; other
     * drawables are drawn into a new ARGB_8888 bitmap. Drawables without an intrinsic size get
     * 1x1, and the drawable's bounds are changed to the canvas size as a side effect.
     */
    public static Bitmap drawableToBitmap(Drawable source) {
        Bitmap target = null;

        if (source instanceof BitmapDrawable && ((BitmapDrawable) source).getBitmap() != null) {
            target = ((BitmapDrawable) source).getBitmap();
        } else {
            if (source.getIntrinsicWidth() > 0 && source.getIntrinsicHeight() > 0) {
                target = Bitmap.createBitmap(source.getIntrinsicWidth(), source.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                target = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(target);
            source.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            source.draw(canvas);
        }
        return target;
    }

    /**
     * Each table is indexed by mosaicIndex; slots 0 and 1 hold the same layout, so indexes 0 and 1
     * inflate alike.
     */
    private static final int[] photo2Layouts = {
            R.layout.photo2b,
            R.layout.photo2b,
            R.layout.photo2c
    };

    private static final int[] photo3Layouts = {
            R.layout.photo3b,
            R.layout.photo3b,
            R.layout.photo3c,
            R.layout.photo3d,
            R.layout.photo3e,
            R.layout.photo3f,
            R.layout.photo3g};

    private static final int[] photo4Layouts = {
            R.layout.photo4b,
            R.layout.photo4b,
            R.layout.photo4c,
            R.layout.photo4d,
            R.layout.photo4e,
            R.layout.photo4f,
            R.layout.photo4g,
            R.layout.photo4h,
            R.layout.photo4i,
            R.layout.photo4j,
    };

    private static final int[] photo5Layouts = {
            R.layout.photo5b,
            R.layout.photo5b,
            R.layout.photo5c,
            R.layout.photo5d,
            R.layout.photo5e,
            R.layout.photo5f,
            R.layout.photo5g,
            R.layout.photo5h
    };

    private static final int[] photo6Layouts = {
            R.layout.photo6b,
            R.layout.photo6b,
            R.layout.photo6c,
            R.layout.photo6d,
            R.layout.photo6e,
            R.layout.photo6f,
            R.layout.photo6g,
            R.layout.photo6h,
            R.layout.photo6i,
            R.layout.photo6j,
            R.layout.photo6k,
            R.layout.photo6l,
            R.layout.photo6m,
            R.layout.photo6n,
            R.layout.photo6o,
    };

    /**
     * Picks a layout by image count (2 to 5 use their own table, and any other count, including 0,
     * 1 or more than 6, uses the six-image table) and by the first character of mosaicCode minus
     * AppPreferences.mosaicCodeBase. An empty code or an index outside the table throws, and only
     * ClassCastException is caught.
     */
    public static FrameLayout inflateMultiplePicsLayout(Context context, FrameLayout parentView, int imgQuantity, String mosaicCode) {
        FrameLayout holder = null;
        int resId;
        int mosaicIndex = mosaicCode.charAt(0) - AppPreferences.mosaicCodeBase;
        try {
            switch (imgQuantity) {
                default:
                    resId = photo6Layouts[mosaicIndex];
                    // With a non-null parent, View.inflate attaches the layout to parentView and
                    // returns parentView itself.
                    holder = (FrameLayout) View.inflate(context, resId, parentView);
                    break;
                case 5:
                    resId = photo5Layouts[mosaicIndex];
                    holder = (FrameLayout) View.inflate(context, resId, parentView);
                    break;
                case 4:
                    resId = photo4Layouts[mosaicIndex];
                    holder = (FrameLayout) View.inflate(context, resId, parentView);
                    break;
                case 3:
                    resId = photo3Layouts[mosaicIndex];
                    holder = (FrameLayout) View.inflate(context, resId, parentView);
                    break;
                case 2:
                    resId = photo2Layouts[mosaicIndex];
                    holder = (FrameLayout) View.inflate(context, resId, parentView);
                    break;
            }
        } catch (ClassCastException e) {
            StorageHelper.logMessage(context, "DImg", "getMultiplePicsLayout " + imgQuantity + mosaicCode + "; " + e.getMessage());
        }

        return holder;
    }

    /**
     * Content-Uri video counterpart of loadUriThumbnail, with keys "URI_V_<last segment>" plus
     * "_crop<size>" and "_mini"; a failed frame marks the base key, which blocks every size
     * variant.
     */
    public static ImageLoadState loadVideoUriThumbnail(Context context, Uri videoUri, int imageSize, boolean cropCenter) {
        ImageLoadState image = new ImageLoadState();
        Bitmap bitmap = null;
        if (thumbnailCache == null) {
            initThumbnailCache();
        }
        String key = "URI_V_" + videoUri.getLastPathSegment();
        String keyM = key;

        if (cropCenter) {
            keyM += "_crop" + imageSize;
        }
        boolean isMiniThumb = cropCenter && imageSize == AppPreferences.minithumbPx;
        if (isMiniThumb) {
            keyM += "_mini";
        }

        bitmap = thumbnailCache.get(keyM);

        if (bitmap == null && !failedKeys.contains(key)) {
            // API 29+ asks the resolver for a thumbnail bounded by an imageSize square; older
            // versions take a frame through MediaMetadataRetriever and release it in every case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Size thumbnailSize = new Size(imageSize, imageSize);
                try {
                    bitmap = context.getContentResolver().loadThumbnail(videoUri, thumbnailSize, null);
                } catch (IOException e) {
                    image = new ImageLoadState();
                }
            } else {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(context, videoUri);
                    bitmap = mediaMetadataRetriever.getFrameAtTime();
                } catch (SecurityException se) {
                    image = new ImageLoadState();
                } catch (IllegalArgumentException e) {
                    image = new ImageLoadState();
                } catch (Exception e) {
                    image = new ImageLoadState();
                } finally {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                    }
                }
            }
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                float scale;
                // Crop scales the shortest side to imageSize and fit scales the longest, e.g. a
                // 1280x720 frame at size 300 gives 533x300 for crop and 300x169 for fit.
                if (cropCenter) {
                    scale = ((float) imageSize * 1.0f) / Math.min(bitmap.getWidth(),
                            bitmap.getHeight());
                } else {
                    scale = ((float) imageSize * 1.0f) / Math.max(bitmap.getWidth(),
                            bitmap.getHeight());
                }
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), false);
                if (cropCenter) {
                    bitmap = cropCenterSquare(context, bitmap, imageSize);
                }
                // The play icon goes only on cropped thumbnails larger than the minithumb
                // dimension, matching loadVideoThumbnail.
                if (cropCenter && imageSize > context.getResources().getDimension(R.dimen.minithumb)) {
                    bitmap = drawCentered(bitmap, loadResourceBitmap(context, R.drawable.ic_video_play));
                }
                image = new ImageLoadState(bitmap, 0);
                thumbnailCache.put(keyM, bitmap);
            } else {
                // mode 2 is set on the default state, and the base key is marked so that later
                // calls go straight to the thumbnail-file fallback.
                image.setMode(2);
                failedKeys.add(key);
            }

        } else {
            image = new ImageLoadState(bitmap, 0);
        }

        if (bitmap == null) {
            // The fallback key is the variant key plus "_th_<size>", e.g.
            // "URI_V_42_crop300_th_300".
            keyM = keyM + "_th_" + imageSize;
            bitmap = thumbnailCache.get(keyM);
            if (bitmap != null) {
                image = new ImageLoadState(bitmap, 1);

            } else if (!failedKeys.contains(keyM)) {
                image = loadCachedThumbnail(context, videoUri.toString(), imageSize, true);
                if (image.isModeFit()) {
                    failedKeys.add(keyM);

                } else {
                    Bitmap playIcon = loadResourceBitmap(context, R.drawable.ic_video_play);
                    Bitmap bitmapTh = image.getBitmap();
                    // The play icon is drawn onto the loaded file thumbnail in place before it is
                    // cached.
                    drawCentered(bitmapTh, playIcon);
                    thumbnailCache.put(keyM, bitmapTh);
                    image.setBitmap(bitmapTh);
                }
            } else {
                image = new ImageLoadState();
            }
        }
        // Unlike loadUriThumbnail, clearState is not called; the state is marked both animating
        // and ready.
        image.markAnimating();
        image.markReady();
        return image;
    }

    /**
     * Draws the overlay centered onto image in place and returns the same image, e.g. a 48x48 icon
     * on a 300x300 bitmap lands at (126,126); a Canvas cannot wrap an immutable bitmap, so image
     * must be mutable.
     */
    private static Bitmap drawCentered(Bitmap image, Bitmap bitmap) {
        Canvas markCanvas = new Canvas(image);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        markCanvas.drawBitmap(bitmap, (image.getWidth() / 2) - (bitmap.getWidth() / 2), (image.getHeight() / 2) - (bitmap.getHeight() / 2), p);
        return image;
    }

    /**
     * Writes "th_<name without extension>.jpg" unless it already exists. A path without a dot
     * after the last slash makes substring throw, which the Throwable catch turns into false. A
     * non-empty path to a missing file returns true without writing anything.
     */
    public static boolean createImageThumbnail(Context context, String imagePath) {
        if (imagePath != null && !imagePath.isEmpty()) {
            File image = new File(imagePath);
            if (image.exists()) {
                try {
                    File thumbDir = getThumbsDir(context);

                    String fileName = "th_" + imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.lastIndexOf("."));
                    File thumbNew = new File(thumbDir, fileName + ".jpg");

                    if (!thumbNew.exists()) {

                        BitmapFactory.Options options;
                        Bitmap bitmap;

                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);

                        // For images larger than 100 on either side, the sample stops once a
                        // halved side would fall below 100 and is then halved once more, so the
                        // decode stays well above 100. For 4000x3000, the sample goes to 16 and
                        // back to 8, which decodes 500x375, and scaleTh = 100/375 gives 133x100.
                        if (options.outWidth > 100 || options.outHeight > 100) {
                            final int size = 100;
                            int scale = 1;
                            while (options.outWidth / scale / 2 >= size
                                    && options.outHeight / scale / 2 >= size) {
                                scale *= 2;
                            }
                            scale = scale / 2;
                            if (scale == 0) {
                                scale = 1;
                            }

                            options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = scale;
                            bitmap = BitmapFactory.decodeFile(imagePath, options);
                            float scaleTh = ((float) size * 1.0f) / Math.min(options.outWidth, options.outHeight);
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    Math.round(bitmap.getWidth() * scaleTh),
                                    Math.round(bitmap.getHeight() * scaleTh), false);

                        } else {
                            // Images no larger than 100 on both sides are decoded at full size and
                            // later cropped to their shorter side, e.g. 80x60 becomes a 60x60
                            // thumbnail rather than 100x100.
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = 1;
                            bitmap = BitmapFactory.decodeFile(imagePath, options);
                        }
                        // Rotation happens after scaling, and the crop below uses the shorter side
                        // of the rotated bitmap, so scaled images end up 100x100.
                        ExifInterface exif = new ExifInterface(imagePath);
                        int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                        if (orientation != 1) {
                            Matrix matrix = new Matrix();
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    matrix.postRotate(90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    matrix.postRotate(180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    matrix.postRotate(270);
                                    break;
                            }
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }

                        bitmap = cropCenterSquare(context, bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()));

                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(thumbNew);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;

                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }

            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns the "thumbs" pictures folder after making sure it holds a .nomedia file, which tells
     * media scanners to skip the thumbnails; a failure to create that file is only printed.
     */
    public static File getThumbsDir(Context context) {
        File thumbDir = StorageHelper.getPicturesDirectory(context, "thumbs");

        File nomedia = new File(thumbDir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return thumbDir;
    }

    /**
     * Uses the same naming as loadCachedThumbnail's fullscreen branch and parses pathName as a
     * Uri, so it expects a Uri string rather than a bare file path. It overwrites any existing
     * thumbnail and returns false when no bitmap was obtained or the write fails.
     */
    public static boolean createThumbnailFile(Context context, String pathName, int mediaGroup) {
        File thumbDir = getThumbsDir(context);
        String trimmedPath = pathName;
        if (pathName.endsWith("/")) {
            trimmedPath = pathName.substring(0, pathName.length() - 1);
        }
        String fileName = trimmedPath.substring(trimmedPath.lastIndexOf("/") + 1);
        fileName = "th_" + (fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : "ms_" + fileName);

        File thumbNew = new File(thumbDir, fileName + ".jpg");

        Uri uriFile = Uri.parse(pathName);
        Bitmap b = null;
        FileOutputStream fileThumb = null;

        try {
            // API 29+ uses the resolver's 100x100-bounded thumbnail for every mediaGroup; before
            // that, only groups 10 and 11 are handled, and any other value leaves b null and
            // returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Size thumbnailSize = new Size(100, 100);
                b = context.getContentResolver().loadThumbnail(uriFile, thumbnailSize, null);

            } else {

                switch (mediaGroup) {
                    case 10: // image
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        InputStream inputStream = context.getContentResolver().openInputStream(uriFile);
                        BitmapFactory.decodeStream(inputStream, null, options);
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        // Unlike createImageThumbnail, the sample is not halved back, so the
                        // decoded shorter side ends up between 100 and 200 for large images, e.g.
                        // 4000x3000 samples at 16 and gives 250x187.
                        final int size = 100;
                        int scale = 1;
                        while (options.outWidth / scale / 2 >= size
                                && options.outHeight / scale / 2 >= size) {
                            scale *= 2;
                        }
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;
                        inputStream = context.getContentResolver().openInputStream(uriFile);
                        b = BitmapFactory.decodeStream(inputStream, null, options);
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        break;
                    case 11: // video
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        try {
                            mediaMetadataRetriever.setDataSource(context, uriFile);
                            b = mediaMetadataRetriever.getFrameAtTime();
                        } finally {
                            try {
                                mediaMetadataRetriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }

            }

            if (b != null) {
                // Scales the shortest side to 100, e.g. 250x187 gives 134x100, after which the
                // centered 100x100 crop is written at JPEG quality 25.
                float scaleTh = ((float) 100 * 1.0f) / Math.min(b.getWidth(),
                        b.getHeight());
                b = Bitmap.createScaledBitmap(b,
                        Math.round(b.getWidth() * scaleTh),
                        Math.round(b.getHeight() * scaleTh), false);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (b != null) {
            b = MediaHelper.cropCenterSquare(context, b, 100);
            try {
                fileThumb = new FileOutputStream(thumbNew);
                b.compress(Bitmap.CompressFormat.JPEG, 25, fileThumb);

            } catch (Exception e) {
                e.printStackTrace();
                return false;

            } finally {
                if (fileThumb != null) {
                    try {
                        fileThumb.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            return false;
        }
        return true;
    }

    /**
     * Measures the view unconstrained to find its natural height, then measures and lays it out
     * again at exactly bitmapWidth by that height and copies its drawing cache. A width or height
     * of 0 or less is raised to 1, and the view is left measured and laid out at these sizes.
     */
    public static Bitmap viewToBitmap(View view, int bitmapWidth) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.getMeasuredWidth();
        if (bitmapWidth <= 0) {
            bitmapWidth = 1;
        }
        int viewHeight = view.getMeasuredHeight();
        if (viewHeight <= 0) {
            viewHeight = 1;
        }
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

        view.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
        // layout uses the height from the exact measure pass, which equals the canvas height set
        // just before.
        view.layout(0, 0, bitmapWidth, view.getMeasuredHeight());
        try {
            canvas.drawBitmap(view.getDrawingCache(), 0, 0, new Paint());
        } catch (Exception e) {
            // empty bitmap
        }

        return bitmap;
    }

    /**
     * Builds a file name for a content Uri. Before API 29 it tries the file name from the DATA
     * column, then falls back to DISPLAY_NAME when that is null, empty or contains ":", then to
     * the Uri's last segment, and finally to "copy". An extension from the MIME type is added when
     * the name has no dot, e.g. "copy" with "image/png" becomes "copy.png".
     */
    public static String resolveFileName(ContentResolver contentResolver, Uri uri, String mimeType) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null,
                    null, null, null);
        } catch (SecurityException e) {
        }

        if (cursor != null) {
            // On an empty cursor, moveToFirst fails and the getString calls below throw, which is
            // caught, so the name falls through to the Uri segment.
            cursor.moveToFirst();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                columnLoop:
                try {
                    final int fileColumn = cursor.getColumnIndex(
                            MediaStore.Images.Media.DATA);
                    if (fileColumn > -1) {
                        name = cursor.getString(fileColumn);
                    } else {
                        // The labeled break leaves the try block early when the DATA column is
                        // absent, leaving name null for the DISPLAY_NAME lookup.
                        break columnLoop;
                    }
                    if (name != null) {
                        name = MediaUtils.fileNameFromPath(name);
                    }
                } catch (Exception e) {
                }
            }

            // A name containing ":" is treated like a missing name and replaced with the display
            // name when one can be read.
            if (name == null || name.isEmpty() || name.contains(":")) {
                try {
                    name = cursor.getString(cursor.getColumnIndex(
                            MediaStore.Images.Media.DISPLAY_NAME));
                } catch (IllegalStateException | IndexOutOfBoundsException e) {
                }
            }
            cursor.close();
        }

        if (name == null) {
            name = uri.getLastPathSegment();
            if (name == null) {
                name = "copy";
            }
        }
        if (!name.contains(".")) {
            // When the MIME map knows no extension for the type, the name is returned without one.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (ext != null && !ext.isEmpty()) {
                name += "." + ext;
            }
        }
        return name;
    }


}
