/*
 * Keeps an hourly reminder alive for each journey call and employee pair until the call stops
 * waiting. setAlarm arms a repeating wakeup alarm. On each firing, onReceive looks up the call's
 * item and either reposts its notification while the status is WAITING or cancels the alarm.
 * isAlarmSet reports whether an alarm exists, and all three build their PendingIntent through
 * getPendingIntent so the same intent identifies the same alarm.
 */
package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.data.TMJourneyCall;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallDetailsActivity;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallItem;

/**
 * Broadcast Receiver for Checking Journey Call Status.
 */
public class JourneyCallReminder extends BroadcastReceiver {

    /**
     * The first firing comes one hour after setAlarm and the following ones every hour after that.
     */
    private final static long REPEAT_PERIOD = AlarmManager.INTERVAL_HOUR;
    private static final String TAG = JourneyCallReminder.class.getName();


    @Override
    public void onReceive(Context context, Intent intent)
    {
        PowerManager powerManager
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock
                = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "esmeralda:journey_call_reminder");

        // The ten-minute timeout frees the lock on its own if the release further down is never
        // reached.
        wakeLock.acquire(10 * 60 * 1000L /*10 MINUTES*/);
        int jcID = intent.getIntExtra("JOURNEY_CALL_ID",
                -1);
        int employeeID = intent.getIntExtra(
                "JOURNEY_CALL_EMPLOYEE_ID",
                -1);
        JourneyCallItem item = TMJourneyCall.getItem(context, jcID, employeeID);
        if (item.getStatus() == JourneyCallItem.Status.WAITING) {
            JourneyCallDetailsActivity.createNotification(context, jcID,
                    employeeID, true);
        }
        else {
            // Any status other than WAITING ends the cycle, so the hourly reminder lasts only as
            // long as the call waits.
            cancelAlarm(context, jcID, employeeID);
        }
        wakeLock.release();
    }

    private static PendingIntent getPendingIntent(
            Context context, int journeyCallID, int employeeID, int flag) {
        Intent notificationIntent = new Intent(context, JourneyCallReminder.class);
        notificationIntent.putExtra("JOURNEY_CALL_ID",
                journeyCallID);
        notificationIntent.putExtra("JOURNEY_CALL_EMPLOYEE_ID",
                employeeID);
        // Extras do not count when PendingIntents are matched, so the action carries both IDs.
        // Example: call 5 with employee 7 and call 7 with employee 5 sum to the same request code,
        // but their actions differ, so they keep separate alarms.
        notificationIntent.setAction(TAG + ":" + journeyCallID + ":" + employeeID);

        /* The employee ID is added to the request code and the action so that each employee
           of a Journey Call gets its own PendingIntent. */
        int id = PIConstants.JOURNEY_CALL_REMINDER_ALARM_PREFIX + journeyCallID + employeeID;
        return PendingIntent.getBroadcast(context, id, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE | flag);
    }

    private static PendingIntent getPendingIntent(
            Context context, int journeyCallID, int employeeID) {
        return getPendingIntent(context, journeyCallID, employeeID,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void setAlarm(Context context, int journeyCallID, int employeeID) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime keeps counting through deep sleep, and the WAKEUP type wakes the device
        // to deliver the broadcast.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + REPEAT_PERIOD, REPEAT_PERIOD,
                getPendingIntent(context, journeyCallID, employeeID));
    }

    public static void cancelAlarm(Context context, int journeyCallID, int employeeID) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, journeyCallID, employeeID);
        // Cancelling the PendingIntent too removes it from the system, so isAlarmSet returns false
        // afterwards.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static boolean isAlarmSet(Context context, int journeyCallID, int employeeID) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this is true only
        // while a matching one exists.
        return getPendingIntent(context, journeyCallID, employeeID,
                PendingIntent.FLAG_NO_CREATE) != null;
    }
}
