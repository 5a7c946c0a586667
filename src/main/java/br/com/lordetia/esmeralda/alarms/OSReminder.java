/*
 * One-shot OS reminders: subclasses name the target time, the message and the status at which a
 * firing is ignored. setAlarm turns the target time into a delay through Utils.getOSTriggerDelay
 * and arms a wakeup alarm. On firing, onReceive loads the OS under a partial wake lock. It stops
 * if the OS is missing, canceled, paused or already in the subclass status, and otherwise
 * notifies. A new "dados" OS then gets unique_start_alert saved as 1, while any other OS past
 * STATUS_NEW re-arms itself without the ratio while that flag is 0.
 */
package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.temp_rory.os.OSItemParentActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

public abstract class OSReminder extends BroadcastReceiver {
    private static final String TAG = OSReminder.class.getName();

    private final static String INTENT_TAG_OS_ID = "INTENT_TAG_OS_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock
                = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        wakeLock.acquire(10 * 60 * 1000L /*10 MINUTES*/);

        // -1 when the extra is missing; it goes to the lookup unchanged.
        int osId = intent.getIntExtra(INTENT_TAG_OS_ID, -1);
        Log.i(TAG, "[onReceive] " + osId);

        MainData mainData = TMOS.getMainData(context, osId);

        if (mainData == null || mainData.getStatus() == MainData.STATUS_CANCELED
                || mainData.getStatus() == MainData.STATUS_PAUSED
                || mainData.getStatus() == getStatus()) {
            // Released here because this path returns before the release at the end.
            wakeLock.release();
            return;
        }

        setNotification(context, mainData);
        Log.i(TAG, "[osType] " + mainData.getType());
        Log.i(TAG, "[osStatus] " + mainData.getStatus());
        Log.i(TAG, "[osUniqueStart] " + mainData.getUniqueStartAlert());


        // Saving the flag makes OSStartReminder.setAlarm return early for this OS later, so it
        // gets a single start alert.
        if (mainData.getUniqueStartAlert() == 0 && mainData.getType().equals("dados")
                && mainData.getStatus() == MainData.STATUS_NEW) {
            mainData.setUniqueStartAlert(1);

            ContentValues v = new ContentValues();
            v.put("unique_start_alert",
                    mainData.getUniqueStartAlert());

            TMOS.save(context, mainData.getId(), v);
        }

        // Cannot overlap the branch above, which needs "dados". Re-arming with the same subclass
        // keeps the reminder coming until the status check above stops it.
        if (mainData.getUniqueStartAlert() == 0 && !mainData.getType().equals("dados")
                && mainData.getStatus() != MainData.STATUS_NEW) {
            setAlarm(context, osId, getDate(mainData), this.getClass(), false);
        }

        wakeLock.release();
    }

    abstract long getDate(MainData mainData);

    abstract int getStatus();

    abstract String getMessage();

    public static void setAlarm(Context context, int osID, long date, Class c,
                                boolean useRatio) {
        // useRatio only feeds the delay calculation; onReceive re-arms with false.
        long delay = Utils.getOSTriggerDelay(context, date, useRatio);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getPendingIntent(context, osID, c);

        long timeToSet = SystemClock.elapsedRealtime() + delay;
        Log.i(TAG, "Setting alarm to " + Long.toString(timeToSet) + " ms");
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToSet, alarmIntent);
    }

    /**
     * Builds an equal PendingIntent, with the same class and request code, so AlarmManager removes
     * the pending alarm.
     */
    public static void cancelAlarm(Context context, int osID, Class c) {
        Log.i(TAG, "[cancelAlarm] Canceling alarm of the OS: " + osID);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getPendingIntent(context, osID, c);
        alarmManager.cancel(alarmIntent);
    }

    private void setNotification(Context context, MainData mainData) {
        String message = getMessage();
        // Spoken on every firing. The notification ID depends only on the OS, so a newer notice
        // replaces the older.
        NavigationService.speak(context, message);

        Intent intent = new Intent(context, OSItemParentActivity.class);
        intent.putExtra("EXTRA_OS_ID", mainData.getId());
        // The notification ID is per OS and also serves as the request code.
        int notifID = PIConstants.OS_REMINDER_NOTIFICATION_PREFIX + mainData.getId();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifID, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationChannelManager.ErrorNotificationBuilder builder
                = new NotificationChannelManager.ErrorNotificationBuilder(context);

        builder.setContentIntent(pendingIntent)
                .setContentTitle("OS")
                .setContentText(message);
        builder.send(notifID);
    }

    private static PendingIntent getPendingIntent(Context context, int osID, Class c) {
        Intent intent = new Intent(context, c);
        intent.putExtra(INTENT_TAG_OS_ID, osID);
        // Start and end reminders share this request code for an OS, but their intents target
        // different classes, so neither replaces the other.
        return PendingIntent.getBroadcast(context, PIConstants.OS_REMINDER_ALARM_PREFIX + osID, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
