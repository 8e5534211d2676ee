package com.torvevio.koria2019;

import android.os.Handler;

/**
 * Runs an action every interval on the main thread, once posted, until its runnable is removed.
 */
public class TimeBlinker {
    public final Handler handler = new Handler();
    public final long interval = 500L;
    public boolean running;
    public final Runnable runnable;

    public TimeBlinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
