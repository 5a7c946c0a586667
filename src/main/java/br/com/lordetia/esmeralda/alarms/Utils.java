package br.com.lordetia.esmeralda.alarms;

import android.content.Context;
import android.text.format.DateUtils;

import br.com.lordetia.esmeralda.utils.DateTimeUtils;

public class Utils {
    public static void cancelAllAlarms(Context context) {
        // Cancels the app timer
        UndeliveredMessagesHandler.cancelAlarm(context.getApplicationContext());

        // Cancels the update timer
        CheckAppUpdateAlarm.cancelAlarm(context.getApplicationContext());
    }

	/**
	 * Calcula a espera até o disparo, deixando uma margem de segurança antes do horário informado
	 * @param context
	 * @param triggerAtMillis
	 * @param recalculate
	 */
	public static long getOSTriggerDelay(Context context, long triggerAtMillis, boolean recalculate) {
		// This is negative when the trigger time has already passed, which falls through to the
		// last two branches.
		long remaining = triggerAtMillis - DateTimeUtils.now(context);

		// margem de segurança de 1:00h
		if (remaining > DateUtils.HOUR_IN_MILLIS) {
			// Examples: 2 h ahead gives a 1 h wait, 45 min ahead gives 15 min, and 20 min ahead
			// gives 5 min.
			return remaining - DateUtils.HOUR_IN_MILLIS;
		}
		// margem de segurança de 0:30min
		if (remaining > DateUtils.MINUTE_IN_MILLIS * 30) {
			return remaining - DateUtils.MINUTE_IN_MILLIS * 30;
		}
		// margem de segurança de 0:15min
		if (remaining > DateUtils.MINUTE_IN_MILLIS * 15) {
			return remaining - DateUtils.MINUTE_IN_MILLIS * 15;
		}

		// At 15 minutes or less, including times already past, recalculate returns 0 (fire now).
		// Otherwise the wait is a fixed 10 minutes.
		if (recalculate) {
			return 0;
		}
		return DateUtils.MINUTE_IN_MILLIS * 10;
	}
}
