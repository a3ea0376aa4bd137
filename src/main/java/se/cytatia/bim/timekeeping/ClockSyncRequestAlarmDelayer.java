package se.cytatia.bim.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.service.BimBoot;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Schedules delayed sync attempts as broadcasts to BimBoot that carry the request id.
 */
public class ClockSyncRequestAlarmDelayer implements ClockSyncRequestDelayer {

    public static final String ACTION_ON_TRIGGER_SCHEDULED_SYNC = "se.cytatia.bim.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync";
    public static final String EXTRA_REQUEST_ID = "request_id";

    private static final boolean debug = BimConstants.DEBUG_TIME_KEEPING;
    private int lastRequestId = -1;

    private PendingIntent pendingIntent;
    private Context context;
    private Intent intent;

    public ClockSyncRequestAlarmDelayer(Context context) {
        this.context = context;
        intent = new Intent(ACTION_ON_TRIGGER_SCHEDULED_SYNC);
        intent.setClass(this.context, BimBoot.class);
    }

    @Override
    public void doSyncAfterDelay(int requestId, long delayMs) {
        if (debug) {
            Log.d("ClockSyncRequestAlarmDelayer", "doSyncAfterDelay - id: " + requestId + " delay (s): " + delayMs/1000);
        }
        // Currently the only way to access a AlarmManager is via a context
        // object :(
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The one Intent is reused, so its extra is overwritten on each call.
            intent.putExtra(EXTRA_REQUEST_ID, requestId);
            // FLAG_CANCEL_CURRENT replaces a pending alarm with the same id. The field keeps only
            // the latest PendingIntent, so cancelFutureRequests removes only the most recently set
            // alarm.
            pendingIntent = PendingIntent.getBroadcast(context, requestId /* To disambiguate pending intent */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            // We need to do addition since requesting for a trigger at 1970
            // fires immediately
            // Need to use ELAPSED_REALTIME (not 'delayed') since we don't want
            // to wake the device if the delay is long.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, pendingIntent);
            
            if (debug) {
                Log.d("ClockSyncRequestAlarmDelayer", "Alarm set");
            }
        } else {
            // Should only happen in extremely odd circumstances...
            if (debug) {
                Log.w("ClockSyncRequestAlarmDelayer", "Couldn't get alarm manager");
                AnalyticsTracker.getInstance().reportEvent("Errors", "Clock sync reschedule failed", "No alarm manager");
            }
        }

    }

    @Override
    public void cancelFutureRequests() {
        // Does nothing if no alarm was ever scheduled.
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            if (debug) {
                Log.d("ClockSyncRequestAlarmDelayer", "Removing pending alarms");
            }
        }

    }

}
