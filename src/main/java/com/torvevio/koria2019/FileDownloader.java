/*
 * Runs HTTP downloads one intent at a time on the IntentService worker thread, writes each to a
 * ".part" file beside the target and renames it on success. Each outcome (ERROR, DOWNLOADED,
 * CANCELLED, DOWNLOADING and throttled PROGRESS) goes out as a local broadcast that repeats the
 * request's uri, path and autoplay extras. Cancels share state through cancelTimes. onStartCommand
 * records a CANCEL on the main thread as soon as it arrives. A running download checks that record
 * between buffer reads. The same CANCEL, once it reaches the worker queue, removes the record.
 */
package com.torvevio.koria2019;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step by local
 * broadcast. A CANCEL for a uri stops its downloads that were asked for before the cancel.
 */
public class FileDownloader extends IntentService {

    /**
     * PREFIX builds both the cancel action and the result actions, for example PREFIX +
     * "broadcast.DOWNLOADED".
     */
    private static final String PREFIX = "com.torvevio.koria2019.FileDownloader.";
    private static final String CANCEL = PREFIX + "action.CANCEL";

    /** Time of the latest CANCEL by uri; set on the main thread, read between reads. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A queued CANCEL would only be handled after the download it is meant to stop, so it is
     * recorded here at once. It is queued too; when it is handled, every download asked for
     * before it has ended, and the record is dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI");
            if (uri != null) {
                // A CANCEL without a TIMESTAMP uses the current time, so it stops every download
                // for that uri whose own timestamp is not later.
                cancelTimes.put(uri, intent.getLongExtra("com.torvevio.koria2019.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            if (uri != null) {
                // The two-argument remove drops the entry only while it still holds this cancel's
                // time, so a newer cancel recorded in the meantime stays in force.
                cancelTimes.remove(uri, intent.getLongExtra("com.torvevio.koria2019.extra.TIMESTAMP", 0));
            }
            return;
        }
        String toPath = intent.getStringExtra("com.torvevio.koria2019.extra.TO_PATH");
        if (uri == null || toPath == null || toPath.isEmpty()) {
            broadcast("ERROR", intent, "Nothing to download");
            return;
        }
        File target = new File(toPath);
        // An existing target without OVERWRITE counts as already downloaded, and no connection is
        // made.
        if (target.exists() && !intent.getBooleanExtra("com.torvevio.koria2019.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        // Checked before connecting, so a request cancelled while it waited in the queue never
        // reaches the network.
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // Bytes go to the ".part" file, so toPath never holds a partial download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.torvevio.koria2019.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", intent, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing header gives "".
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.torvevio.koria2019.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcast("ERROR", intent, "Refused " + mimeType + " from " + uri);
                return;
            }
            broadcast("DOWNLOADING", intent, null);
            // getContentLength is -1 when the length is unknown. Then done == total never holds
            // and progress depends on the 250 ms timer alone.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgress = 0;
            File folder = target.getParentFile();
            // getParentFile is null for a bare file name, so no folder is created then.
            if (folder != null) {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Breaking leaves a partial ".part" file, which the check after the loop
                    // deletes.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Sends at most one PROGRESS per 250 ms, plus one when done reaches a known
                    // total. For example, 8192-byte reads of a 20000-byte file end with a report
                    // at 20000.
                    if (now - lastProgress >= 250 || done == total) {
                        lastProgress = now;
                        Intent progress = result("PROGRESS", intent);
                        progress.putExtra("com.torvevio.koria2019.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.torvevio.koria2019.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Checked again so that a cancel arriving after the last read still discards the file.
            if (isCancelled(intent)) {
                part.delete();
                broadcast("CANCELLED", intent, null);
            } else if ((!target.exists() || target.delete()) && part.renameTo(target)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                part.delete();
                broadcast("ERROR", intent, "Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, such as a malformed URL, removes the part file and
            // reports the exception text.
            part.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            // Runs on every path once a connection exists, including the early returns for a bad
            // status or a refused type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.torvevio.koria2019.extra.FROM_URI"));
        // A request without a TIMESTAMP reads 0, so any recorded cancel for its uri stops it. A
        // cancel made in the same millisecond also stops it, because the test is >=.
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.torvevio.koria2019.extra.TIMESTAMP", 0);
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = result(action, request);
        // Only ERROR broadcasts carry a message.
        if (errorMessage != null) {
            intent.putExtra("com.torvevio.koria2019.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** A broadcast carrying the request's uri, path, cache file and autoplay extras. */
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(PREFIX + "broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", request.getStringExtra("com.torvevio.koria2019.extra.FROM_URI"));
        intent.putExtra("com.torvevio.koria2019.extra.TO_PATH", request.getStringExtra("com.torvevio.koria2019.extra.TO_PATH"));
        intent.putExtra("com.torvevio.koria2019.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.torvevio.koria2019.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.torvevio.koria2019.extra.AUTOPLAY", request.getBooleanExtra("com.torvevio.koria2019.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra. A missing extra is passed on as
        // null.
        intent.putExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT"));
        return intent;
    }
}
