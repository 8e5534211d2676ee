package com.torvevio.koria2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Opens a bundled track with MediaMetadataRetriever; a local track has no stream status, so success gives empty(), failure null. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(TaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }
}
