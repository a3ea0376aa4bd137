package com.quarozo.Karlstadsbuss.core;

import android.util.Log;

import com.quarozo.Karlstadsbuss.core.constants.Constants;

/**
 * Only logs message if the debug flag is true.
 */
public class KBLog {

    /**
     * Prints a message to the log with a severity of {@link android.util.Log#INFO} only if
     * {@link Constants#DEBUG} is true.
     *
     * @param tag Tag with context information.
     * @param msg The message that will be printed.
     */
    public static void i(String tag, String msg) {
        // The caller still builds the message when DEBUG is false; only the output is skipped.
        if (Constants.DEBUG) {
            Log.i(tag, msg);
        }
    }
}
