package com.torvevio.koria2019;

/** Receives the result of a TrackInfoTask on the main thread. */
public interface TaskCallback {
    void taskFinished(TrackMetadata metadata);
}
