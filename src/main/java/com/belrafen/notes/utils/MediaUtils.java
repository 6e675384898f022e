/*
 * Static, stateless helpers that map media references to file names, MediaStore collection URIs
 * and icons. Items are classified two ways: by integer type codes, which mimeToType produces (10,
 * 11, 12 or 14) and the predicates at the end test, with codes 10 and up counting as local; and by
 * URI string prefixes. Names come either from a ContentResolver query (queryNameFromColumns,
 * queryDisplayName) or from fileNameFromPath, a pure string parser. queryNameFromColumns falls
 * back to that parser when its query fails or returns nothing, and queryDisplayName falls back to
 * queryNameFromColumns.
 */
package com.belrafen.notes.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.belrafen.notes.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MediaUtils
{

    /**
     * Expects a last path segment of the form kind:number, e.g. ".../document/image%3A123" becomes
     * "image:123" and yields the external Images collection URI with 123 appended. Anything but
     * exactly two parts, or a kind other than image, video or audio, returns null; a non-numeric
     * number makes Long.parseLong throw.
     */
    public static Uri mediaUriFromId(String mediaId)
    {
        int lastSeparator = mediaId.lastIndexOf("/");
        String tmp = mediaId.substring(lastSeparator + 1)
                .replace("%3A", ":");
        String [] splitted = tmp.split(":");
        Uri contentUri = null;
        if (splitted.length == 2)
        {
            long id = Long.parseLong(splitted[1]);
            if (splitted[0].equals("image"))
            {
                // API 29 and up asks getContentUri for the external volume, while older releases
                // use the constant; the video and audio branches repeat this split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    contentUri = MediaStore.Images.Media.getContentUri("external");
                }
                else
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
            }
            else if (splitted[0].equals("video"))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    contentUri = MediaStore.Video.Media.getContentUri("external");
                }
                else
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }

            }
            else if (splitted[0].equals("audio"))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    contentUri = MediaStore.Audio.Media.getContentUri("external");
                }
                else
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
            }
            if (contentUri != null)
            {
                return ContentUris.withAppendedId(contentUri, id);
            }
        }
        return null;
    }

    /**
     * Audio codes are excluded: only photo codes 0, 3, 10 and video codes 1, 11 pass.
     */
    public static boolean isMediaType(int type)
    {
        return isPhotoType(type) || isVideoType(type);
    }

    /**
     * The provider is queried only for a local type code together with a media or downloads URI; a
     * local code with any other string, or a non-local code, is parsed by fileNameFromPath without
     * touching the resolver.
     */
    public static String resolveFileName(Context context, String uri, int type)
    {
        String fileName = "";
        if (isLocalType(type) && isMediaUri(uri))
        {
            fileName = MediaUtils.queryNameFromColumns(context, Uri.parse(uri));
        }
        else
        {
            fileName = MediaUtils.fileNameFromPath(uri);
        }
        return fileName;
    }

    /**
     * Prefixes are tested in order: null gives -1, "image/png" 10, "video/mp4" 11, "audio/mpeg" or
     * exactly "application/ogg" 12, and anything else such as "application/pdf" 14. Every non-null
     * result passes isLocalType, while -1 passes none of the type predicates.
     */
    public static int mimeToType(final String mime)
    {
        return mime == null ? -1 :
            mime.startsWith("image") ? 10 :
                mime.startsWith("video") ? 11 :
                mime.startsWith("audio") ||
                        mime.equals("application/ogg") ? 12 : 14;
    }

    public static boolean isMediaProviderUri(String uri)
    {
        return uri.startsWith("content://com.android.providers.media.documents");
    }

    public static boolean isGalleryFileUri(String uri)
    {
        return uri.startsWith("content://media/external/file/");
    }

    public static boolean isMediaUri(String uri)
    {
        return isMediaStoreUri(uri) || isDownloadsUri(uri);
    }

    public static boolean isMediaStoreUri(String uri)
    {
        return uri.startsWith("content://media") || uri.contains("content%3A%2F%2Fmedia");
    }

    public static boolean isContentNotMedia(String uri)
    {
        return uri.startsWith("content://") &&
                !uri.startsWith("content://media/external") &&
                !uri.startsWith("content://com.android.providers.downloads");
    }

    public static boolean isContentUri(String uri)
    {
        return uri.startsWith("content://");
    }

    public static boolean isDownloadsUri(String uri)
    {
        // Always false when AppPreferences.isApi30Plus is set; otherwise downloads-provider URIs
        // pass unless they start with the documents provider's /document path.
        return !AppPreferences.isApi30Plus && uri.startsWith("content://com.android.providers.downloads")
                && !uri.startsWith("content://com.android.providers.downloads.documents/document");
    }

    public static String toImagesPath(String path)
    {
        return path.replace("external/file", "external/images/media");
    }

    public static String resolveName(Context context, String uri)
    {
        String fileName = "";
        if (MediaUtils.isMediaUri(uri))
        {
            fileName = MediaUtils.queryNameFromColumns(context, Uri.parse(uri));
        }
        else
        {
            fileName = MediaUtils.fileNameFromPath(uri);
        }
        return fileName;
    }

    public static String fileNameFromPath(String uriStr)
    {
        if (uriStr == null) uriStr = "";
        if (!uriStr.isEmpty() && uriStr.length() > 1)
        {
            if (uriStr.endsWith("/")) uriStr = uriStr.substring(0, uriStr.length() - 1);

            uriStr = uriStr.substring(uriStr.lastIndexOf("/") + 1);
            try
            {
                // Decoding also turns '+' into a space; a malformed escape such as "%zz" throws
                // IllegalArgumentException, which is swallowed, so the undecoded segment is
                // returned.
                uriStr = URLDecoder.decode(uriStr, "UTF-8");
                if (uriStr.contains(":"))
                {
                    uriStr = uriStr.substring(uriStr.lastIndexOf(":") + 1);
                }
                if (uriStr.contains("/"))
                {
                    uriStr = uriStr.substring(uriStr.lastIndexOf("/") + 1);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                uriStr = uriStr.replace("%20", " ");
                if (uriStr.contains("%2F"))
                {
                    uriStr = uriStr.substring(uriStr.lastIndexOf("%2F") + 3);
                }
            }
            catch (IllegalArgumentException e){}
        }
        return uriStr;
    }

    /**
     * Unlike resolveFileName, every local type code is queried whatever the string looks like,
     * relying on queryNameFromColumns to fall back to parsing when the query yields nothing.
     */
    public static String resolveNameByType(Context context, String uri, int type)
    {
        String result = null;
        if (isLocalType(type))
        {
            result = MediaUtils.queryNameFromColumns(context, Uri.parse(uri));
        }
        else
        {
            result = MediaUtils.fileNameFromPath(uri);
        }
        return result;
    }

    /**
     * Returns a folder-qualified name: on API 29 and up RELATIVE_PATH and DISPLAY_NAME are joined,
     * e.g. "DCIM/Camera" and "img.jpg" give "DCIM/Camera/img.jpg", while older releases return the
     * DATA path. Any query exception is swallowed, and when nothing is found the bare name from
     * queryNameFromColumns is returned instead.
     */
    public static String queryDisplayName(Context context, Uri uri)
    {
        String[] columns;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            columns = new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME};
        }
        else
        {
            columns = new String[] {MediaStore.MediaColumns.DATA};
        }
        String result = null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
        }
        catch (Exception e){}

        if (cursor != null && cursor.moveToFirst())
        {
            if (columns.length == 1)
            {
                result = cursor.getString(cursor.getColumnIndex(columns[0]));
            }
            else
            {
                String path = cursor.getString(cursor.getColumnIndex(columns[0]));
                if (path != null && path.charAt(path.length() - 1) != '/')
                {
                    path += "/";
                }
                String fileName = cursor.getString(cursor.getColumnIndex(columns[1]));
                if (fileName != null)
                {
                    if (path != null)
                    {
                        fileName = path + fileName;
                    }
                    result = fileName;
                }
                else
                {
                    result = path;
                }
            }
            cursor.close();
            // Nulling after close leaves the check below to close only a cursor that came back
            // with no rows.
            cursor = null;
        }
        if (cursor != null)
        {
            cursor.close();
        }
        if (result == null)
        {
            result = queryNameFromColumns(context, uri);
        }
        return result;
    }

    /**
     * Columns are tried in projection order and the first non-empty value wins, cut to its last
     * path segment when it contains '/', so a pre-Q DATA value "/storage/x/a.jpg" yields "a.jpg".
     * Only the three exception types below are caught and logged; any other exception from the
     * query reaches the caller.
     */
    public static String queryNameFromColumns(Context context, Uri uri)
    {
        String[] columns = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE} :
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE};
        String result = null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
        }
        catch (IllegalArgumentException e)
        {
            StorageHelper.logMessage(context, "mediaUtils", "IlArgE getUriFileName: cols=" +
                    columns[0] + "; uri = " + uri.toString() + "; " + e.getMessage());
        }
        catch (UnsupportedOperationException e)
        {
            StorageHelper.logMessage(context, "mediaUtils", "UnOpE getUriFileName: cols=" +
                    columns[0] + "; uri = " + uri.toString() + "; " + e.getMessage());
        }
        catch (SecurityException e)
        {
            StorageHelper.logMessage(context, "mediaUtils", "SecE getUriFileName: cols=" +
                    columns[0] + "; uri = " + uri.toString() + "; " + e.getMessage());
        }
        if (cursor != null && cursor.moveToFirst())
        {
            for (String column: columns)
            {
                int nameIndex = cursor.getColumnIndex(column);
                if (nameIndex > -1)
                {
                    result = cursor.getString(nameIndex);
                    if (result != null && result.contains("/"))
                    {
                        result = MediaUtils.fileNameFromPath(result);
                    }
                }
                if (result != null && !result.isEmpty()) break;
            }
            cursor.close();
            cursor = null;
        }
        if (cursor != null)
        {
            cursor.close();
        }
        if (result == null || result.isEmpty()) // если в uri-строке нет данных для создания имени файла,
        {
            result = MediaUtils.fileNameFromPath(uri.toString()); // и хоть ещё что-то создать из uri
        }
        return result;
    }

    /**
     * Unlike fileNameFromPath there is no decoding and no ':' handling: "a/b/" gives "b", a string
     * without '/' is returned unchanged, and null becomes "".
     */
    public static String lastPathSegment(String path)
    {
        if (path == null) path = "";
        if (path.contains("/"))
        {
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            path = path.substring(path.lastIndexOf("/") + 1);
        }
        return path;
    }

    public static String resolveNameForType(Context context, String path, int type)
    {
        return isLocalType(type) ?
                queryDisplayName(context, Uri.parse(path)) : path;
    }

    /**
     * Type codes are checked in the order photo (0, 3, 10), video (1, 11), audio (2, 12), and
     * every other code, document codes included, maps to the Files collection; fromInternal picks
     * the internal volume. Before API 29 the per-media constants are used, and getContentUri only
     * for Files.
     */
    public static Uri mediaUriForType(int noteType, boolean fromInternal)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return isPhotoType(noteType) ?
                    fromInternal ? MediaStore.Images.Media.getContentUri("internal") :
                            MediaStore.Images.Media.getContentUri("external") :
                    isVideoType(noteType) ?
                            fromInternal ? MediaStore.Video.Media.getContentUri("internal") :
                                    MediaStore.Video.Media.getContentUri("external") :
                            isAudioType(noteType) ?
                                    fromInternal ? MediaStore.Audio.Media.getContentUri("internal") :
                                            MediaStore.Audio.Media.getContentUri("external") :
                                    fromInternal ? MediaStore.Files.getContentUri("internal") :
                                            MediaStore.Files.getContentUri("external");
        }
        else
        {
            return isPhotoType(noteType) ?
                    fromInternal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                    isVideoType(noteType) ?
                            fromInternal ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                            isAudioType(noteType) ?
                                    fromInternal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI :
                                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                                    fromInternal ? MediaStore.Files.getContentUri("internal") :
                                            MediaStore.Files.getContentUri("external");
        }
    }

    /**
     * For content URIs DocumentFile deletion runs first; the resolver delete follows only when
     * fromSingleUri returned null or its delete returned false, and only for MediaStore URIs, with
     * any exception logged rather than thrown. Other strings are treated as file paths and deleted
     * if present, ignoring the result.
     */
    public static void deleteMediaFile(Context context, String path)
    {
        if (isContentUri(path))
        {
            Uri uri = Uri.parse(path);
            boolean canDelete = false;
            try
            {
                androidx.documentfile.provider.DocumentFile docFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri);
                canDelete = docFile == null || !docFile.delete();
                if (canDelete && isMediaStoreUri(path))
                {
                    context.getContentResolver().delete(uri, null, null);
                }
            }
            catch (Exception e)
            {
                StorageHelper.logMessage(context, "mediaUtils", "deleteEmptyGalleryUri: " + path + "; " + e.getMessage());
            }
        }
        else
        {
            File photoFile = new File(path);
            if (photoFile.exists())
            {
                photoFile.delete();
            }
        }
    }

    /**
     * Codes 5, 4 and 3 and the audio and video codes get their own icons; every other code, such
     * as 0, 10, 14 or -1, keeps the gallery icon.
     */
    public static int iconForType(int type)
    {
        int iconId = R.drawable.ic_gallery;
        if (type == 5)
        {
            iconId = R.drawable.ic_media_online_file;
        }
        else if (type == 4)
        {
            iconId = R.drawable.ic_media_file;
        }
        else if (isAudioType(type))
        {
            iconId = R.drawable.ic_audio;
        }
        else if (isVideoType(type))
        {
            iconId = R.drawable.ic_video;
        }
        else if (type == 3)
        {
            iconId = R.drawable.ic_media_online_pic;
        }
        return iconId;
    }

    public static boolean isAudioType(int type)
    {
        return type == 12 || type == 2;
    }

    public static boolean isDocumentType(int type)
    {
        return type == 14 || type == 4 || type == 5;
    }

    public static boolean isImageType(int type)
    {
        return type == 10 || type == 0;
    }

    public static boolean isCloudType(int type)
    {
        return type == 3 || type == 5;
    }

    public static boolean isPhotoType(int type)
    {
        return type == 10 || type == 0 || type == 3;
    }

    /**
     * All mimeToType results except -1 pass; the codes 0 to 5 used by the other predicates do not.
     */
    public static boolean isLocalType(int type)
    {
        return type >= 10;
    }

    public static boolean isVideoType(int type)
    {
        return type == 11 || type == 1;
    }
}
