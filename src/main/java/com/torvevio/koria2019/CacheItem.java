package com.torvevio.koria2019;

/**
 * One entry of the download cache: where the track's file is, whether it is there, and its state.
 */
public class CacheItem {

    public enum ItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean available;
    public ItemStatus status = ItemStatus.NONE;
    /** Full path of the downloaded file, "" when none. */
    public String filename = "";
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.available = available;
        item.status = status;
        item.filename = filename;
        item.progress = progress;
        return item;
    }
}
