package com.briberix.playmugoiki;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Reads a track's text fields off the main thread. The result is the fields read, or null when
 * the source could not be read; the listener hears of either on the main thread.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, String[]>
{
    static final String TAG = "MetadataTask";

    /**
     * Hears how a metadata fetch ended. Called on the main thread, and not at all once the task
     * is cancelled.
     */
    public interface Listener
    {
        void onMetadataLoaded(String title, String artist, String album, String year);

        /**
         * The retriever could not read the track.
         */
        void onMetadataFailed();
    }

    private final Listener listener;

    /**
     * @param listener told of the result; null for a subclass that reports its own result
     */
    protected MetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Title, artist, album and year of the retriever's data source, each null when the track
     * does not hold it.
     */
    static String[] extract(MediaMetadataRetriever retriever)
    {
        return (new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) });
    }

    /**
     * Frees the retriever's native resources; a failure to do so changes nothing for the caller.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "Unable to release the retriever", e);
        }
    }

    @Override
    protected void onPostExecute(String[] fields)
    {
        if (fields != null)
        {
            listener.onMetadataLoaded(fields[0], fields[1], fields[2], fields[3]);
        }
        else
        {
            listener.onMetadataFailed();
        }
    }
}
