package br.com.lordetia.esmeralda.alarms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

/**
 * Marks a journey status automatically when the profile's automatic time is reached (end of
 * journey, start of lunch, end of extra journey, end of standby). Setting it again for the same
 * member replaces the previous automatic mark.
 */
public class AutomaticJourneyAlarm extends JourneyAlarm {
    private static final String TAG = AutomaticJourneyAlarm.class.getSimpleName();

    private static final String INTENT_TAG_STATUS = "INTENT_TAG_STATUS";

    public static void setAlarm(Context context, int memberID, int status, long delay) {
        Intent intent = getIntent(context, AutomaticJourneyAlarm.class, memberID);
        intent.putExtra(INTENT_TAG_STATUS, status);
        setAlarm(context, getPendingIntent(context, intent), delay);
        Log.i(TAG, "[setAlarm] member " + memberID + ", status " + status + ", delay " + delay);
    }

    @Override
    protected int getNotificationPrefix() {
        return PIConstants.AUTOMATIC_JOURNEY_NOTIFICATION_PREFIX;
    }

    /**
     * The mark goes through changeStatus like a manual one, so it is refused when the member's
     * current status no longer allows it (e.g. lunch already marked by hand). It is flagged
     * justified without observation, as changeStatus does for marks moved to the automatic time.
     */
    @Override
    protected void onReceive(Context context, Intent intent, TeamMembersEntity member) {
        int status = intent.getIntExtra(INTENT_TAG_STATUS, -1);
        if (status == -1) {
            return;
        }

        boolean changed = member.changeStatus(context, status, DateTimeUtils.now(context), null,
                true, null);
        Log.i(TAG, "[onReceive] member " + member.getId() + ", status " + status
                + ", changed " + changed);
        if (!changed) {
            return;
        }

        TeamMembersEntity.NotificationData n
                = member.getJourneyProfile(context).getJourneyNotification();
        setNotification(context, getMessage(status), member, n != null && n.hasVoice());
    }

    private static String getMessage(int status) {
        switch (status) {
            case TeamMembersEntity.LUNCHING:
                return "Intervalo iniciado automaticamente";
            case TeamMembersEntity.EXTRA_OUT_OF_JOURNEY:
                return "Jornada extra encerrada automaticamente";
            case TeamMembersEntity.OUT_OF_STANDBY:
                return "Sobreaviso encerrado automaticamente";
            default:
                return "Jornada encerrada automaticamente";
        }
    }
}
