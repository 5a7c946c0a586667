package br.com.lordetia.esmeralda.alarms;

import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;

/**
 * Arms again the per-member journey alarms, which a reboot or a force stop drops.
 */
public class AlarmUtils {
    private static final String TAG = AlarmUtils.class.getSimpleName();

    /**
     * Run at application start: the daily unrealized-journey check of every member and the
     * journey alarms of their current status.
     */
    public static void resetAlarms(Context context) {
        if (!TMCredentials.isSet(context)) {
            return;
        }

        for (TeamMembersEntity member : TMTeam.getFullMemberList(context)) {
            LastJourney.setAlarm(context, member.getId());
        }

        resetJourneyAlarms(context);
    }

    /**
     * Clears and sets again the alarms of each member from its last status and current profile,
     * so alarms the profile no longer has are dropped.
     */
    public static void resetJourneyAlarms(Context context) {
        if (!TMCredentials.isSet(context)) {
            return;
        }

        for (TeamMembersEntity member : TMTeam.getFullMemberList(context)) {
            clearJourneyAlarms(context, member.getId());
            member.updateEndOfJourneyReminder(context);
        }
        Log.i(TAG, "[resetJourneyAlarms] done");
    }

    public static void clearJourneyAlarms(Context context, int memberID) {
        JourneyAlarm.cancelAlarm(context, memberID, JourneyEndReminder.class);
        JourneyAlarm.cancelAlarm(context, memberID, LunchStartReminder.class);
        JourneyAlarm.cancelAlarm(context, memberID, LunchEndReminder.class);
        JourneyAlarm.cancelAlarm(context, memberID, ExtraJourneyEndReminder.class);
        JourneyAlarm.cancelAlarm(context, memberID, AutomaticJourneyAlarm.class);
    }
}
