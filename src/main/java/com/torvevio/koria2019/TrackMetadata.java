package com.torvevio.koria2019;

/** Stream status and now playing title of a track; empty() is the one instance that means "no status". */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;

    private final String nowPlaying;

    public TrackMetadata(String nowPlaying) {
        this.nowPlaying = (nowPlaying != null) ? nowPlaying : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }
}
