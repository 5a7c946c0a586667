package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.gcm.actions.DownloadApk;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.MobileProductionRelease;

/**
 * Periodic update check: asks the server for the production release (which stores the minimum
 * version and its expiry and starts the download of a newer APK) and installs an update that has
 * already been downloaded.
 */
public class CheckAppUpdateAlarm extends BroadcastReceiver {
    private static final String TAG = CheckAppUpdateAlarm.class.getSimpleName();

    private static final long REPEAT_PERIOD = AlarmManager.INTERVAL_HOUR;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "esmeralda:check_app_update");
        wakeLock.acquire(10 * 60 * 1000L /*10 MINUTES*/);

        try {
            Log.i(TAG, "[onReceive] checking for update");
            // Unique request: a check already queued is not queued twice.
            RequestManager.getInstance(context).enqueue(new MobileProductionRelease(context));
            // An APK already downloaded is installed now, or once the screen goes off.
            DownloadApk.checkForUpdate(context);
        } finally {
            wakeLock.release();
        }
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, CheckAppUpdateAlarm.class);
        // Same request code and intent in setAlarm and cancelAlarm, so cancel finds the alarm.
        return PendingIntent.getBroadcast(context, PIConstants.CHECK_APP_UPDATE_ALARM_PREFIX,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * First check right away, then every REPEAT_PERIOD. Setting it again replaces the schedule.
     */
    public static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(), REPEAT_PERIOD, getPendingIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context));
    }
}
