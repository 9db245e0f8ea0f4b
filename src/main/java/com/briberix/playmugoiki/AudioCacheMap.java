package com.briberix.playmugoiki;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: one CacheItem per remote URL. Every use of the entries locks the map, so the
 * saver may write it from its own thread while the service changes it. Items handed out are copies.
 */
public class AudioCacheMap {
    public interface RemovalCallback {
        void onRemoved(String key, String path, boolean success);
    }

    /**
     * Stands for "no map"; the service replaces it before use.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set by the map's owner (AudioCacheService) to hear about removed files.
     */
    public volatile RemovalCallback removalCallback;
    /**
     * Called after every setStatus, outside the map's lock.
     */
    public volatile StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(RemovalCallback removalCallback) {
        this.removalCallback = removalCallback;
    }

    /**
     * The entry for the key, made when missing. Callers hold the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if ( item == null ) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.copy() : CacheItem.empty());
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.status : CacheItem.Status.NONE);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized ( this ) {
            obtain(key).status = status;
        }
        StatusListener listener = statusListener;
        if ( listener != null ) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Cached means pinned: the file is kept and played instead of the URL.
     */
    public synchronized void setCached(String key, boolean cached) {
        obtain(key).pinned = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.pinned);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setFilename(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The folder "audio_cache" in the app's files directory; "" before the application is created.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getContext();
        return (context != null ? new File(context.getFilesDir(), "audio_cache").getAbsolutePath() : "");
    }

    /**
     * The path of the entry's file in getDirectory(), "" while the entry has no file name. A key
     * that is no entry is taken as a file name in that folder (CacheSyncTask passes the item's
     * fileName).
     */
    public String getPath(String key) {
        String fileName;
        synchronized ( this ) {
            CacheItem item = items.get(key);
            fileName = (item != null ? item.fileName : key);
        }
        return (fileName != null && fileName.length() > 0 ? getDirectory() + "/" + fileName : "");
    }

    /**
     * A new unique file name ending in the extension of the URL's last path segment, if it has one.
     * For example, "http://host/a/b.mp3?x=1" gives "1b4e28ba-2fa1-11d2-883f-0016d3cca427.mp3".
     */
    public String generateFilename(String url) {
        String extension = "";
        String segment = (url != null ? Uri.parse(url).getLastPathSegment() : null);
        if ( segment != null ) {
            int pos = segment.lastIndexOf('.');
            if ( pos >= 0 && segment.substring(pos + 1).matches("[A-Za-z0-9]{1,8}") ) {
                extension = segment.substring(pos);
            }
        }
        return UUID.randomUUID().toString() + extension;
    }

    /**
     * Adds copies of the other map's entries whose keys this map lacks; entries it holds stay as
     * they are.
     */
    public void mergeFrom(AudioCacheMap other) {
        if ( other == null || other == this ) {
            return;
        }
        Map<String, CacheItem> others = new HashMap<>();
        synchronized ( other ) {
            for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized ( this ) {
            for ( Map.Entry<String, CacheItem> entry : others.entrySet() ) {
                if ( ! items.containsKey(entry.getKey()) ) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * {"items": {url: {"fileName", "pinned", "status", "progress"}}}, as AudioCacheSaver writes it.
     */
    public synchronized String toJson() throws JSONException {
        JSONObject entries = new JSONObject();
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("fileName", item.fileName);
            json.put("pinned", item.pinned);
            json.put("status", item.status.name());
            json.put("progress", item.progress);
            entries.put(entry.getKey(), json);
        }
        return new JSONObject().put("items", entries).toString();
    }

    /**
     * Reads what toJson wrote into a new map without callbacks. An unknown status reads as NONE;
     * DOWNLOADING reads as QUEUED, since no download outlives the app, so it is queued again.
     */
    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject entries = new JSONObject(text).getJSONObject("items");
        Iterator<String> keys = entries.keys();
        while ( keys.hasNext() ) {
            String key = keys.next();
            JSONObject json = entries.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = json.optString("fileName", "");
            item.pinned = json.optBoolean("pinned", false);
            try {
                item.status = CacheItem.Status.valueOf(json.optString("status", "NONE"));
            }
            catch ( IllegalArgumentException ex ) {
                item.status = CacheItem.Status.NONE;
            }
            if ( item.status == CacheItem.Status.DOWNLOADING ) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.progress = json.optInt("progress", 0);
            map.items.put(key, item);
        }
        return map;
    }
}
