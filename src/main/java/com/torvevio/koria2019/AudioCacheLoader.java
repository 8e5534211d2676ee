/*
 * Loads one cache file on the IntentService worker thread: load parses the named file into a new
 * AudioCacheMap, and unless the service is being destroyed the map is registered with
 * AudioCacheService under the file name. Each non-null intent ends in one local broadcast whose
 * action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, with the file name and the
 * MERGE_AND_DELETE flag. AudioCacheUpdater also calls the static load directly.
 */
package com.torvevio.koria2019;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a map, registers the map with
 * AudioCacheService under the file's name and reports the outcome by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Built without a delete listener, so files it deletes through setFilePath are not
        // reported.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        } catch (IllegalArgumentException e) {
            // ItemStatus.valueOf throws IllegalArgumentException for a status name it does not
            // know; wrapping it lets callers treat it like any bad file, while
            // FileNotFoundException from openFileInput passes through as is.
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
        String outcome;
        try {
            AudioCacheMap map = load(this, filename);
            // Checked after the read, so a map that finishes loading once the service is being
            // destroyed is never registered.
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // A wrong version, a truncated file (EOFException) or any runtime failure all end as
            // ERROR.
            outcome = "ERROR";
        }
        Intent result = new Intent("com.torvevio.koria2019.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.koria2019.extra.FILENAME", filename);
        // The caller's flag is echoed back unchanged, false when absent; this service does nothing
        // with it.
        result.putExtra("com.torvevio.koria2019.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.torvevio.koria2019.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
