package com.torvevio.koria2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it loads no ads and leaves the
 * ad slot empty.
 */
public class AdHelper {
    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void resetState() {
    }
}
