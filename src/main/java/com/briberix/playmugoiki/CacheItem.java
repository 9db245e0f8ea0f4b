package com.briberix.playmugoiki;

/**
 * One entry of an AudioCacheMap: the cached copy of one remote file.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED }

    /**
     * Name of the cached file inside the map's directory; "" until a download is queued.
     */
    public String fileName = "";
    /**
     * True while the cached file is kept for offline play (the entry counts as cached).
     */
    public boolean pinned;
    public Status status = Status.NONE;
    public int progress;

    /**
     * A new entry that nothing is known about, for keys the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.pinned = pinned;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
