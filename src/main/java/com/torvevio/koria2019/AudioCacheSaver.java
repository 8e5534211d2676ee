/*
 * Saves a registered cache map to its file: each intent names a cache file, the map registered
 * under that name is taken from AudioCacheService and written through a temporary file, and one
 * local broadcast ending in SAVED, CANCELLED or ERROR reports the result with the file name. The
 * service goes to the foreground on every start command before IntentService queues the work, and
 * leaves it in onDestroy. AudioCacheUpdater uses the static startForeground and save as well.
 */
package com.torvevio.koria2019;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a cache file's name to that file of the
 * app's files folder, and reports the outcome by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7e;

    /**
     * Set by onDestroy and read on the worker thread, so work handled after destruction reports
     * CANCELLED instead of writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Each start by startForegroundService must be answered at once by going foreground on
     * Android O and later, with a notification on the cache's channel.
     */
    static void startForeground(Service service, int id) {
        // Below Android O the service is not put in the foreground at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel on every start only refreshes the existing channel's name.
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOngoing(true)
                    .build());
        }
    }

    /** Writes to a temporary file first, which then replaces the cache file. */
    static boolean save(Context context, String filename, AudioCacheMap map) throws IOException {
        // Both files are in the app's private files folder, the one AudioCacheLoader reads with
        // openFileInput.
        File file = context.getFileStreamPath(filename);
        File temporary = context.getFileStreamPath(filename + ".tmp");
        // The stream is flushed and closed before the rename; a write that throws leaves the old
        // cache file as it was and passes the exception on.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
            map.write(out);
        }
        // A failed rename returns false rather than throwing, and onHandleIntent then reports
        // ERROR.
        return temporary.renameTo(file);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Comes before IntentService queues the intent, because a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torvevio.koria2019.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so an unregistered file name or a failed write both report ERROR.
        String outcome = "ERROR";
        if (cancelled) {
            outcome = "CANCELLED";
        } else if (map != null) {
            try {
                if (save(this, filename, map)) {
                    outcome = "SAVED";
                }
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent result = new Intent("com.torvevio.koria2019.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.koria2019.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
