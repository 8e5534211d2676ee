/*
 * Reads the saved stream type from the AudioActivity preferences file and returns STREAM when
 * nothing is stored.
 */
package com.torvevio.koria2019;

import android.content.Context;

/**
 * The user's audio preferences.
 */
public class PodcastPreferences {
    public static StreamType getStreamType(Context context) {
        String name = context.getSharedPreferences("com.torvevio.koria2019.AudioActivity", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return StreamType.valueOf(name);
    }
}
