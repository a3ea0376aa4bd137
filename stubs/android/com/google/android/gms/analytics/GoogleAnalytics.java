// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: no service, trackers only log.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId names the tracker's XML configuration, which a logging tracker has no use for. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
