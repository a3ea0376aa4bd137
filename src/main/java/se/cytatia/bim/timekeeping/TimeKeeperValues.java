/*
 * Stores the clock-keeping state for TimeKeeper and its handlers, mostly by passing each getter
 * and setter through to PrefUtil with the held context. The boot-handled flag is kept as a pending
 * AlarmManager broadcast instead of a preference, and tampering care and the sync interval are
 * constants. setValuesAtShutdown is static and writes the same preferences as the instance
 * setters.
 */
package se.cytatia.bim.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import se.cytatia.bim.service.BimBoot;
import se.cytatia.bim.util.PrefUtil;

public class TimeKeeperValues {
    
    /**
     * TimeKeeper passes the application context here.
     */
    private Context context;

    public TimeKeeperValues(Context context) {
        this.context = context;
    }
    
    public void setSyncNeeded(boolean value) {
        PrefUtil.setClockSyncNeeded(context, value);
    }

    public void setClockCanBeTrusted(boolean value) {
        PrefUtil.setClockCanBeTrusted(context, value);
    }

    public boolean getSyncNeeded() {
        return PrefUtil.getClockSyncNeeded(context);
    }

    public boolean getShutdownHandled() {
        return PrefUtil.getShutdownHandled(context);
    }

    public void setShutdownHandled(boolean shutdownHandled) {
        PrefUtil.setShutdownHandled(context, shutdownHandled);
    }

    public boolean getClockCanBeTrusted() {
        return PrefUtil.getClockCanBeTrusted(context);
    }

    /**
     * Reads the preference that setLastKnownDeviceUtcTime and setValuesAtShutdown fill with
     * System.currentTimeMillis().
     */
    public long getLastKnownUtcUptime() {
        return PrefUtil.get_st_Pref(context);
    }

    public long getLastKnownElapsedRealtime() {
        return PrefUtil.get_rt_Pref(context);
    }

    /**
     * Stored as elapsedRealtime minus server UTC, the form ClockCalculator.updateVariables takes.
     */
    public long getElapsedRealtimeDiffUtc() {
        return PrefUtil.get_rt_utc_Pref(context);
    }

    public void setElapsedRealtimeDiffUtc(long value) {
        PrefUtil.set_rt_utc_Pref(context, value);
    }

    public void setMinimumAllowedServerUtcTime(long value) {
        PrefUtil.setMinimumAllowedServerUtcTime(context, value);
    }

    public long getMinimumAllowedServerUtcTime() {
        return PrefUtil.getMinimumAllowedServerUtcTime(context);
    }

    public void setLastClockSyncRequestDuration(long value) {
        PrefUtil.setLastClockSyncRequestDuration(context, value);
    }

    public long getLastClockSyncRequestDuration() {
        return PrefUtil.getLastClockSyncRequestDuration(context);
    }

    public void setTimeOfLastSuccessfulSync(long value) {
        PrefUtil.setTimeOfLastSuccessfulSync(context, value);
    }

    public boolean getUserIsRegistered() {
        return PrefUtil.getIsApplicationRegistredAndConfirmedPref(context);
    }

    public void setLastKnownElapsedRealtime(long value) {
        PrefUtil.set_rt_Pref(context, value);
    }

    public void setLastKnownDeviceUtcTime(long value) {
        PrefUtil.set_st_Pref(context, value);
    }

    /**
     * Writes the same two preferences as setLastKnownDeviceUtcTime and
     * setLastKnownElapsedRealtime, plus the shutdown flag.
     */
    public static void setValuesAtShutdown(Context context, long knownUtcUptime,
            long knownElapsedRealtime, boolean shutdownTimeValuesAreValid) {
        PrefUtil.set_st_Pref(context, knownUtcUptime);
        PrefUtil.set_rt_Pref(context, knownElapsedRealtime);
        PrefUtil.setShutdownHandled(context, shutdownTimeValuesAreValid);
    }

    /**
     * The alarm at Long.MAX_VALUE acts only as a marker; FLAG_CANCEL_CURRENT replaces an earlier
     * one, and the action, class and request code 9 must match getBootHandled. Alarms do not
     * survive a reboot, so the marker is gone after boot.
     */
    public void setBootHandled() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent intent = new Intent("se.cytatia.bim.time.boot_handled");
            intent.setClass(context, BimBoot.class);
            PendingIntent alarmSender = PendingIntent.getBroadcast(context,
                    9, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            am.set(AlarmManager.ELAPSED_REALTIME, Long.MAX_VALUE, alarmSender);
        }
    }

    public boolean getBootHandled() {
        // FLAG_NO_CREATE returns null when no matching pending intent exists, which means boot has
        // not been handled.
        Intent intent = new Intent("se.cytatia.bim.time.boot_handled");
        intent.setClass(context, BimBoot.class);
        PendingIntent sender = PendingIntent.getBroadcast(context,
                9, intent, PendingIntent.FLAG_NO_CREATE);
        return sender != null;
    }

    public long getTimeOfLastSuccessfulSync() {
        return PrefUtil.getTimeOfLastSuccessfulSync(context);
    }
    
    public boolean getCareAboutClockTampering() {
    	// Always true.
    	return true;
    }

    /**
     * Not read from a persistent value but returned as a constant.
     */
    public long getMinimumSyncInterval() {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        return 24L * 60L * 60L * 1000L; // 24h
    }

}
