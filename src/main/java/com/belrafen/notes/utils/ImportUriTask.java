/*
 * Deletes the media file at the given Uri through MediaHelper in the background, then empties the
 * temporary directory through StorageHelper. The Context is held weakly, so if it is gone by then,
 * neither step runs.
 */
package com.belrafen.notes.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;


public class ImportUriTask extends AsyncTask<Void, Void, Void>
{
    private WeakReference<Context> contextRef;
    private Uri uri;


    public ImportUriTask( Context context, Uri importedUri )
    {
        contextRef = new WeakReference<>( context );
        uri = importedUri;
    }


    @Override
    protected Void doInBackground( Void... voids )
    {
        Context context = contextRef.get();

        if ( context != null )
        {
            MediaHelper.deleteMediaFile( context, uri );
            StorageHelper.clearTempDirectory( context );
        }

        return null;
    }
}
