/*
 * Deduces server time from SystemClock.elapsedRealtime() through ClockCalculator, which is fed a
 * stored realtime-minus-UTC difference, and keeps deduced UTC from moving below a floor held in
 * memory and in preferences. Boot and app-start events run their handlers, then refresh that floor
 * and the last-known device clock and realtime pair. doSyncIfNeeded starts a sync through
 * ClockSyncScheduler on a new thread, and the scheduler reports back through the listener
 * callbacks. A successful sync replaces the difference, marks the clock trusted and lets
 * TicketHandler compare old and new time. One lazily created instance is shared, and all flags
 * live in TimeKeeperValues.
 */
package se.cytatia.bim.timekeeping;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.TimeZone;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

public class TimeKeeper implements ClockSyncScheduler.ClockSyncSchedulerListener {

    /**
     * Constant false, so the verbose log blocks never run unless this value is changed.
     */
    private static final boolean verboseLogging = false;
    private static final boolean debugEnabled = BimConstants.DEBUG_TIME_KEEPING;
    /**
     * Set once by getInstance and reused afterwards.
     */
    private static TimeKeeper instance;

    private ClockCalculator clockCalculator;
    private BootEventHandler bootEventHandler;
    private ClockSyncScheduler clockSyncScheduler;
    private AppStartHandler appStartHandler;
    private TicketHandler ticketHandler;

    private TimeKeeperValues values;

    private static TimeZone serverTimeZone;
    /**
     * In-memory floor for deduced UTC time; 0 means it has not been loaded yet, see
     * getLastDeducedUtcTime.
     */
    private long lastDeducedUtcTime;
    /**
     * Last floor written to preferences in this process, used to throttle writes; it starts at 0,
     * so for any current epoch time the first call writes.
     */
    private long persistedMinimumUtcTime;

    /* package */TimeKeeper(TimeKeeperValues values, BootEventHandler bootEventHandler,
            ClockCalculator clockCalculator, ClockSyncScheduler clockSyncScheduler,
            AppStartHandler appStartHandler, TicketHandler ticketHandler) {
        this.bootEventHandler = bootEventHandler;
        this.clockCalculator = clockCalculator;
        this.values = values;
        this.clockSyncScheduler = clockSyncScheduler;
        this.appStartHandler = appStartHandler;
        this.ticketHandler = ticketHandler;
    }

    /**
     * Must run after construction, and create does so; registering as listener is what routes sync
     * results to onClockSyncSuccess and onClockSyncFailed.
     */
    private void initialize() {
        bootEventHandler.init(clockCalculator, values);
        clockSyncScheduler.setListener(this);
    }

    static {
        // TimeZone.getTimeZone returns GMT for an unknown ID, hence the ID check; a mismatch is
        // only logged and reported, and the fallback zone stays in use.
        serverTimeZone = TimeZone.getTimeZone("Europe/Stockholm");
        if (!serverTimeZone.getID().equals("Europe/Stockholm")) {
            Log.w(BimConstants.MajorErrors.TAG, BimConstants.MajorErrors.COULDNT_GET_SERVER_TIMEZONE);
            IllegalArgumentException e = new IllegalArgumentException(
                    "Europe/Stockholm time zone not found on device: " + BimConstants.PHONE_MODEL
                            + " " + BimConstants.OS_VERSION + " lib: " + BimConstants.BUILD_VERSION);
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    public static TimeZone getServerTimeZone() {
        return serverTimeZone;
    }

    /**
     * The memory floor is always advanced, but the persisted one only when lenient or more than
     * 300,000 ms newer: persisted at 12:00:00, a strict call at 12:03 writes nothing, one at
     * 12:05:01 writes. No check stops the floor from moving backwards.
     */
    private void updateMinimumAllowedTime(long currentUtcTime, boolean useLenientStrategy) {
        if (verboseLogging) {
            Log.d("TimeKeeper", "Update min allowed deduced UTC time in memory: "
                    + DateTimeUtil.getDateTimeInUtc(currentUtcTime));
        }
        if (useLenientStrategy || currentUtcTime - persistedMinimumUtcTime > 5 * 60 * 1000) {
            // Normally store minimum allowed UTC time persistently at most once every 5 minutes.
            // If using lenient strategy, store it every time.
            if (verboseLogging) {
                Log.d("TimeKeeper",
                        "Storing minimum allowed server UTC time persistently: "
                                + DateTimeUtil.getDateTimeInUtc(currentUtcTime));
            }
            persistedMinimumUtcTime = currentUtcTime;
            values.setMinimumAllowedServerUtcTime(currentUtcTime);
        }

        lastDeducedUtcTime = currentUtcTime;
    }

    /**
     * If preferences also return 0, the load is repeated on every call.
     */
    private long getLastDeducedUtcTime() {
        if (lastDeducedUtcTime == 0) {
            lastDeducedUtcTime = values.getMinimumAllowedServerUtcTime();
        }
        return lastDeducedUtcTime;
    }

    /**
     * When the deduced time falls below the floor, the difference is rebased so that this
     * elapsedRealtime maps onto the persisted minimum, and the clock is marked untrusted with a
     * sync needed. The rebase uses the persisted value, which can lag the memory floor by up to
     * five minutes, and that branch does not advance the floor.
     */
    public long deduceServerUTCTime(long elapsedRealtime) {
        long newAdjustedUtcTime = clockCalculator.toAdjustedElapsed(elapsedRealtime);
        if (verboseLogging) {
            Log.d("TimeKeeper",
                    "deduceServerUtcTime - UTC = " + DateTimeUtil.getDateTimeInUtc(newAdjustedUtcTime));
        }

        if (newAdjustedUtcTime < getLastDeducedUtcTime()) {
            if (debugEnabled) {
                Log.d("TimeKeeper", "Utc time has gone backwards, now: "
                        + DateTimeUtil.getDateTimeInUtc(newAdjustedUtcTime) + " last: "
                        + DateTimeUtil.getDateTimeInUtc(getLastDeducedUtcTime()));
                Log.d("TimeKeeper",
                        "Setting clockCanBeTrusted = false and syncNeeded = true and correcting clock");
            }

            // Same realtime-minus-UTC form as in onClockSyncSuccess: realtime 5,000 and minimum
            // 1,000,000 give -995,000.
            long knownElapsedRealtime_To_UtcDiff = elapsedRealtime
                    - values.getMinimumAllowedServerUtcTime();
            clockCalculator.updateVariables(knownElapsedRealtime_To_UtcDiff);
            values.setElapsedRealtimeDiffUtc(knownElapsedRealtime_To_UtcDiff);
            values.setClockCanBeTrusted(false);
            values.setSyncNeeded(true);
            // Recomputed with the rebased difference.
            newAdjustedUtcTime = clockCalculator.toAdjustedElapsed(elapsedRealtime);
        } else {
            updateMinimumAllowedTime(newAdjustedUtcTime, false);
        }
        return newAdjustedUtcTime;
    }

    /**
     * Does the same backwards check as deduceServerUTCTime, always on the UTC value, since the
     * floor is kept in UTC, but returns the local time from the calculator.
     */
    public long deduceServerLocalTime(long elapsedRealtime) {
        long newAdjustedUtcTime = clockCalculator.toAdjustedElapsed(elapsedRealtime);
        if (verboseLogging) {
            Log.d("TimeKeeper",
                    "deduceServerLocalTime - UTC = "
                            + DateTimeUtil.getDateTimeInUtc(newAdjustedUtcTime));
        }
        long newAdjustedLocalTime = clockCalculator.deduceServerLocalTime(elapsedRealtime);

        if (newAdjustedUtcTime < getLastDeducedUtcTime()) {
            if (debugEnabled) {
                Log.d(
                        "TimeKeeper",
                        "Local time has gone backwards, correcting clock and setting clockCanBeTrusted = false and syncNeeded = true");
            }

            long currentKnownElapsedRealtime_utc_diff = elapsedRealtime
                    - values.getMinimumAllowedServerUtcTime();
            clockCalculator.updateVariables(currentKnownElapsedRealtime_utc_diff);
            values.setElapsedRealtimeDiffUtc(currentKnownElapsedRealtime_utc_diff);
            values.setClockCanBeTrusted(false);
            values.setSyncNeeded(true);
            newAdjustedLocalTime = clockCalculator.deduceServerLocalTime(elapsedRealtime);
        } else {
            updateMinimumAllowedTime(newAdjustedUtcTime, false);
        }

        return newAdjustedLocalTime;
    }

    /**
     * The floor is written leniently after the boot handler runs; elapsedRealtime is read
     * separately for the floor and for the stored pair.
     */
    public void handleBoot() {
        bootEventHandler.handleBoot();
        updateMinimumAllowedTime(clockCalculator.toAdjustedElapsed(SystemClock.elapsedRealtime()),
                true);
        values.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        values.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
    }

    /**
     * Same steps as handleBoot, with the app-start handler first.
     */
    public void handleAppStart() {
        appStartHandler.handleAppStart();
        updateMinimumAllowedTime(clockCalculator.toAdjustedElapsed(SystemClock.elapsedRealtime()),
                true);
        values.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        values.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
    }

    /**
     * The first matching branch decides: unregistered users never sync, then the stored flag, then
     * an untrusted clock, then the 24 h interval. The certificate stream is handed to the
     * scheduler on a new thread, so the caller is not blocked.
     */
    public void doSyncIfNeeded(final InputStream certificateStream) {
        if (debugEnabled) {
            Log.d("TimeKeeper", "doSyncIfNeeded");
        }
        boolean scheduleSync = false;
        if (!values.getUserIsRegistered()) {
            if (debugEnabled) {
                Log.d("TimeKeeper", "Not syncing since user isn't registered");
            }
        } else if (values.getSyncNeeded()) {
            scheduleSync = true;
        } else if (!values.getClockCanBeTrusted()) {
            values.setSyncNeeded(true);
            if (debugEnabled) {
                Log.w("TimeKeeper",
                        "Inconsistent flag state in doSyncIfNeeded(). Both syncNeeded and clockCanBeTrusted is false.");
            }
            scheduleSync = true;
        } else if ((System.currentTimeMillis() - values.getTimeOfLastSuccessfulSync()) >= values
                .getMinimumSyncInterval()) {
            if (debugEnabled) {
                Log.d("TimeKeeper", "Minimum time since last sync has elapsed so forcing sync.");
            }
            values.setSyncNeeded(true);
            scheduleSync = true;
        }

        if (scheduleSync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    clockSyncScheduler.scheduleNewSync(certificateStream);
                }
            }).start();
        }
    }

    public void onScheduledSync(int attempt, InputStream certificateStream) {
        clockSyncScheduler.onScheduledSync(attempt, certificateStream);
    }

    @Override
    public void onClockSyncFailed(int attempt, long timeUntilNextAttempt) {
        if (debugEnabled) {
            Log.d("TimeKeeper", "onClockSyncFailed - attempt: " + attempt
                    + " timeUntilNextAttempt: " + timeUntilNextAttempt);
        }
    }

    @Override
    public void onClockSyncSuccess(long rawUtcTime, long syncRequestRealtime) {
        if (debugEnabled) {
            Log.d("TimeKeeper", "onClockSyncSuccess");
        }

        // Read before the difference is replaced, so TicketHandler can compare old and new time;
        // this call may itself rebase if time has gone backwards.
        long oldUtcTime = getCurrentServerUtcTime();

        long newRealtimeUtcDiff = syncRequestRealtime - rawUtcTime;
        clockCalculator.updateVariables(newRealtimeUtcDiff);

        values.setElapsedRealtimeDiffUtc(newRealtimeUtcDiff);
        values.setTimeOfLastSuccessfulSync(rawUtcTime);
        values.setSyncNeeded(false);
        values.setClockCanBeTrusted(true);
        // Lenient, so the floor is written at once, even if the synced time is lower than the
        // previous floor.
        updateMinimumAllowedTime(rawUtcTime, true); // Using lenient strategy since first update
                                                    // of new clock.
        ticketHandler.reportIfActiveTicketsWillBeConsumedWithNewTime(oldUtcTime, rawUtcTime);
    }

    public long getCurrentServerLocalTime() {
        return deduceServerLocalTime(SystemClock.elapsedRealtime());
    }

    public long getCurrentServerUtcTime() {
        return deduceServerUTCTime(SystemClock.elapsedRealtime());
    }

    public boolean canClockBeTrusted() {
        return values.getClockCanBeTrusted();
    }

    /**
     * The calculator gets the stored difference before AppStartHandler and the scheduler are built
     * around it, and initialize runs last, after every dependency is set.
     */
    private static TimeKeeper create(Context context, TimeZone timeZone) {

        TimeKeeperValues values = new TimeKeeperValues(context.getApplicationContext());
        BootEventHandler bootEventHandler = new BootEventHandler();
        ClockCalculator clockCalculator = new ClockCalculator(timeZone);
        clockCalculator.updateVariables(values.getElapsedRealtimeDiffUtc());
        AppStartHandler appStartHandler = new AppStartHandler(values, clockCalculator);

        ClockSyncDispatcher dispatcher = new ClockSyncDispatcher(ServerCommunicator.getInstance(),
                PrefUtil.getApplicationAppidPref(context), PrefUtil.getApplicationGuidPref(context),
                values);

        NetworkStateChecker networkStateChecker = new NetworkStateChecker(
                context.getApplicationContext());

        ClockSyncRequestAlarmDelayer delayer = new ClockSyncRequestAlarmDelayer(
                context.getApplicationContext());
        ClockSyncScheduler clockSyncScheduler = new ClockSyncScheduler(dispatcher,
                networkStateChecker, delayer);

        TicketHandler ticketHandler = TicketHandler.getInstance(context);

        TimeKeeper result = new TimeKeeper(values, bootEventHandler, clockCalculator,
                clockSyncScheduler, appStartHandler, ticketHandler);
        result.initialize();
        return result;
    }
    
    /**
     * Skipped until boot has been handled, so values needed for that handling are not overwritten
     * first.
     */
    private void updateLastKnownValues() {
        if (appStartHandler.hasHandledBoot()) {
            values.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
            values.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        } else {
            if (debugEnabled) {
                Log.d("TimeKeeper", "Not updating last known time values since boot hasn't been handled.");
            }
        }
    }

    public void onEventReceived() {
        updateLastKnownValues();
    }

    /**
     * Call this whenever the application is shut down. This method stores
     * current time values persistently.
     * 
     * @param context The Context to use.
     */
    public static void onShutdown(Context context) {
        TimeKeeperValues.setValuesAtShutdown(context, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), true);
    }

    /**
     * Opens the keystore raw resource on each call and syncs only after boot has been handled.
     */
    public void onNetworkUp(Context context) {
        if (appStartHandler.hasHandledBoot()) {
            doSyncIfNeeded(context.getResources().openRawResource(R.raw.keystore));
        }
    }

    /**
     * Later calls ignore the context and return the first instance, built with the zone resolved
     * in the static block.
     */
    public static TimeKeeper getInstance(Context context) {
        if (instance == null) {
            instance = create(context, serverTimeZone);
        }
        return instance;
    }
}
