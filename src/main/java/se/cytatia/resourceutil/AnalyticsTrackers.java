/*
 * Keeps one shared registry of Google Analytics trackers for the whole process. initialize must
 * run exactly once before getInstance; calling getInstance first, or initialize a second time,
 * throws IllegalStateException. get builds each tracker the first time it is asked for and caches
 * it by target. initialize, getInstance and get are all synchronized.
 */
package se.cytatia.resourceutil;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers instance;

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    private final Map<Target, Tracker> trackers = new HashMap<>();
    private final Context context;

    /**
     * Keeps only the application context, so the long-lived singleton does not hold on to whatever
     * shorter-lived context was passed in.
     */
    private AnalyticsTrackers(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The default branch is reached only if a constant is added to Target without a matching case
     * here.
     */
    public synchronized Tracker get(Target target) {
        if (!trackers.containsKey(target)) {
            switch (target) {
                case APP:
                    Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                    trackers.put(target, tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }

        return trackers.get(target);
    }

}
