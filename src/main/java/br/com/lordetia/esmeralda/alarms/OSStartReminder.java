/*
 * Start-time reminder: scheduling is skipped once the OS has had its single start alert (flag 1).
 * Otherwise it aims at the start time with the ratio-based delay, and a firing is dropped once the
 * OS status is 2.
 */
package br.com.lordetia.esmeralda.alarms;

import android.content.Context;

import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

public class OSStartReminder extends OSReminder {
    @Override
    String getMessage() {
        return "Atenção ao início da OS!";
    }

    @Override
    long getDate(MainData mainData) {
        return mainData.getStartTime();
    }

    @Override
    int getStatus() {
        return 2;
    }

    public static void setAlarm(Context context, MainData mainData) {
        if (mainData.getUniqueStartAlert() == 1) {
            return;
        }
        setAlarm(context, mainData.getId(), mainData.getStartTime(), OSStartReminder.class,
                true);
    }

    public static void cancelAlarm(Context context, int osID) {
        cancelAlarm(context, osID, OSStartReminder.class);
    }
}
