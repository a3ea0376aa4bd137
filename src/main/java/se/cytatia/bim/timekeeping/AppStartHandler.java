package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

/**
 * Decides whether the clock can be trusted or not when the Android Activity {@link android.app.Activity} starts.
 * 
 * 
 */
public class AppStartHandler {

    private static final boolean debug = BimConstants.DEBUG_TIME_KEEPING;
    private TimeKeeperValues timeKeeperValues;
    private ClockCalculator clockCalculator;

    public AppStartHandler(TimeKeeperValues timeKeeperValues, ClockCalculator clockCalculator) {
        this.timeKeeperValues = timeKeeperValues;
        this.clockCalculator = clockCalculator;
    }

    /**
     * Runs the checks in a fixed order, and once one reaches a decision the later ones are
     * skipped. The clock re-estimate, the backwards check and the stored elapsedRealtime still
     * run, so every path leaves the diff and uptime up to date.
     */
    public void handleAppStart() {
        if (debug) {
            Log.d("AppStartHandler", "------ App start handling ------\n" + //
                    "bootHandled: " + timeKeeperValues.getBootHandled() + "\n" + //
                    "shutdownHandled: " + timeKeeperValues.getShutdownHandled() + "\n" + //
                    "syncNeeded: " + timeKeeperValues.getSyncNeeded() + "\n" + //
                    "clockCanBeTrusted: " + timeKeeperValues.getClockCanBeTrusted());
        }
        boolean done = false;
        // Fixing inconsistent flags is always the priority. After applying our
        // fixes we will always reach done = true.
        done = handleInconsistentFlags();

        // Now that we know if we are done, fixing flags side effects or
        // clockCanBeTrusted we can continue the handle:

        // Might be true if boot handle has been run before app start handle
        // method
        boolean bootHandleRun = false;
        if (!done) {
            bootHandleRun = bootAlreadyHandled();
            done = bootHandleRun;
        }

        // This also runs when the flags were inconsistent, because bootAlreadyHandled is then
        // skipped and bootHandleRun stays false. The diff is re-estimated from the wall clock
        // before the backwards check below uses it.
        if (!bootHandleRun) {
            updateClockAfterReboot();
        }

        if (!done) {
            done = isClockUntrusted();
        }

        // The backwards check always runs since it also corrects the time diff
        boolean clockWentBackwards = clockWentBackwards();
        if (!done) {
            done = clockWentBackwards;
        }

        // Reaching this means the clock is trusted and didn't go backwards. checkClockTampering
        // always returns true, so done is true after this step.
        if (!done) {
            done = checkClockTampering();
        }

        // If the boot hasn't been handled, flags must have been bad. Therefore
        // we set sync flag so that we will get a sync some time. Then we set
        // bootHandled to correct the flags. Should be safe.
        if (!bootHandleRun) { // bootHandled hasn't been run so we need to set
                              // it to true
            timeKeeperValues.setBootHandled();
            // This leaves bootHandled && !shutdownHandled, so a later app start in this boot sees
            // the boot as handled and skips the re-estimate.
            timeKeeperValues.setShutdownHandled(false);
            if (debug) {
                Log.d("AppStartHandler", "Setting sync needed in case we've incorrectly dealt with reboot");
            }
            timeKeeperValues.setSyncNeeded(true);
        }

        // Stored on every app start. hasHandledBoot compares against it, and the next reboot
        // re-estimate uses it as the last known uptime.
        timeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());

        if (!done && debug) {
            Log.w("AppStartHandler", "Reached end of handleAppStart() without a decision being reached");
        }
        if (debug) {
            Log.d("AppStartHandler", "---- App start handling done ----");
        }
    }

    /**
     * When called from handleAppStart, clockCanBeTrusted is already known to be true. Trust is
     * revoked and a sync requested only when getCareAboutClockTampering is set. Always returns
     * true.
     */
    private boolean checkClockTampering() {
        if (timeKeeperValues.getClockCanBeTrusted()) { // App has been started
                                                       // before boot or app
                                                       // start handler has run;
            if (timeKeeperValues.getCareAboutClockTampering()) { // We care
                                                                 // about clock
                                                                 // tampering
                                                                 // across
                                                                 // several app
                                                                 // starts
                timeKeeperValues.setClockCanBeTrusted(false);
                timeKeeperValues.setSyncNeeded(true);
                if (debug) {
                    Log.d("AppStartHandler",
                            "Clock might have been tampered with between device boot and app start. Since boot code didn't run we can't trust the clock. (Paranoid mode enabled)");
                }
            } else { // We only care about tampering between reboots and app
                     // start so this is fine
                if (debug) {
                    Log.d("AppStartHandler",
                            "App started when boot code or app start code has not run. We don't care about clock tampering and treat this as a reboot.");
                    Log.d("AppStartHandler", "App start handled - everything looks fine");
                }
            }
        }
        return true;
    }

    private boolean isClockUntrusted() {
        boolean done = false;
        if (!timeKeeperValues.getClockCanBeTrusted()) {
            done = true;
            if (debug) {
                Log.d("AppStartHandler", "The clock can't be trusted.");
            }
        }
        return done;
    }

    /**
     * Returns true when the estimated server UTC is below the stored minimum allowed time. Trust
     * is then revoked and a sync requested.
     */
    private boolean clockWentBackwards() {
        boolean done;
        long currentApproximatedUtcMillis = clockCalculator.toAdjustedElapsed(SystemClock.elapsedRealtime());
        done = currentApproximatedUtcMillis < timeKeeperValues.getMinimumAllowedServerUtcTime();
        if (done) {
            if (debug) {
                Log.d("AppStartHandler", "Clock has gone backwards so we can't trust it");
            }
            // Resets the diff so the estimate equals the minimum. For example, elapsed 5,000 and
            // minimum 1,000,000 give diff -995,000, and 5,000 minus -995,000 is 1,000,000.
            long minimumServerUtcTimeDiff = SystemClock.elapsedRealtime() - timeKeeperValues.getMinimumAllowedServerUtcTime();
            clockCalculator.updateVariables(minimumServerUtcTimeDiff);
            timeKeeperValues.setElapsedRealtimeDiffUtc(minimumServerUtcTimeDiff);

            timeKeeperValues.setClockCanBeTrusted(false);
            timeKeeperValues.setSyncNeeded(true);
        }

        return done;
    }

    private void updateClockAfterReboot() {
        if (debug) {
            Log.d("AppStartHandler", "Updating clock variables after reboot");
        }
        clockCalculator.updateVariablesAfterReboot(SystemClock.elapsedRealtime(), System.currentTimeMillis(), timeKeeperValues.getLastKnownUtcUptime(), timeKeeperValues.getLastKnownElapsedRealtime(), timeKeeperValues.getElapsedRealtimeDiffUtc());
        timeKeeperValues.setElapsedRealtimeDiffUtc(clockCalculator.getServerUtcTimeDiff());
    }

    /**
     * The boot counts as handled only while bootHandled is set and shutdownHandled is clear. Both
     * set is caught earlier as inconsistent.
     */
    private boolean bootAlreadyHandled() {
        boolean done = false;
        if (timeKeeperValues.getBootHandled() && !timeKeeperValues.getShutdownHandled()) {
            done = true;
            if (debug) {
                Log.d("AppStartHandler", "Boot code or app start code has already run.");
            }
        }
        return done;
    }

    /**
     * Attempts to fix inconsistent flags by marking the clock as untrusted and
     * requesting a sync.
     * 
     * @return true if the flags were inconsistent and have been handled.
     */
    private boolean handleInconsistentFlags() {
        boolean done = false;
        if (flagsAreInconsistent()) {
            done = true;
            timeKeeperValues.setClockCanBeTrusted(false);
            timeKeeperValues.setSyncNeeded(true);
        }
        return done;
    }

    /**
     * Two flag combinations are treated as inconsistent: boot and shutdown both handled, or an
     * untrusted clock with no sync pending.
     */
    public boolean flagsAreInconsistent() {
        boolean badFlags = false;
        if (timeKeeperValues.getBootHandled() && timeKeeperValues.getShutdownHandled()) {
            badFlags = true;
            if (debug) {
                Log.d("AppStartHandler", "Inconsistent flags: bootHandled && shutdownHandled");
            }
        } else if (!timeKeeperValues.getClockCanBeTrusted() && !timeKeeperValues.getSyncNeeded()) {
            badFlags = true;
            if (debug) {
                Log.d("AppStartHandler", "Inconsistent flags: !clockCanBeTrusted && !syncNeeded");
            }
        }
        return badFlags;
    }

    /**
     * elapsedRealtime restarts from zero at boot, so a value below the stored one means a reboot
     * happened since it was written, even if the flags still read as handled.
     */
    public boolean hasHandledBoot() {
        boolean clockHasGoneBackwards = SystemClock.elapsedRealtime() < timeKeeperValues.getLastKnownElapsedRealtime();
        return timeKeeperValues.getBootHandled() && !timeKeeperValues.getShutdownHandled() && !clockHasGoneBackwards;
    }
}
