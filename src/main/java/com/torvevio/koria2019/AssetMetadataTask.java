/*
 * Reads the tags of a track packed in the app's assets. The task is handed an AssetFileDescriptor
 * and points the retriever given by TrackInfoTask.openLocal at that descriptor, then closes it.
 */
package com.torvevio.koria2019;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Opens a bundled track with MediaMetadataRetriever (see TrackInfoTask.openLocal). */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        try {
            // Only the first descriptor is used; the offset and length are passed because an asset
            // descriptor marks a region inside the app package, not a file of its own.
            return openLocal(retriever -> retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength()));
        } finally {
            // Runs whether openLocal returns or throws, so the descriptor is closed either way.
            try {
                files[0].close();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }
}
