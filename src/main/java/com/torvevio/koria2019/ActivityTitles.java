package com.torvevio.koria2019;

import android.content.Context;

/**
 * Titles of the activities, in the order of the activity class list.
 */
public class ActivityTitles {
    /** The title at index, or the app's name for an index outside the list (such as -1). */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
