/*
 * Reads track metadata off the main thread from one local path or URL, through TrackInfoTask's
 * openLocal.
 */
package com.torvevio.koria2019;

import java.util.HashMap;

/** Opens a track file or URL with MediaMetadataRetriever (see TrackInfoTask.openLocal). */
public class FileMetadataTask extends TrackInfoTask<String> {
    public FileMetadataTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... sources) {
        return openLocal(retriever -> {
            // Only sources[0] is used. A source containing "://" is opened as a URL with no extra
            // headers, anything else as a file path.
            if (sources[0].contains("://"))
                retriever.setDataSource(sources[0], new HashMap<String, String>());
            else
                retriever.setDataSource(sources[0]);
        });
    }
}
