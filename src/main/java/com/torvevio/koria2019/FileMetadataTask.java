package com.torvevio.koria2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Opens a track file or URL with MediaMetadataRetriever; a local track has no stream status, so success gives empty(), failure null. */
public class FileMetadataTask extends TrackInfoTask<String> {
    public FileMetadataTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (sources[0].contains("://"))
                retriever.setDataSource(sources[0], new HashMap<String, String>());
            else
                retriever.setDataSource(sources[0]);
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }
}
