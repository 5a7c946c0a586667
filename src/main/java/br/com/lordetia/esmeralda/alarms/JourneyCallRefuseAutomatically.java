package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.data.TMJourneyCall;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.JourneyCallAnswer;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallDetailsActivity;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallItem;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

/**
 * Refuses a journey call that is still waiting for an answer ANSWER_TIME after it reached the
 * device, the way the refuse button of JourneyCallDetailsActivity does.
 */
public class JourneyCallRefuseAutomatically extends BroadcastReceiver {
    private static final String TAG = JourneyCallRefuseAutomatically.class.getSimpleName();

    /**
     * How long a call may wait for an answer.
     */
    private static final long ANSWER_TIME = AlarmManager.INTERVAL_DAY;

    private static final String EXTRA_JOURNEY_CALL_ID = "JOURNEY_CALL_ID";
    private static final String EXTRA_EMPLOYEE_ID = "JOURNEY_CALL_EMPLOYEE_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "esmeralda:journey_call_refuse");
        wakeLock.acquire(10 * 60 * 1000L /*10 MINUTES*/);

        try {
            int journeyCallID = intent.getIntExtra(EXTRA_JOURNEY_CALL_ID, -1);
            int employeeID = intent.getIntExtra(EXTRA_EMPLOYEE_ID, -1);
            refuseIfWaiting(context, journeyCallID, employeeID);
        } finally {
            wakeLock.release();
        }
    }

    private static void refuseIfWaiting(Context context, int journeyCallID, int employeeID) {
        JourneyCallItem item = TMJourneyCall.getItem(context, journeyCallID, employeeID);
        // A call answered in the meantime, or no longer stored, is left alone.
        if (item == null || item.getId() != journeyCallID || item.getEmployeeId() != employeeID
                || item.getStatus() != JourneyCallItem.Status.WAITING) {
            return;
        }

        int refused = JourneyCallItem.Status.REFUSED.getValue();
        RequestManager.getInstance(context).enqueue(
                new JourneyCallAnswer(context, journeyCallID, employeeID, refused));

        TMJourneyCall.updateStatus(context, journeyCallID, employeeID, refused);

        // The hourly reminder and its notification are for waiting calls only.
        JourneyCallReminder.cancelAlarm(context, journeyCallID, employeeID);
        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(
                JourneyCallDetailsActivity.getNotificationTag(journeyCallID, employeeID),
                JourneyCallDetailsActivity.getNotificationId(journeyCallID, employeeID));
        Log.i(TAG, "[refused] call " + journeyCallID + ", employee " + employeeID);
    }

    private static PendingIntent getPendingIntent(Context context, int journeyCallID,
                                                  int employeeID) {
        Intent intent = new Intent(context, JourneyCallRefuseAutomatically.class);
        intent.putExtra(EXTRA_JOURNEY_CALL_ID, journeyCallID);
        intent.putExtra(EXTRA_EMPLOYEE_ID, employeeID);
        intent.setAction(TAG + ":" + journeyCallID + ":" + employeeID);
        // Same request-code and action scheme as JourneyCallReminder: one PendingIntent per call
        // and employee.
        int requestCode = PIConstants.JOURNEY_CALL_REFUSE_AUTOMATICALLY_ALARM_PREFIX
                + journeyCallID + employeeID;
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Counts ANSWER_TIME from when the call was received (the stored receipt time, or now when
     * there is none). A deadline already past fires at once.
     */
    public static void setAlarm(Context context, int journeyCallID, int employeeID) {
        long now = DateTimeUtils.now(context);
        JourneyCallItem item = TMJourneyCall.getItem(context, journeyCallID, employeeID);
        long receipt = item != null && item.getReceiptTimestamp() > 0
                ? item.getReceiptTimestamp() : now;
        long delay = Math.max(receipt + ANSWER_TIME - now, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                getPendingIntent(context, journeyCallID, employeeID));
        Log.i(TAG, "[setAlarm] call " + journeyCallID + ", employee " + employeeID
                + ", delay " + delay);
    }
}
