package com.torvevio.koria2019;

/**
 * How audio is fetched for playback.
 */
public enum StreamType {
    STREAM
}
