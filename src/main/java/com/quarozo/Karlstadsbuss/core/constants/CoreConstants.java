/*
 * Holds the application Context in the static mContext field inherited from BimConstants and hands
 * out that context and its default SharedPreferences. injectAppContextIntoUtils must run before
 * getAppContext or getPrefs, which otherwise work with a null context.
 */
package com.quarozo.Karlstadsbuss.core.constants;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.cytatia.bim.constants.BimConstants;

/**
 * CoreConstants giving access to the application context and preferences
 */
public class  CoreConstants extends BimConstants {

    public static void injectAppContextIntoUtils(Context context) {
        mContext = context;
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
