package com.briberix.playmugoiki;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that file
 * and broadcasts SAVED, CANCELLED or ERROR with the FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.playmugoiki.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.example.playmugoiki.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.example.playmugoiki.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.playmugoiki.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set when the service is destroyed while a save waits or runs; a save not yet written is then
     * dropped and reported as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification that AudioCacheSaver and AudioCacheUpdater show while in the
     * foreground, on the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map's JSON to a temporary file and renames it over the file, so a save cut short
     * leaves the last whole file. Saves run one at a time, since the updater may write too.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        String tempName = filename + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
        if ( ! context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename)) ) {
            throw new IOException("Unable to rename " + tempName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ContextCompat.startForegroundService requires this soon after the start.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = (intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = BROADCAST_ERROR;

        if ( cancelled ) {
            result = BROADCAST_CANCELLED;
        }
        else if ( map != null ) {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            }
            catch ( IOException | JSONException ex ) {
                ex.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
