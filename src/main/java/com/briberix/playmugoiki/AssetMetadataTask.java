package com.briberix.playmugoiki;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads title, artist, album and year of a track packed in the app's assets. The descriptor
 * handed to execute is closed when the task is done with it.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength());
            return (extract(retriever));
        }
        catch (RuntimeException e)
        {
            // The retriever throws when it cannot read the track.
            Log.w(TAG, "Unable to read the asset's metadata", e);
            return (null);
        }
        finally
        {
            release(retriever);
            try
            {
                descriptor.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "Unable to close the asset", e);
            }
        }
    }
}
