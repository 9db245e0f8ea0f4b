package com.briberix.playmugoiki;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService may ask of the cache. Keys are the remote URLs of the tracks.
 */
public interface AudioCacheControl {
    void updateProgress(String path, int progress);

    void setItemStatus(String path, CacheItem.Status status);

    void setItemPinned(String path, boolean pinned);

    boolean queueDownload(String url);

    boolean download(String url, boolean prepareForDelete, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);
}
