package com.torvevio.koria2019;

import android.os.AsyncTask;

/** Loads a track's metadata in the background and hands it to its callback, unless cancelled. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TaskCallback callback;

    protected TrackInfoTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.taskFinished(metadata);
    }
}
