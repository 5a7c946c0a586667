package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import br.com.lordetia.esmeralda.gcm.GcmUtils;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

/**
 * gerencia o envio das mensagens atrasadas, enviadas enquanto o dispositivo estava offline
 */
public class UndeliveredMessagesHandler extends BroadcastReceiver {
    // Tag usada nos logs
    private static final String TAG = UndeliveredMessagesHandler.class.getName();

    // Custom interval
    private static final int REPEAT_PERIOD = 3; // minutes

    @Override
    public void onReceive(Context context, Intent intent) {
        // Try to hold the device awake for up to 10 minutes to retry undelivered messages
        PowerManager	powerManager	= (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. The 10-minute timeout
        // lets the lock lapse by itself if the release at the end is never reached.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire(10 * DateUtils.MINUTE_IN_MILLIS);

        // Start the navigation service if not running
        NavigationService.startServiceIfNotRunning(context);

        // Only try to send new messages if it is connected to the internet
        if (Device.checkInternetConnection(context)) {
            // Check if has any pending request to send
            RequestManager.getInstance(context).executeQueue();
        }

        // Check if is necessary a new device registration
        if (!GcmUtils.isRegistered()) {
            // This runs on every alarm tick until isRegistered reports true, so registration is
            // retried every REPEAT_PERIOD minutes.
            GcmUtils.register(context);
        }

        // finaliza o handler de mensagens atrasadas
        wakeLock.release();
    }

    /**
     * Cria um alarme manager para executar o broadcaster a cada REPEAT_PERIOD minutos
     *
     * @param context
     */
    public void SetAlarm(Context context) {
        AlarmManager        alarmManager        = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent              intent              = new Intent(context, UndeliveredMessagesHandler.class);
        // Request code 0 and this Intent must match the PendingIntent built in cancelAlarm, or the
        // cancel will not find this alarm.
        PendingIntent       pendingIntent       = PendingIntent.getBroadcast(context,
                                                                             0,
                                                                             intent,
                                                                             PendingIntent.FLAG_IMMUTABLE);
        // The first run is immediate, because the trigger time is now. After that it repeats every
        // 3 * 60000 = 180000 ms. ELAPSED_REALTIME_WAKEUP ignores wall-clock changes and wakes the
        // device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                                  REPEAT_PERIOD * DateUtils.MINUTE_IN_MILLIS,
                                  pendingIntent);
    }

    /**
     * cancela o alarme manager que roda o alarme periodicamente
     *
     * @param context
     */
    public static void cancelAlarm(Context context) {
        // This must use the same target class and request code as SetAlarm so that it matches the
        // registered alarm.
        Intent              intent          = new Intent(context, UndeliveredMessagesHandler.class);
        PendingIntent       pendingIntent   = PendingIntent.getBroadcast(context,
                                                                         0,
                                                                         intent,
                                                                         PendingIntent.FLAG_IMMUTABLE);
        AlarmManager        alarmManager    = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
