package com.torvevio.koria2019;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/** Loads a track's metadata in the background and hands it to its callback, unless cancelled. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TaskCallback callback;

    protected TrackInfoTask(TaskCallback callback) {
        this.callback = callback;
    }

    /** Opens a local track with MediaMetadataRetriever; it has no stream status, so success gives empty(), failure null. */
    static TrackMetadata openLocal(Consumer<MediaMetadataRetriever> source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.accept(retriever);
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

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.taskFinished(metadata);
    }
}
