package com.briberix.playmugoiki;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the one read from that file (a new one when there
 * is no file). The entry KEY gets PATH's file name, is pinned and DOWNLOADED, and the file is
 * saved. Broadcasts SAVED, CANCELLED or ERROR carrying every extra of the request (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.example.playmugoiki.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.playmugoiki.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.playmugoiki.extra.KEY";
    static final String EXTRA_PATH = "com.example.playmugoiki.extra.PATH";
    static final String BROADCAST_SAVED = "com.example.playmugoiki.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.example.playmugoiki.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.playmugoiki.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set when the service is destroyed while an update waits or runs; an update not yet saved is
     * then dropped and reported as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ContextCompat.startForegroundService requires this soon after the start.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = BROADCAST_ERROR;

        if ( intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction()) ) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            if ( filename != null && filename.length() > 0
            &&   key != null && key.length() > 0
            &&   path != null && path.length() > 0 ) {
                try {
                    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                    if ( map == null ) {
                        try {
                            map = AudioCacheLoader.read(this, filename);
                        }
                        catch ( FileNotFoundException ex ) {
                            map = new AudioCacheMap(null);
                        }
                    }
                    if ( cancelled ) {
                        result = BROADCAST_CANCELLED;
                    }
                    else {
                        map.setFilename(key, new File(path).getName());
                        map.setCached(key, true);
                        map.setStatus(key, CacheItem.Status.DOWNLOADED);
                        AudioCacheSaver.write(this, filename, map);
                        result = BROADCAST_SAVED;
                    }
                }
                catch ( IOException | JSONException ex ) {
                    ex.printStackTrace();
                }
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if ( intent != null && intent.getExtras() != null ) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
