package com.briberix.playmugoiki;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a remote track, given its http(s) url.
 */
public class UriMetadataTask extends MetadataTask<String>
{
    public UriMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The form with headers is the one that reads a url; the plain one takes a file path.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return (extract(retriever));
        }
        catch (RuntimeException e)
        {
            // The retriever throws when the url cannot be reached or read.
            Log.w(TAG, "Unable to read the metadata of " + uris[0], e);
            return (null);
        }
        finally
        {
            release(retriever);
        }
    }
}
