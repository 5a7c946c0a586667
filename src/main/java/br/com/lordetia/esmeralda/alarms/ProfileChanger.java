/*
 * Switches device-manager profiles on a schedule. Each firing, under a partial wake lock, reads
 * the active profile, applies it through ManagerUtils.updateDeviceManager and arms the next
 * firing. The next firing is the active profile's end today when it runs on some day. Otherwise it
 * is the nearest upcoming start among profiles with days set, or none when no profile has days. A
 * fixed request code keeps one alarm, each new one replacing the last.
 */
package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMProfileList;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.models.DeviceManagerInfo;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.List;

public class ProfileChanger extends BroadcastReceiver {
    private final static String TAG = ProfileChanger.class.getName();
    /**
     * Fixed request code, so every call to setAlarm reuses the same PendingIntent.
     */
    private final static int PROFILE_CHANGER = 22;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock
                = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        wakeLock.acquire(10 * 60 * 1000L /*10 MINUTES*/);
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        DeviceManagerInfo info = TMProfileList.getActiveProfileInfo(context, db);

        ManagerUtils.updateDeviceManager(context, db, info);
        setNextAlarm(context, db, info);
        wakeLock.release();
    }

    private static long calculateTimeToNextAlarm(
            Context context, SQLiteDatabase db, DeviceManagerInfo info) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(DateTimeUtils.now(context));
        int day = cal.get(Calendar.DAY_OF_WEEK);
        /*Current time of day in seconds, since profile start and end times are
          stored in seconds.*/
        int seconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
                + cal.get(Calendar.SECOND);
        if (info == null || info.getDays() == 0) {
            /*No profile is active (the default settings apply) or the active one runs
              on no day: trigger at the nearest start of a profile that has days set.*/

            int result = -1;
            DeviceManagerInfo resultInfo = null;
            List<DeviceManagerInfo> profiles = TMProfileList.getProfileList(db);
            for (DeviceManagerInfo p : profiles) {
                if (p.getDays() != 0) {
                    if (resultInfo == null) {
                        result = getSecondsDistance(day, seconds, p);
                        resultInfo = p;
                    }
                    else {
                        int distance = getSecondsDistance(day, seconds, p);
                        // Strict comparison keeps the earlier profile in list order on a tie.
                        if (distance < result) {
                            result = distance;
                            resultInfo = p;
                        }
                    }
                }
            }

            return result;
        }

        // Seconds until the active profile's end. Example: end 64800 (18:00) at 14:00 (50400)
        // gives 14400, four hours.
        return info.getEndTime() - seconds;
    }

    /**
     * Example: Tuesday (DAY_OF_WEEK 3) at 36000 (10:00) with start 28800 (08:00). This is past the
     * start, so diff is 1 and the search begins at bit 3, Wednesday. If that bit is set, the
     * result is 86400 + 28800 - 36000 = 79200 s, 22 hours.
     */
    private static int getSecondsDistance(int today, int currentSeconds, DeviceManagerInfo info) {
        int offset;
        int diff;
        int startTime;

        startTime = info.getStartTime();

        // Bit n of getDays stands for DAY_OF_WEEK n+1. Before today's start the search begins at
        // today's bit with diff 0. Otherwise it adds a day and starts one bit later (on Saturday,
        // Sunday's bit 0).
        if (currentSeconds < startTime) {
            diff = 0;
            offset = 1;
        }
        else {
            diff = 1;
            offset = 0;
        }

        int date = (today - offset) % 7;

        // Each unset day adds one to diff; the index wraps from Saturday's bit 6 back to Sunday's
        // bit 0.
        while ((info.getDays() & (1 << date)) == 0) {
            diff++;
            date++;
            date %= 7;
        }

        return diff * 24 * 3600 + info.getStartTime() - currentSeconds;
    }

    public static void setNextAlarm(Context context, SQLiteDatabase db, DeviceManagerInfo info) {
        long triggerTime = calculateTimeToNextAlarm(context, db, info);
        Log.i(TAG, "[triggerTime] " + triggerTime);
        if (triggerTime != -1) {
            // The delay is computed in seconds, while AlarmManager takes milliseconds.
            setAlarm(context, triggerTime * 1000);
        }
    }

    private static void setAlarm(Context context, long delay) {
        AlarmManager alarmManager
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent, and setting an alarm for it
        // replaces the pending one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PROFILE_CHANGER,
                new Intent(context, ProfileChanger.class), PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, pendingIntent);
    }
}
