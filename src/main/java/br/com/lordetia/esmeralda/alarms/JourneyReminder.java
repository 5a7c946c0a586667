/*
 * Base for journey and lunch reminders, whose subclasses supply the wording and whether repeats
 * follow. The first alarm carries startRepeating true. When it fires, onReceive may arm a
 * repeating alarm for the same subclass and posts an "Atenção ao ..." notice, while each repeat
 * posts "Favor encerrar ..." instead. Intents, delivery and the notification itself come from
 * JourneyAlarm.
 */
package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;

/**
 * Alarm to schedule notifications to remind user of a journey period in a specified amount of time.
 */
public abstract class JourneyReminder extends JourneyAlarm {
    /**
     * Marks a first firing (true) apart from a repeat (false); an intent without it counts as a
     * repeat.
     */
    private final static String INTENT_TAG_START_REPEATING = "INTENT_TAG_START_REPEATING";

    private static final String TAG = JourneyReminder.class.getName();

    private static PendingIntent getPendingIntent(
            Context context, Class<? extends JourneyReminder> c, int memberID,
            boolean startRepeating) {
        Intent i = getIntent(context, c, memberID);

        i.putExtra(INTENT_TAG_START_REPEATING, startRepeating);

        return getPendingIntent(context, i);
    }

    public static void setSingleAlarm(Context context, int memberID, long delay,
                                      Class<? extends JourneyReminder> c) {
        setAlarm(context, getPendingIntent(context, c, memberID, true), delay);
    }

    public static void setRepeatingAlarm(Context context, int memberID, long initialDelay,
                                         long repeatingInterval,
                                         Class<? extends JourneyReminder> c) {

        AlarmManager alarmManager
                = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // First firing initialDelay ms from now on the elapsed clock, then every repeatingInterval
        // ms.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + initialDelay, repeatingInterval,
                getPendingIntent(context, c, memberID, false));
        Log.i(TAG, "[setting repeat alarm] " + initialDelay);
    }

    @Override
    protected int getNotificationPrefix() {
        return PIConstants.JOURNEY_NOTIFICATION_PREFIX;
    }

    @Override
    protected void onReceive(Context context, Intent intent, TeamMembersEntity member) {
        // Example: for JourneyEndReminder with 600000 ms of working time left and a repeating time
        // of 900000, repeats start in 10 minutes and come every 15. The first notice reads
        // "Atenção ao término da jornada".
        if (intent.getBooleanExtra(INTENT_TAG_START_REPEATING, false)) {
            if (repeatAlarm()) {
                long repeatingTime = member.getJourneyProfile(context).getRepeatingTime();
                // -1 means the profile sets no repetition.
                if (repeatingTime != -1) {
                    long workingTimeLeft = member.getWorkingTimeLeft(context);
                    setRepeatingAlarm(context, member.getId(), workingTimeLeft, repeatingTime,
                            getClass());
                }
            }
            setNotification(context, "Atenção ao " + getJourneyPeriod() + " d" + getJourneyType(),
                    member);
        }
        else {
            setNotification(context, "Favor encerrar " + getJourneyType(), member);
        }
    }

    /**
     * Shows nothing when the profile has no notification data; otherwise its voice flag is passed
     * on with the message.
     */
    protected void setNotification(Context context, String message, TeamMembersEntity member) {
        TeamMembersEntity.NotificationData n
                = member.getJourneyProfile(context).getJourneyNotification();
        if (n == null) {
            return;
        }
        super.setNotification(context, message, member, n.hasVoice());
    }

    protected abstract boolean repeatAlarm();

    /**
     * Noun with its article; it follows a bare "d", so "a jornada" reads "da jornada".
     */
    protected abstract String getJourneyType();

    protected abstract String getJourneyPeriod();
}
