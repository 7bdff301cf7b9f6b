/*
 * Maps an activity index to its display title from the string resources, falling back to the app
 * name when the index lies outside the titles array.
 */
package com.dj.gededawa.laguremixoffline;

import android.content.Context;

/**
 * App-wide lookups.
 */
final class Andromo {

    private Andromo() {
    }

    /**
     * The title of the activity at that index of activity_000_classes, or the app name for an
     * activity that is not listed (-1).
     */
    static String getActivityTitle(Context context, int activityIndex) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Both bounds are checked, so -1, or an index past the end (e.g. 5 when there are three
        // titles), returns the app name.
        if (activityIndex >= 0 && activityIndex < titles.length) {
            return titles[activityIndex];
        }
        return context.getString(R.string.app_name);
    }
}
