/*
 * Turns system broadcasts into BimService jobs. onReceive hands shutdown straight to
 * TimeKeeper.onShutdown. For every other intent, including one with a null action, it copies the
 * action into the intent's extras and schedules an immediate one-off job carrying those extras.
 * BimService reads the "action" extra back in handleStartCommand to decide what to run.
 */
package se.cytatia.bim.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;

import java.util.Random;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.timekeeping.TimeKeeper;

/**
 * Receives system broadcasts for boot, shutdown, clock and connectivity changes and schedules
 * a BimService job to handle them.
 */
public class BimBoot extends BroadcastReceiver {
    /**
     * A compile-time constant built from two BimConstants flags; when it is false, every Log.d
     * guarded by it is skipped.
     */
    private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

    final String tag = "BimBoot";

    /**
     * Only source of the per-job tag built in onReceive.
     */
    private Random random = new Random();


    @Override
    public void onReceive(Context context, Intent intent) {
        if (debugLogging) Log.d(tag, "onReceive");

        // Stays true for every action except shutdown, including an unknown or null action.
        boolean dispatchIntent = true;

        String action = intent.getAction();

        // A null action skips the logging chain but still schedules a job. That job's "action"
        // extra is null, so BimService only calls TimeKeeper.onEventReceived for it.
        if (action != null) {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                if (debugLogging) Log.d(tag, "ACTION_BOOT_COMPLETED");

            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                if (debugLogging) Log.d(tag, "ACTION_SHUTDOWN");

                //shutdown is the only event that we pass on directly to the TimeKeeper without
                // launching the BimService.
                TimeKeeper.onShutdown(context);

                // do not launch any Service to deal with this event.
                dispatchIntent = false;

            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (debugLogging) Log.d(tag, "ACTION_TIMEZONE_CHANGED");

            } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                if (debugLogging) Log.d(tag, "ACTION_TIME_CHANGED");

            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (debugLogging) Log.d(tag, " CONNECTIVITY_ACTION");

            } else {
                if (debugLogging) Log.d(tag, "ACTION: " + action);
            }
        }

        if (dispatchIntent) {
            // A job carries only a Bundle, not the Intent's action, so the action is copied into
            // the extras first; setExtras below then picks it up.
            intent.putExtra("action", action);
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            // mustSchedule throws if scheduling fails. A random number plus a fixed suffix gives
            // most jobs distinct tags, so with setReplaceCurrent(false) back-to-back broadcasts
            // get separate jobs. executionWindow(0, 1) asks for a start within 0 to 1 seconds.
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(BimService.class)
                    .setTag(Integer.toString(random.nextInt()) + "karlstad")
                    .setTrigger(Trigger.executionWindow(0, 1))
                    .setReplaceCurrent(false)
                    .setExtras(intent.getExtras())
                    .build());
        }
    }
}
