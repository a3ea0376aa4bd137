// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: logs each hit, sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> params) {
        Log.d("GAv4", "hit " + params);
    }
}
