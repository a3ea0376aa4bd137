/*
 * Handles a device boot. Unless an app start already did the work, it re-estimates the
 * device-to-server time offset from the values stored before power-off, then decides whether the
 * clock can still be trusted and whether a sync is needed. The TimeKeeperValues store and the
 * ClockCalculator are shared with AppStartHandler, which runs the same reboot update and sets the
 * same flags, so whichever runs first after boot does the work and the other sees bootHandled.
 * init must be called before handleBoot, because until then both fields are null.
 */
package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

public class BootEventHandler {
    private static final boolean debug = BimConstants.DEBUG_TIME_KEEPING;
    private TimeKeeperValues timeKeeperValues;
    private ClockCalculator clockCalculator;

    public void init(ClockCalculator clockCalculator, TimeKeeperValues timeKeeperValues) {
        this.clockCalculator = clockCalculator;
        this.timeKeeperValues = timeKeeperValues;
    }

    public void handleBoot() {
        if (debug) {
            Log.d("BootEventHandler", "------ Handling boot ------\n" + //
                    "bootHandled: " + timeKeeperValues.getBootHandled() + "\n" + //
                    "shutdownHandled: " + timeKeeperValues.getShutdownHandled() + "\n" + //
                    "syncNeeded: " + timeKeeperValues.getSyncNeeded() + "\n" + //
                    "clockCanBeTrusted: " + timeKeeperValues.getClockCanBeTrusted());
        }

        // bootHandled is set by AppStartHandler when the app started first. Returning here also
        // skips markBootHandled, so the flags and the stored elapsed time stay as that handler
        // wrote them.
        if (timeKeeperValues.getBootHandled()) { // The app was started before
                                                  // the boot event was handled,
                                                  // abort here
            if (debug) {
                Log.d("BootEventHandler", "The app was started before boot event was run so we should just stop here.");
                Log.d("BootEventHandler", "----- Boot handling done ----");
            }
            return;
        }

        // The reboot estimate has to come first, because the backwards check below reads the
        // calculator's new offset. Storing it right away makes later lookups use the post-boot
        // value.
        clockCalculator.updateVariablesAfterReboot(SystemClock.elapsedRealtime(), System.currentTimeMillis(), timeKeeperValues.getLastKnownUtcUptime(), timeKeeperValues.getLastKnownElapsedRealtime(), timeKeeperValues.getElapsedRealtimeDiffUtc());
        timeKeeperValues.setElapsedRealtimeDiffUtc(clockCalculator.getServerUtcTimeDiff());

        boolean done = false;

        // First check if clock could be trusted before shutting down. If not we
        // find out if we need to sync.
        if (!timeKeeperValues.getClockCanBeTrusted()) {
            done = true;
            timeKeeperValues.setSyncNeeded(true);
            if (debug) {
                Log.d("BootEventHandler", "Clock couldn't be trusted before the device lost power so we need to sync");
            }
        }

        // Now that we know if we are done, fixing flags side effects or
        // clockCanBeTrusted we can continue the handle:

        if (!done && !timeKeeperValues.getShutdownHandled()) {
            done = true;
            timeKeeperValues.setClockCanBeTrusted(false);
            timeKeeperValues.setSyncNeeded(true);
            if (debug) {
                Log.d("BootEventHandler", "Shutdown code never ran, cant trust clock and sync is needed.");
            }
        }
        // Security check. Verifying the clock hasn't gone backwards while the
        // phone was powered off.
        if (!done) {
            long currentApproximatedUtcMillis = clockCalculator.toAdjustedElapsed(SystemClock.elapsedRealtime());
            if (currentApproximatedUtcMillis < timeKeeperValues.getMinimumAllowedServerUtcTime()) {
                done = true;

                if (debug) {
                    Log.d("BootEventHandler", "Clock can't be trusted at end of boot handling.");
                }

                // Pins the offset so the adjusted time equals the minimum exactly: elapsed 60,000
                // and minimum 1,000,000 give a diff of -940,000, and 60,000 - (-940,000) =
                // 1,000,000.
                long minimumServerUtcTimeDiff = SystemClock.elapsedRealtime() - timeKeeperValues.getMinimumAllowedServerUtcTime();
                clockCalculator.updateVariables(minimumServerUtcTimeDiff);
                timeKeeperValues.setElapsedRealtimeDiffUtc(minimumServerUtcTimeDiff);

                timeKeeperValues.setClockCanBeTrusted(false);
                timeKeeperValues.setSyncNeeded(true);
            } else {
                if (debug) {
                    Log.d("BootEventHandler", "Boot handled - everything looks fine");
                }
            }
            done = true;
        }

        if (!done && debug) {
            Log.w("BootEventHandler", "Reached end of handleBoot() without a decision being reached");
        }
        markBootHandled();
        if (debug) {
            Log.d("BootEventHandler", "----- Boot handling done ----");
        }
    }

    /**
     * Runs on every path past the early return. Saving elapsedRealtime gives the next boot or app
     * start its uptime baseline, and syncNeeded is set even when the clock was judged fine.
     */
    private void markBootHandled() {
        timeKeeperValues.setShutdownHandled(false);
        timeKeeperValues.setBootHandled();
        timeKeeperValues.setLastKnownElapsedRealtime(SystemClock.elapsedRealtime());
        // This will help if we mis-understood phone boot event. That way we
        // still get a sync some time sometime.
        if (debug) {
            Log.d("BootEventHandler", "Setting sync needed in case we've incorrectly dealt with reboot");
        }
        timeKeeperValues.setSyncNeeded(true);
    }
}
