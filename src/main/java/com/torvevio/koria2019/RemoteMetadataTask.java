/*
 * Builds the server's /7.html address from a stream URI and fetches that page with a browser user
 * agent. It turns the comma-separated line into a TrackMetadata. A non-200 answer, an I/O failure
 * or a malformed body gives the shared empty() instance. The result reaches the callback through
 * the base task's onPostExecute.
 */
package com.torvevio.koria2019;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its SHOUTCAST v1 server's /7.html page; empty() when there is none. */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    public RemoteMetadataTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        Uri uri = Uri.parse(uris[0]);
        String address = uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "/7.html";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // SHOUTCAST servers send the stream itself instead of the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return TrackMetadata.empty();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The size check runs after each read and before its write. Once 65536 bytes are
                // held, no more are written, so the body can pass that size by less than one
                // 4096-byte buffer.
                while ((n = in.read(buffer)) != -1 && out.size() < 65536)
                    out.write(buffer, 0, n);
                return parse(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    /**
     * Parses "<html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>";
     * the song title may hold commas. Anything else gives empty().
     */
    static TrackMetadata parse(String html) {
        // Tags are stripped before splitting, and the limit of 7 keeps every comma after the sixth
        // inside the title. For example, "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7)
            return TrackMetadata.empty();
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The streamstatus field is stored as a number in online. Any field that is not a
            // number makes the whole result empty().
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
