package com.briberix.playmugoiki;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE echoed; AudioCacheService decides what the map becomes.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.example.playmugoiki.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.playmugoiki.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.example.playmugoiki.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.example.playmugoiki.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.example.playmugoiki.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.playmugoiki.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set when the service is destroyed while a load waits or runs; the map read is then not
     * registered and the load is reported as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map that AudioCacheSaver wrote. FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            while ( (count = reader.read(buffer)) > 0 ) {
                text.append(buffer, 0, count);
            }
        }
        finally {
            reader.close();
        }
        return AudioCacheMap.fromJson(text.toString());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null);
        boolean mergeAndDelete = (intent != null && intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        String result = BROADCAST_ERROR;

        if ( filename != null && filename.length() > 0 ) {
            try {
                AudioCacheMap map = read(this, filename);
                if ( cancelled ) {
                    result = BROADCAST_CANCELLED;
                }
                else {
                    AudioCacheService.registerCache(filename, map);
                    result = BROADCAST_LOADED;
                }
            }
            catch ( FileNotFoundException ex ) {
                result = BROADCAST_FILE_NOT_FOUND;
            }
            catch ( IOException | JSONException ex ) {
                ex.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
