/*
 * Runs the jobs that BimBoot schedules. onStartJob calls handleStartCommand, which loads the
 * database native libraries, makes sure no database migration is pending, lets TimeKeeper see the
 * event and then acts on the "action" extra: clock sync, network-up work or boot handling. When a
 * migration is running or needed, an AsyncTask waits for or performs it off the main thread, then
 * re-enters handleStartCommand. awaitingMigration makes onStartJob keep the job open until that
 * re-entry calls jobFinished. A LocalBinder lets ServiceHandler bind in-process and get this
 * instance.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.AnalyticsTracker;

public class BimService extends JobService {
    /**
     * A false constant, so every line guarded only by it is skipped.
     */
    private static final boolean verbose = false;
    private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
    static boolean isDebugEnabled() {
        return debugLogging;
    }

    private final IBinder binder = new LocalBinder();
    /** Set once a migration path runs on after onStartJob; handleStartCommand then ends the job. */
    private boolean awaitingMigration;

    /**
     * ServiceHandler casts the IBinder it receives on connect to this class and calls getService
     * to reach the running service.
     */
    public class LocalBinder extends Binder {
        public BimService getService() {
            if (isDebugEnabled()) Log.d("BimService", "getService");
            // Return this instance of BimService so clients can call public methods
            return BimService.this;
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        if (verbose) Log.d("BimService", "onStartCommand");

        // Exceptions thrown synchronously here are caught below; work that an AsyncTask re-enters
        // later runs outside this try.
        try {
            handleStartCommand(jobParameters);
        } catch (Exception e) {
            if (debugLogging) {
                Log.d("BimService", "Exception in handleStartCommand: " + e.getMessage());
                e.printStackTrace();
            }

            // Every failure is reported to analytics. Debug builds then crash with an
            // IllegalStateException, while other builds swallow it and return awaitingMigration.
            AnalyticsTracker.getInstance().reportException(e);
            if (BimConstants.ALLOW_DEBUG) {
                throw new IllegalStateException(e);
            }
        }

        // False tells the dispatcher no work is pending. While a migration path keeps running, true
        // keeps the job open until handleStartCommand ends it with jobFinished.
        return awaitingMigration;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        // Returning true asks the dispatcher to retry the stopped job.
        ServiceHandler.getInstance().unBindServices(getApplicationContext());
        return true;
    }

    protected void handleStartCommand(final JobParameters params) {
        if (verbose) Log.d("BimService", "handleStartCommand");
        // Without the native libraries the database can't be opened, so the job returns without
        // dispatching anything.
        if (!DatabaseAdapter.loadLibs(this)) {
            if (debugLogging) {
                Log.e("BimService", "Can't handle intent since the database native libs couldn't be loaded.");
            }
            return;
        }

        // An ongoing migration is checked before shouldDatabaseBeMigrated, so this job waits for
        // it instead of starting a second one.
        if (DatabaseHelper.isCurrentlyMigratingDatabase()) {
            if (debugLogging) Log.d("BimService", "Waiting for ongoing database migration to finish");
            awaitingMigration = true;
            waitForMigrationAndHandle(params);
            return;
        }

        if (DatabaseHelper.shouldDatabaseBeMigrated(getApplicationContext())) {
            if (debugLogging) Log.d("BimService", "Starting synchronous database migration");
            awaitingMigration = true;
            migrateAndHandle(params);
            return;
        }

        // TimeKeeper sees every event before the action switch, which is the only handling that
        // timezone and time changes get.
        TimeKeeper timeKeeper = TimeKeeper.getInstance(this);

        //Allow the TimeKeeper to deal with the event.
        timeKeeper.onEventReceived();

        // Null params, missing extras or a missing "action" skip the switch, but the job is still
        // finished below.
        if (params != null) {
            Bundle intentExtras = params.getExtras();
            String action = null;
            if (intentExtras != null) {
                action = intentExtras.getString("action");
            }
            if (action != null) {
                if (action.equals("se.cytatia.bim.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync")) {
                    //a delayed clock sync request is due.
                    if (debugLogging) Log.d("BimService", "Received delayed clock sync request");

                    // Falls back to -1 when the delayed sync request carries no id.
                    int requestId = intentExtras.getInt("request_id", -1);

                    // A fresh stream of the raw keystore resource is opened for each sync request.
                    timeKeeper.onScheduledSync( requestId, getResources().openRawResource(R.raw.keystore) );

                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (debugLogging) Log.d("BimService", " CONNECTIVITY_ACTION");
                    try {
                        boolean d = false;
                        // The connectivity broadcast doesn't say whether a network is up, so the
                        // active network is queried. No active network counts as down, and a
                        // connection still being set up counts as up.
                        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
                        if (networkinfo != null) {
                            d = networkinfo.isConnectedOrConnecting();
                        }
                        if (d) {
                            if (verbose || debugLogging) Log.d("BimService", "Connectivity ");

                            // When a network is available, pending ticket fetches and status
                            // reports are retried before TimeKeeper is told the network is up.
                            PendingTicketsHandler pendingTicketsHandler = PendingTicketsHandler.getInstance(this);
                            pendingTicketsHandler.checkIfThereIsPenndingTicketsToGet();

                            StatusRepportHandler statusRepportHandler = StatusRepportHandler.getInstance(this);
                            statusRepportHandler.checkIfThereIsStatusReportToReport();

                            timeKeeper.onNetworkUp(this);
                        } else {
                            if (verbose || debugLogging) Log.d("BimService", "No Connectivity ");
                        }
                    } catch (Exception e) {
                        // A failure here is reported but doesn't abort the job; jobFinished below
                        // still runs.
                        AnalyticsTracker.getInstance().reportException(e);
                        if (verbose || debugLogging) {
                            Log.d("BimService", " except");
                            e.printStackTrace();
                        }
                    }

                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    if (debugLogging) Log.d("BimService", "ACTION_BOOT_COMPLETED");
                    timeKeeper.handleBoot();

                } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    if (debugLogging) Log.d("BimService", "ACTION_TIMEZONE_CHANGED");

                } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    if (debugLogging) Log.d("BimService", "ACTION_TIME_CHANGED");

                } else {
                    if (debugLogging) Log.d("BimService", "ACTION: " + action);
                }
            }
        }

        // Early returns never reach these lines. The async paths reach them when they re-enter this
        // method.
        jobFinished(params, false);
        // Reached on the first pass when no migration was needed, or when an async path re-enters
        // this method.
        stopSelf();

    }

    /**
     * Migration runs in doInBackground, off the main thread. onPostExecute runs on the main thread
     * and re-enters handleStartCommand, which checks both migration conditions again before
     * dispatching.
     */
    private void migrateAndHandle(final JobParameters params) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // The varargs params here hide the JobParameters only inside doInBackground;
                // onPostExecute still uses the captured JobParameters.
                if (isDebugEnabled()) Log.d("BimService", "starting migrateDatabase in DatabaseHelper from RegisterActivity");
                DatabaseHelper.migrateDatabase(getApplicationContext());
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (isDebugEnabled()) Log.d("BimService", "finished migrateDatabase in DatabaseHelper from RegisterActivity");
                handleStartCommand(params);
            }
        }.execute();
    }

    /**
     * Same re-entry pattern as migrateAndHandle, but it blocks until a migration started elsewhere
     * finishes instead of starting one.
     */
    private void waitForMigrationAndHandle(final JobParameters params) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                if (isDebugEnabled()) Log.d("BimService", "Waiting for already ongoing migrateDatabase in DatabaseHelper from BimService");
                DatabaseHelper.waitForMigrationToFinish();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (isDebugEnabled()) Log.d("BimService", "Finished waiting for already ongoing migrateDatabase in DatabaseHelper from BimService");
                handleStartCommand(params);
            }
        }.execute();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (verbose) Log.d("BimService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (verbose) Log.d("BimService", "onDestroy");
        // Unbinds here as well as in onStopJob, so a destroyed service doesn't leave
        // ServiceHandler's connection registered while it is still marked bound.
        ServiceHandler.getInstance().unBindServices(getApplicationContext());
    }


}
