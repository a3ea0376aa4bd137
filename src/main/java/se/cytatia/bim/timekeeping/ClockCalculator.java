/*
 * Converts device uptime to an estimated server time using one stored offset, serverUtcTimeDiff:
 * server UTC is elapsedRealtime minus that offset, and local server time adds the time zone's
 * offset at that instant. The offset starts at 0 and is replaced by updateVariables, either
 * directly or through updateVariablesAfterReboot, which rebuilds it from values saved before a
 * reboot.
 */
package se.cytatia.bim.timekeeping;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * Calculates the server local time based on elapsedRealtimeMillis and the
 * stored time diff which is defined as elapsedRealtimeMillis (the time elapsed
 * since boot) minus the server UTC time.
 * 
 * <p/>
 * <p/>
 * This class is not thread safe.
 */
public class ClockCalculator {

    private static final boolean verbose = false;

    private static final boolean debug = BimConstants.DEBUG_TIME_KEEPING;
    private long serverUtcTimeDiff = 0;
    private TimeZone timeZone;

    public ClockCalculator(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Update the clock calculator to use a new time diff.
     * 
     *
     */
    public void updateVariables(long serverUtcTimeDiff) {
        if (debug) {
            Log.d("ClockCalculator", "updateVariables: " + serverUtcTimeDiff);
        }

        this.serverUtcTimeDiff = serverUtcTimeDiff;
    }

    /**
     * Results below 0 are clamped to 0. For example, uptime 5,000 with offset -1,000,000 gives
     * 1,005,000.
     */
    long toAdjustedElapsed(long elapsedRealtimeMillis) {
        return Math.max(0, elapsedRealtimeMillis - serverUtcTimeDiff);
    }

    @SuppressLint("SimpleDateFormat")
    long deduceServerLocalTime(long elapsedRealtimeMillis) {
        long deducedServerUtcTime = toAdjustedElapsed(elapsedRealtimeMillis);

        // getOffset(long) takes the instant, so daylight saving at the deduced time is included,
        // not just the raw offset.
        long serverLocalTime = Math.max(0, deducedServerUtcTime + timeZone.getOffset(deducedServerUtcTime));

        if (verbose) {
            SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy hh:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date(deducedServerUtcTime);

            Log.d("ClockCalculator", "Deducing server local time with deviceElapsedRealtimeMillis: " + elapsedRealtimeMillis);
            Log.d("ClockCalculator", "deducedServerUtcTime: " + df.format(date));
            Log.d("ClockCalculator", "Server timezone raw offset (h)? " + timeZone.getRawOffset() / (1000f * 60 * 60));
            Log.d("ClockCalculator", "local - utc (h)? " + (serverLocalTime - deducedServerUtcTime) / (1000f * 60 * 60));
            Log.d("ClockCalculator", "Deduced local server time: " + df.format(new Date(serverLocalTime)));
        }

        return serverLocalTime;
    }

    /**
     * Update variables after reboot;
     */
    public void updateVariablesAfterReboot(long elapsedRealtime, long utcnow, long touchedRealtimeWhenUpdatingDiffUtc, long lastUptimeTouchedOnAlarm, long lastKnownServerTimeDiffUtc) {
        if (debug) {
            // Only in debug, this loads the old offset so the pre-reboot time can be deduced for
            // logging; the later updateVariables call overwrites it.
            updateVariables(lastKnownServerTimeDiffUtc);
            Log.d("ClockCalculator", "deduced local before reboot: " + DateTimeUtil.getUnspecifiedTimeZoneDateTime(deduceServerLocalTime(lastUptimeTouchedOnAlarm)));
            Log.d("ClockCalculator", "phone clock before reboot: " + DateTimeUtil.getDateTimeInUtc(touchedRealtimeWhenUpdatingDiffUtc));
        }
        if (debug) {
            Log.d("ClockCalculator", "phone clock now: " + DateTimeUtil.getDateTimeInUtc(utcnow));
            Log.d("ClockCalculator", "current uptime in minutes " + (elapsedRealtime / 1000f / 60));
            Log.d("ClockCalculator", "phone was off for " + ((utcnow - touchedRealtimeWhenUpdatingDiffUtc) / 1000f / 60) + " minutes");
        }
        // Server UTC at the last stored point (stored uptime minus stored offset), plus the
        // wall-clock time that has passed since then, estimates server UTC now, clamped at 0. With
        // a wall clock of 9,000,000 then and 10,000,000 now, stored uptime 500,000 and offset
        // -8,600,000, this gives 9,100,000 + 1,000,000 = 10,100,000.
        long estimatedServerTimeDiff = Math.max(0, utcnow - touchedRealtimeWhenUpdatingDiffUtc
                + (lastUptimeTouchedOnAlarm - lastKnownServerTimeDiffUtc));

        // Turns the estimate back into an offset: uptime 20,000 gives 20,000 - 10,100,000 =
        // -10,080,000.
        updateVariables(elapsedRealtime - estimatedServerTimeDiff);
        if (debug) {
            Log.d("ClockCalculator", "deduced server local time after reboot: " + DateTimeUtil.getUnspecifiedTimeZoneDateTime(deduceServerLocalTime(elapsedRealtime)));
        }
    }

    public long getServerUtcTimeDiff() {
        return serverUtcTimeDiff;
    }

}
