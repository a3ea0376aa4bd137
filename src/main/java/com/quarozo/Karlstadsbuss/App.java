package com.quarozo.Karlstadsbuss;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;

import se.cytatia.bim.constants.BimConstants;

/**
 * The application: sets the debug flags and the back-end address before any activity runs, and
 * hands the application context to the utils.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Debug flags follow the build (debuggable or not); they must be set before the classes
        // that copy them at class load are touched.
        BimConstants.ALLOW_DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        BimConstants.setupDebugConstants();
        // Constants and HttpRequestModel copy SERVER_URL at class load, so it is set here first.
        BimConstants.SERVER_URL = System.getProperty("backend.url", getString(R.string.server_url));
        CoreConstants.injectAppContextIntoUtils(this);
    }

    /**
     * The default shared preferences, the same as {@link CoreConstants#getPrefs()}.
     */
    public SharedPreferences getPrefs() {
        return CoreConstants.getPrefs();
    }
}
