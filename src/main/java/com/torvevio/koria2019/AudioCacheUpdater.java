/*
 * Records a finished download in the cache file named by the intent. If that file's map is
 * registered with AudioCacheService it is changed in place; otherwise the file is loaded, or a new
 * map started when there is none. The entry gets the new path, is marked available and DOWNLOADED,
 * and the map is saved. A local broadcast ending in SAVED, CANCELLED or ERROR echoes the key, path
 * and autoplay extras, and like AudioCacheSaver the service goes foreground on each start.
 */
package com.torvevio.koria2019;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY available at PATH in AUDIO_CACHE_FILENAME's map and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !"com.torvevio.koria2019.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.koria2019.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvevio.koria2019.extra.KEY");
        String path = intent.getStringExtra("com.torvevio.koria2019.extra.PATH");
        String outcome = "ERROR";
        try {
            // The registered map if the file is open, else the file's contents (none yet: empty).
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means no download has been recorded yet; the save below
                    // creates it.
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                // The path is set first because a changed path clears availability, so
                // setAvailable has to follow it.
                map.setFilePath(key, path);
                map.setAvailable(key, true);
                // On a registered map this also reaches its status listener, when one is set.
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                // A registered map is saved here too, so the file matches the map in memory.
                if (AudioCacheSaver.save(this, filename, map)) {
                    outcome = "SAVED";
                }
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        // Any failure, such as a bad file or a null key rejected by ConcurrentHashMap, leaves the
        // outcome at ERROR; the broadcast is sent either way.
        Intent result = new Intent("com.torvevio.koria2019.AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.koria2019.extra.KEY", key);
        result.putExtra("com.torvevio.koria2019.extra.PATH", path);
        // The autoplay flag and pending intent are passed back unchanged for the receiver to act
        // on.
        result.putExtra("com.torvevio.koria2019.extra.AUTOPLAY", intent.getBooleanExtra("com.torvevio.koria2019.extra.AUTOPLAY", false));
        result.putExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
