/*
 * Declares what a client bound to the download cache can ask for or change, keyed by a track's
 * string key, plus a listener that hears each status change.
 */
package com.torvevio.koria2019;

import android.support.annotation.NonNull;

/**
 * Calls that clients bound to AudioCacheService make on the download cache.
 */
public interface AudioCacheApi {

    /**
     * Called with the key whose status was set and its new status.
     */
    interface StatusListener {
        void onStatusChanged(@NonNull String key, @NonNull CacheItem.ItemStatus status);
    }

    String getFilePath(@NonNull String key);

    boolean hasItem(@NonNull String key);

    boolean isCached(@NonNull String key);

    @NonNull
    CacheItem getItem(@NonNull String key);

    boolean download(@NonNull String key);

    boolean delete(String key);

    void setItemStatus(@NonNull String key, @NonNull CacheItem.ItemStatus status);

    void setItemProgress(@NonNull String key, int progress);

    void setItemAvailable(@NonNull String key, boolean available);
}
