/*
 * Starts clock sync requests through the dispatcher and, after a failure or a too-slow reply,
 * schedules retries through the request delayer using a fixed delay table, reporting each outcome
 * to an optional listener. The constructor registers this object as the dispatcher's listener, so
 * all dispatch results come back here. attempt indexes the delay table and is reset on a new
 * schedule or a success. scheduleInProgress marks a running schedule, but when a new one starts it
 * only chooses the log text.
 */
package se.cytatia.bim.timekeeping;

import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;

/**
 * <p/>
 * Responsible for sending clock sync requests as well as retrying failed
 * attempts at clock sync.
 * <p/>
 * 
 */
public class ClockSyncScheduler implements ClockSyncDispatcher.ClockSyncDispatchListener {

    private static final boolean debug = BimConstants.DEBUG_TIME_KEEPING;

    /**
     * Delay in ms before each retry, indexed by attempt: two immediate retries, then 30 s twice
     * and 5 min twice, so six retries at most.
     */
    private static final long[] retryDelays = { 0, 0, 30000, 30000, 300000, 300000 };

    private ClockSyncDispatcher dispatcher;
    private int attempt = 0;
    private NetworkStateChecker networkStateChecker;
    private AtomicBoolean scheduleInProgress = new AtomicBoolean(false);
    private ClockSyncSchedulerListener listener;
    private ClockSyncRequestDelayer requestDelayer;

    public ClockSyncScheduler(ClockSyncDispatcher dispatcher, NetworkStateChecker networkStateChecker, ClockSyncRequestDelayer requestDelayer) {
        this.dispatcher = dispatcher;
        this.dispatcher.setListener(this);
        this.networkStateChecker = networkStateChecker;
        this.requestDelayer = requestDelayer;
    }

    public void scheduleNewSync(InputStream publicKey) {
        if (dispatcher != null) {
            // Cancels alarms still pending from an earlier schedule and restarts the delay table,
            // so a new schedule replaces the old one rather than joining it.
            resetSchedule();
            if (!scheduleInProgress.getAndSet(true)) {
                if (debug) {
                    Log.d("ClockSyncScheduler", "Scheduling new sync");
                }
            } else {
                if (debug) {
                    Log.d("ClockSyncScheduler", "Scheduling new sync - interrupting ongoing schedule.");
                }
            }
            // The dispatcher drops this call if a request is already in flight.
            dispatcher.dispatchClockSync(publicKey);
        }
    }

    private void resetSchedule() {
        requestDelayer.cancelFutureRequests();
        attempt = 0;
        if (debug) {
            Log.d("ClockSyncScheduler", "Resetting schedule");
        }
    }

    @Override
    public void onClockSyncSuccess(long serverTime, long deviceElapsedRealtime) {
        if (listener != null) {
            listener.onClockSyncSuccess(serverTime, deviceElapsedRealtime);
        }
        attempt = 0;
        scheduleInProgress.set(false);
    }

    @Override
    public void onClockSyncTookTooLong() {
        if (debug) {
            Log.d("ClockSyncScheduler", "onClockSyncTookTooLong");
        }
        retryAfterFailure();
    }

    @Override
    public void onClockSyncError(SHError error) {
        if (debug) {
            Log.d("ClockSyncScheduler", "onClockSyncError " + error.getLabel());
        }
        retryAfterFailure();
    }

    private void retryAfterFailure() {
        // Delay value only needed to provide value to listener
        long delay = -1;
        // Reported to the listener as a 1-based count, together with a delay of -1 when no retry
        // is scheduled.
        int currentAttempt = attempt + 1;
        if (attempt >= retryDelays.length) {
            if (debug) {
                Log.d("ClockSyncScheduler", "handleClockSyncError - not scheduling new sync, we've used up all attempts");
            }
            scheduleInProgress.set(false);
        } else {
            delay = retryDelays[attempt];
            if (networkStateChecker.isOnline()) {
                // The attempt index doubles as the delayer's request id. After the sixth failure
                // attempt reaches 6, and the next failure stops the schedule.
                requestDelayer.doSyncAfterDelay(attempt, delay);
                attempt++;
            } else {
                if (debug) {
                    Log.d("ClockSyncScheduler", "onClockSyncError - stopping schedule since we're offline");
                }
                // Marks every attempt as used, so further failures stop at once until a new
                // schedule resets the counter.
                attempt = retryDelays.length;
                scheduleInProgress.set(false);
            }
        }
        if (listener != null) {
            listener.onClockSyncFailed(currentAttempt, delay);
        }
    }

    public void onScheduledSync(int attempt, InputStream publicKey) {
        if (debug) {
            Log.d("ClockSyncScheduler", "onScheduledSync request: " + attempt);
        }
        // The attempt argument is only logged; the dispatch result still arrives through this
        // class's listener callbacks.
        dispatcher.dispatchClockSync(publicKey);

    }

    public void setListener(ClockSyncSchedulerListener listener) {
        this.listener = listener;

    }

    public interface ClockSyncSchedulerListener {

        public void onClockSyncSuccess(long serverTime, long deviceElapsedRealtime);

        public void onClockSyncFailed(int attempt, long retryDelay);
    }
}
