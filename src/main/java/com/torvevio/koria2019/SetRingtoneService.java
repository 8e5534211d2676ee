/*
 * Handles one request per intent on the IntentService worker thread. It opens the track's audio
 * and writes a copy into the shared folder for the requested type. Then it registers the copy with
 * MediaStore and sets it as the system default for that type. On API 29 and later MediaStore
 * creates the file and the stream into it; earlier versions write the file directly and then
 * insert it by its DATA path. The outcome goes out as a local broadcast: RINGTONE_SET carrying the
 * type, or ERROR carrying the exception message.
 */
package com.torvevio.koria2019;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Copies a track to shared storage, registers it with MediaStore and makes it the default ringtone, notification sound or alarm. */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name this service reads or broadcasts starts with this prefix, so
     * senders and receivers must use the same one.
     */
    private static final String PREFIX = "com.torvevio.koria2019.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            // Notification and alarm each get their own folder. Any other type value, including
            // the ringtone default, goes to Ringtones.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is everything after the last slash, so "sounds/bell.mp3" gives
            // "bell.mp3". With no slash, lastIndexOf returns -1 and the whole uri is kept.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            InputStream in = open(item, folder);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName works from the name's extension and returns null for one it
            // does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Each flag is true only when the type equals its own constant.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore makes the file in the shared folder and opens it for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("MediaStore did not take " + name);
                // copy closes the output it is given, which releases the MediaStore entry's stream
                // once the data is written.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the internal or external audio table from the path of
                // the file just written.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null)
                    throw new IOException("MediaStore did not take " + name);
            }

            // This writes a system setting. A SecurityException thrown here is caught below and
            // reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | SecurityException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies in 8 KiB chunks until the input ends, then closes both streams in the finally block.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /** Opens the track's audio: a bundled asset, a remote track's cached file or download, or a file path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Stream items are read from the app's assets, under the folder when one is given. A null
        // or empty folder means the asset root; folder "tones" with uri "a.ogg" opens
        // "tones/a.ogg".
        if (item.isStream())
            return getAssets().open((folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri);

        if (item.isDownloadable()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
            // A cache hit needs the map, a cache entry and the file still on disk. If any of these
            // is missing, the track is fetched again over the network.
            if ((cacheMap != null) && cacheMap.isCached(item.uri) && new File(cacheMap.getFilePath(item.uri)).exists())
                return new FileInputStream(cacheMap.getFilePath(item.uri));

            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // A non-200 answer fails the whole request, and the status code goes into the ERROR
            // broadcast's message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            return connection.getInputStream();
        }

        // Any other item is opened as a local file path.
        return new FileInputStream(item.uri);
    }
}
