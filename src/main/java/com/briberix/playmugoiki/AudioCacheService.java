/*
 * Keeps one in-memory audio cache map for the selected cache file and tracks downloads, saves and
 * loads of that map, which run in separate services and report back through local broadcasts.
 * Requests arrive as onStartCommand actions or as AudioCacheControl calls on the bound service.
 * download() starts a FileDownloader, and the downloader and updater receivers move item statuses
 * forward and count finished downloads back down through activeCount and pendingDownloads. Once no
 * download remains, the service saves if needed and leaves the foreground. Every status change
 * stamps lastChangeTime, and a completed save stamps lastSaveTime, so isChanged() can tell whether
 * the map needs writing.
 */
package com.briberix.playmugoiki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static registry from cache filename to its map, shared by every instance and by static
     * callers. It is created lazily by the first registerCache with a non-empty name, so it is
     * null before that and getCacheMap must check for it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Number of downloads counted as running. download() raises it, and a finish, cancel or error
     * of a counted download lowers it. It is clamped at zero, and reaching zero triggers
     * saveIfChanged() and stopForeground(true).
     */
    private int activeCount;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate. Every send...Broadcast helper and both callbacks below use it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Filename of the cache file whose map is cacheMap, or empty until selectCache runs. It is the
     * default target for the SAVE_CACHE and LOAD_CACHE actions and for saveIfChanged(). download()
     * stamps it on each download so the downloader's broadcasts can be matched back to it.
     */
    String currentFilename = "";
    private StatusListener callback;
    /**
     * Time of the latest status change. It is compared with lastSaveTime in isChanged(); both
     * start at 0, so a new instance counts as unchanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the file whose save or load is running, or empty when idle. startSaver and loadCache
     * refuse to restart the same name while it is set. The receivers ignore results for any other
     * name and clear the field once a result arrives.
     */
    private String savingFilename, loadingFilename;
    /**
     * Name of a load deferred until the running save ends. Every saver outcome starts it with
     * loadCache and then clears it.
     */
    private String pendingFilename = "";
    /**
     * URLs whose download is counted in activeCount. The set is dropped back to null whenever it
     * empties, so every reader goes through isPending or checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Turns the map's removal results into a DELETED broadcast on success or an error message
     * naming the path on failure. It is attached to every map this service adopts.
     */
    private AudioCacheMap.RemovalCallback removalCallback = new AudioCacheMap.RemovalCallback() {
        @Override
        public final void onRemoved(String key, String path, boolean success) {
            if ( success ) {
                sendDeletedBroadcast(key, path);
            }
            else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the removal callback at construction time. onCreate replaces it if it is null
     * or the EMPTY sentinel, and it also attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removalCallback);
    /**
     * Each status change stamps lastChangeTime so a later saveIfChanged() will write the map. It
     * then broadcasts STATUS_CHANGE with the status name and key, and only after that forwards to
     * the external listener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.playmugoiki.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.playmugoiki.extra.STATUS", status.name());
            intent.putExtra("com.example.playmugoiki.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if ( callback != null ) {
                callback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Maps a cache filename to its map; a null map removes the entry instead. A null or empty
     * filename is ignored entirely, so, for example, registerCache("", m) leaves the registry
     * untouched.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if ( filename != null && filename.length() > 0 ) {
            if ( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if ( cacheMaps != null ) {
                if ( map != null ) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under the key "notfound_" plus the filename. It
     * returns false for an empty name or when the flag was never written.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if ( filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if ( prefs != null ) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Starts a save of the current map to currentFilename only after a status change newer than
     * the last completed save. startSaver itself drops the request when currentFilename is empty
     * or a save of that name is already running.
     */
    private void saveIfChanged() {
        if ( isChanged() ) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Handles results from AudioCacheSaver, but only for savingFilename. All three outcomes clear
     * savingFilename and then start any deferred load, so a load queued behind a save runs whether
     * the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.example.playmugoiki.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    // Stamping the completion time makes isChanged() false until the next status
                    // change after this moment.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.playmugoiki.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.playmugoiki.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before the deferred load so a later startSaver for the same name is
                    // no longer refused.
                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.example.playmugoiki.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    sendCancelledBroadcast(filename);

                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ( "com.example.playmugoiki.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
                if ( filename != null && filename.equals(savingFilename) ) {
                    sendErrorBroadcast();

                    savingFilename = "";

                    if ( pendingFilename != null && pendingFilename.length() > 0 ) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A LOADED broadcast takes one of two paths: a
     * merge-and-delete load folds another file's map into the current one, while a plain load is
     * accepted only for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.example.playmugoiki.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
                if ( filename != null && filename.length() > 0 ) {
                    // In merge-and-delete mode, the map loaded for another file absorbs the
                    // entries of the map in memory and becomes the current map. The loaded file is
                    // then deleted, marked as not found, and unregistered.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.playmugoiki.extra.MERGE_AND_DELETE", false);
                    if ( mergeAndDelete ) {
                        boolean success = false;

                        // Merging applies only to a file other than the current one; a LOADED
                        // broadcast in this mode for the current file sends nothing.
                        if ( filename != null && filename.length() > 0 && ! filename.equals(currentFilename) ) {
                            AudioCacheMap map = getCacheMap(filename);
                            if ( map != null ) {
                                if ( map != null ) {
                                    map.removalCallback = removalCallback;
                                    map.statusListener = statusCallback;

                                    // The current map's entries are copied into the loaded map
                                    // unless both are the same object, so nothing held in memory
                                    // is lost.
                                    if ( map != cacheMap && cacheMap != null ) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;

                                    // The merged map is registered under currentFilename, not
                                    // under the loaded name, so it replaces the current file's
                                    // entry in the registry.
                                    registerCache(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(final boolean result) {
                                        }
                                    }).execute(path);
                                }

                                // The flag lets isNotFound report this file from now on, since its
                                // data now lives in the current file.
                                markNotFound(AudioCacheService.this, filename);
                                if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
                                    cacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if ( success ) {
                            // Stamping a change makes the next saveIfChanged() write the merged
                            // data to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                        }
                    }
                    else if ( filename.equals(currentFilename) ) {
                        selectCache(filename, true);
                        if ( filename.equals(pendingFilename) ) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        sendLoadedBroadcast(filename);

                        // Cleared so loadCache accepts a new request for this same file.
                        loadingFilename = "";
                    }
                }
            }
            else if ( "com.example.playmugoiki.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
                if ( filename != null && filename.equals(loadingFilename) ) {
                    sendCancelledBroadcast(filename);

                    loadingFilename = "";
                }
            }
            else if ( "com.example.playmugoiki.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.playmugoiki.extra.MERGE_AND_DELETE", false);
                if ( mergeAndDelete ) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ( filename != null && filename.equals(loadingFilename) ) {
                    sendErrorBroadcast();

                    loadingFilename = "";
                }
            }
            else if ( "com.example.playmugoiki.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.playmugoiki.extra.MERGE_AND_DELETE", false);
                if ( ! mergeAndDelete ) {
                    if ( filename != null && filename.equals(loadingFilename) ) {
                        sendErrorBroadcast();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Persists a "notfound_" + filename flag in the private "AudioCacheService" preferences.
     * apply() writes asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a downloaded item into a cache file
     * other than the current one. Only keys still in pendingDownloads lower activeCount; for any
     * other key SAVED just broadcasts DOWNLOADED, and a cancel or error does nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.example.playmugoiki.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra("com.example.playmugoiki.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra("com.example.playmugoiki.extra.PATH");

                    // When the result asks for autoplay, the caller's PendingIntent fires first.
                    // If that intent has been cancelled, the CanceledException is swallowed.
                    boolean autoplay = intent.getBooleanExtra("com.example.playmugoiki.extra.AUTOPLAY", false);
                    if ( autoplay ) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.playmugoiki.extra.AUTOPLAY_INTENT");
                        if ( autoplayIntent != null ) {
                            try {
                                autoplayIntent.send();
                            }
                            catch ( PendingIntent.CanceledException ex ) {
                            }
                        }
                    }

                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(key, path);

                        // The counter drops and is clamped at zero. When no download remains, the
                        // map is saved if changed and stopForeground(true) removes the progress
                        // notification.
                        activeCount--;
                        if ( activeCount <= 0 ) {
                            activeCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            }
            else if ( "com.example.playmugoiki.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.example.playmugoiki.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if ( activeCount <= 0 ) {
                            activeCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ( "com.example.playmugoiki.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.example.playmugoiki.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if ( activeCount <= 0 ) {
                            activeCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows FileDownloader broadcasts. One is handled when it was tagged with the current cache
     * filename or when its URI is already in cacheMap. A download counts toward activeCount when
     * it is tagged with the current file or its URI is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.playmugoiki.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with the currentFilename of that moment. If the current
            // cache changes while a download runs, its broadcasts still match by URI when the map
            // holds that URI.
            boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));

            if ( "com.example.playmugoiki.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fromUri = intent.getStringExtra("com.example.playmugoiki.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0
                &&   (   isCurrentFilename || cacheMap.contains(fromUri) ) ) {
                    String path = intent.getStringExtra("com.example.playmugoiki.extra.TO_PATH");
                    // The URI is marked DOWNLOADING and added to the pending set. The set keeps
                    // one entry however often a URI is added, so the earlier add in download()
                    // causes no double count.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    addPendingDownload(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.playmugoiki.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.playmugoiki.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.playmugoiki.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ( "com.example.playmugoiki.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.example.playmugoiki.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {

                    // Marks the item cached and DOWNLOADED in the map held in memory, which
                    // changes lastChangeTime through the status listener.
                    if ( isCurrentFilename || cacheMap.contains(fromUri) ) {

                        String path = intent.getStringExtra("com.example.playmugoiki.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.playmugoiki.extra.AUTOPLAY", false);
                        if ( autoplay ) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.playmugoiki.extra.AUTOPLAY_INTENT");
                            if ( autoplayIntent != null ) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch ( PendingIntent.CanceledException ex ) {
                                }
                            }
                        }

                        // Decided before the URI is removed from the set below, since afterwards
                        // isPending would always be false.
                        boolean wasPending = (isCurrentFilename || isPending(fromUri));
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(fromUri, path);

                        if ( wasPending ) {
                            activeCount--;
                            if ( activeCount <= 0 ) {
                                activeCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is handed to AudioCacheUpdater to
                    // record in that file. This can run in addition to the update above when the
                    // URI also appears in the current map. All original extras are copied first,
                    // then filename, key and path are set explicitly.
                    if ( ! isCurrentFilename ) {
                        String path = intent.getStringExtra("com.example.playmugoiki.extra.TO_PATH");
                        if ( filename            != null && ! filename.isEmpty()
                        &&   fromUri             != null && ! fromUri.isEmpty()
                        &&   path                != null && ! path.isEmpty() ) {
                            Intent updateIntent = new Intent("com.example.playmugoiki.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if ( intent != null ) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.playmugoiki.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.example.playmugoiki.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.playmugoiki.extra.PATH", path);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            else if ( "com.example.playmugoiki.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromUri = intent.getStringExtra("com.example.playmugoiki.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0
                &&   (   isCurrentFilename || cacheMap.contains(fromUri) ) ) {
                    long progressBytes = intent.getLongExtra("com.example.playmugoiki.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.playmugoiki.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.playmugoiki.extra.TO_PATH");
                    String name = "";
                    if ( path != null ) {
                        name = path;
                        int pos = name.lastIndexOf('/');
                        if ( pos < 0 ) {
                            pos = name.lastIndexOf('\\');
                        }
                        if ( pos >= 0 ) {
                            name = name.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download(), so each update replaces
                    // the foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ( "com.example.playmugoiki.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromUri = intent.getStringExtra("com.example.playmugoiki.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0
                &&   (   isCurrentFilename || cacheMap.contains(fromUri) ) ) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if ( isCurrentFilename || isPending(fromUri) ) {

                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if ( activeCount <= 0 ) {
                            activeCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            else if ( "com.example.playmugoiki.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra("com.example.playmugoiki.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0
                &&   (   isCurrentFilename || cacheMap.contains(fromUri) ) ) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.example.playmugoiki.extra.ERROR_MESSAGE");
                    if ( errorMessage != null && errorMessage.length() > 0 ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.playmugoiki.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.playmugoiki.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        sendErrorBroadcast();
                    }

                    if ( isCurrentFilename || isPending(fromUri) ) {

                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        activeCount--;
                        if ( activeCount <= 0 ) {
                            activeCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused for every progress update. It posts to the "audio_cache" channel that
     * onCreate creates on API 26 and later. Being ongoing and alerting only once keeps frequent
     * progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, because pendingDownloads is null whenever nothing is pending.
     */
    private void addPendingDownload(String fromUri) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * True only after a status change newer than the last completed save.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Refuses an empty name, a null map, or a save already running for the same name. The map is
     * registered under the filename before AudioCacheSaver starts, and the saver receives only the
     * filename as an extra.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ( filename != null && filename.length() > 0
        &&   map != null && ! filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, map);
            intent.putExtra("com.example.playmugoiki.extra.FILENAME", filename);
            // Set before starting the saver so the result broadcast passes the receiver's name
            // check.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader unless a load of this same name is already running. The result
     * arrives on loaderReceiver, which adopts the map only if the name is currentFilename by then.
     */
    final void loadCache(String filename) {
        if ( filename != null && filename.length() > 0
        &&   ! filename.equals(loadingFilename) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.playmugoiki.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if ( filename.equals(pendingFilename) ) {
                pendingFilename = "";
            }
        }
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Makes filename the current cache. A registered map is reused with this service's callbacks
     * attached, and with ownCache set it first absorbs the map in memory. With nothing registered,
     * a new empty map is registered and a load is started to fill it. currentFilename is updated
     * in both cases.
     */
    final void selectCache(String filename, boolean ownCache) {
        AudioCacheMap map = getCacheMap(filename);

        if ( map == null ) {
            cacheMap = new AudioCacheMap(removalCallback);
            cacheMap.statusListener = statusCallback;

            // Registered before the load starts so a repeat selectCache or getCacheMap for this
            // name finds this map instead of creating another one.
            registerCache(filename, cacheMap);

            loadCache(filename);
        }
        else {
            map.removalCallback = removalCallback;
            map.statusListener = statusCallback;

            if ( ownCache && cacheMap != null && map != cacheMap ) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;

        if ( filename != null && filename.length() > 0 ) {
            if ( cacheMaps != null ) {
                result = cacheMaps.get(filename);
            }
        }

        return result;
    }



// Implementation of AudioCacheControl interface __________________________________________

    @Override
    public final void updateProgress(String path, int progress) {
        // Each control call below checks cacheMap for null, because onDestroy sets it to null.
        if ( cacheMap != null ) {
            cacheMap.setProgress(path, progress);
        }
    }

    @Override
    public final void setItemStatus(String path, CacheItem.Status status) {
        if ( cacheMap != null ) {
            cacheMap.setStatus(path, status);
        }
    }

    @Override
    public final void setItemPinned(String path, boolean pinned) {
        if ( cacheMap != null ) {
            cacheMap.setCached(path, pinned);
        }
    }

    /**
     * A plain queued download: it takes the cache shortcut when possible, has no autoplay, and
     * passes no intent.
     */
    @Override
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when its cached file still exists, or when a
     * new download starts. It returns false when there is no map, the URL is null or empty, or the
     * network is unavailable. prepareForDelete, which onStartCommand fills from OVERWRITE, skips
     * the cache shortcut and forces a fresh download.
     */
    @Override
    public final boolean download(String url, boolean prepareForDelete, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if ( isPending(url) ) {
            result = true;
        }
        else {
            if ( cacheMap != null
            &&   url != null && url.length() > 0 ) {
                // An item marked cached whose file has vanished falls through to a fresh download
                // instead of being reported as present.
                if ( ! prepareForDelete && cacheMap.isCached(url) ) {
                    String path = cacheMap.getPath(url);
                    File file = new File(path);
                    if ( file.exists() ) {
                        cacheMap.setStatus(url, CacheItem.Status.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.example.playmugoiki.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.playmugoiki.extra.FROM_URI", url);
                        intent.putExtra("com.example.playmugoiki.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);

                        return true;
                    }
                }

                if ( NetworkChecker.isAvailable() ) {
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                    // The result of mkdirs is ignored; a directory that cannot be made shows up
                    // later as a downloader error.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();

                    // A target name is generated per URL and stored in the map, so getPath(url) on
                    // the next line returns the file the downloader will write.
                    String filename = cacheMap.generateFilename(url);
                    cacheMap.setFilename(url, filename);

                    String path = cacheMap.getPath(url);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.playmugoiki.extra.FROM_URI", url);
                    intent.putExtra("com.example.playmugoiki.extra.TO_PATH", path);
                    intent.putExtra("com.example.playmugoiki.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.playmugoiki.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.example.playmugoiki.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.example.playmugoiki.extra.TIMESTAMP", System.currentTimeMillis());
                    if ( autoplayIntent != null ) {
                        intent.putExtra("com.example.playmugoiki.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.example.playmugoiki.extra.OVERWRITE", false);

                    // The downloader is told to reject text/html replies, keeping a returned page
                    // from being stored as audio.
                    ArrayList<String> bad_mime_types = new ArrayList<>();
                    bad_mime_types.add("text/html");
                    intent.putStringArrayListExtra("com.example.playmugoiki.extra.UNACCEPTABLE_MIME_TYPES", bad_mime_types);

                    // Raised only for a download that starts, so its finish event counts it
                    // down again.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    ++activeCount;
                    startForeground(R.id.audio_download_notification, notification);

                    startService(intent);

                    // Marked pending after the service starts; the DOWNLOADING broadcast adds the
                    // same URL again with no effect.
                    addPendingDownload(url);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Requires a network and a cached key, and returns true for any cached key even when its path
     * is empty. An existing file is deleted asynchronously, and the item is unmarked and set READY
     * only if the deletion succeeds. A file that is already gone is unmarked at once, with no
     * broadcast.
     */
    @Override
    public final boolean deleteCache(String key) {
        boolean result = false;
        if ( cacheMap != null
        &&   key != null && key.length() > 0 ) {

            if ( NetworkChecker.isAvailable() ) {

                if ( cacheMap.isCached(key) ) {
                    final String path = cacheMap.getPath(key);
                    if ( path != null && path.length() > 0 ) {
                        File file =  new File(path);
                        if ( file.exists() ) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(final boolean result) {
                                    if ( result ) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        sendDeletedBroadcast(key, path);
                                    }
                                    else {
                                        sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Falls back to an empty item, false or an empty path when no map is present.
     */
    @Override
    public final CacheItem getItem(String key) {
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    @Override
    public final boolean hasItem(String key) {
        return (cacheMap != null ? cacheMap.contains(key) : false);
    }

    @Override
    public final boolean isCached(String key) {
        return (cacheMap != null ? cacheMap.isCached(key) : false);
    }

    @Override
    public final String getCachePath(String key) {
        return (cacheMap != null ? cacheMap.getPath(key) : "");
    }



    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.playmugoiki.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playmugoiki.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, for receivers to show a default
     * error.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.example.playmugoiki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playmugoiki.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error with a specific message, tagged with the key or file it concerns.
     */
    final void sendErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.playmugoiki.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playmugoiki.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.playmugoiki.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloadedBroadcast(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.playmugoiki.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playmugoiki.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.playmugoiki.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.playmugoiki.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playmugoiki.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.playmugoiki.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.playmugoiki.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.playmugoiki.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Each bind returns a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the low-importance notification channel, hidden on the lock screen, on API 26 and
     * later. It ensures a usable map and registers the four local receivers. Each receiver is
     * registered only if its field is null, and the matching saving or loading name is reset to
     * idle.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap = new AudioCacheMap(removalCallback);
        }
        cacheMap.statusListener = statusCallback;

        // Register the file downloader receiver
        if ( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.example.playmugoiki.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.playmugoiki.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.playmugoiki.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.playmugoiki.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.playmugoiki.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.example.playmugoiki.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.playmugoiki.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.playmugoiki.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                savingFilename = "";
            }
        }

        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.example.playmugoiki.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.playmugoiki.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.playmugoiki.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.playmugoiki.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }

        if ( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.example.playmugoiki.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.playmugoiki.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.playmugoiki.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. Returning START_NOT_STICKY
     * means a killed service is not restarted to redeliver work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if ( action.equals("com.example.playmugoiki.AudioCache.action.START") ) {
        }

        else if ( action.equals("com.example.playmugoiki.AudioCache.action.SAVE_CACHE") ) {
            // An empty or missing filename falls back to currentFilename. With ONLY_IF_CHANGED
            // set, the save runs only if isChanged().
            String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
            if ( ( filename == null || filename.length() == 0 )
            && ( currentFilename != null && currentFilename.length() > 0 ) ) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.playmugoiki.extra.ONLY_IF_CHANGED", false);
            if ( ! onlyIfChanged || isChanged() ) {
                saveCache(filename);
            }
        }

        else if ( action.equals("com.example.playmugoiki.AudioCache.action.LOAD_CACHE") ) {
            // An empty or missing filename falls back to currentFilename; loadCache ignores it if
            // it is still empty.
            String filename = intent.getStringExtra("com.example.playmugoiki.extra.FILENAME");
            if ( ( filename == null || filename.length() == 0 )
            && ( currentFilename != null && currentFilename.length() > 0 ) ) {
                filename = currentFilename;
            }
            loadCache(filename);
        }

        else if ( action.equals("com.example.playmugoiki.AudioCache.action.SET_ITEM") ) {
        }

        else if ( action.equals("com.example.playmugoiki.AudioCache.action.DOWNLOAD") ) {
            // The OVERWRITE extra becomes download()'s prepareForDelete, which skips the
            // already-cached shortcut.
            String fromUri = intent.getStringExtra("com.example.playmugoiki.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.playmugoiki.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.playmugoiki.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.playmugoiki.extra.AUTOPLAY_INTENT");

            download (fromUri, overwrite, autoplay, autoplayIntent);
        }

        else if ( action.equals("com.example.playmugoiki.AudioCache.action.DELETE") ) {
            String fromUri = intent.getStringExtra("com.example.playmugoiki.extra.FROM_URI");

            deleteCache (fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no broadcast reaches the map after teardown. A pending
     * save then starts with the map still set. Finally the callbacks are detached, because the map
     * stays in the static registry and would otherwise call back into this destroyed service.
     */
    @Override
    public void onDestroy() {

        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }
        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if ( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.removalCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

}
