/*
 * SLA reminder: it is armed only for an OS with an SLA, aims at the SLA time using the ratio-based
 * delay, and a firing is dropped once the OS status is 4. Start and end alarms for one OS stay
 * apart because their target classes differ.
 */
package br.com.lordetia.esmeralda.alarms;

import android.content.Context;

import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

public class OSEndReminder extends OSReminder {
    @Override
    String getMessage() {
        return "Atenção ao SLA!";
    }

    @Override
    long getDate(MainData mainData) {
        return mainData.getSlaTime();
    }

    @Override
    int getStatus() {
        return 4;
    }

    public static void setAlarm(Context context, MainData mainData) {
        if (!mainData.hasSLA()) {
            return;
        }
        setAlarm(context, mainData.getId(), mainData.getSlaTime(), OSEndReminder.class, true);
    }

    public static void cancelAlarm(Context context, int osID) {
        cancelAlarm(context, osID, OSEndReminder.class);
    }
}
