/*
 * Checks once a day whether a member skipped journeys and reports it. onReceive loads the member
 * named in the intent, refreshes its status and calls sendUnrealizedJourney. Inside the profile's
 * journey window, that method counts missed monitored days since the last recorded journey. If
 * there are any and the member is not blocked, it enqueues a SendUnrealizedJourneys request and
 * posts an error notification. Either way it re-arms the alarm for tomorrow at the journey start
 * time, which keeps the cycle going.
 */
package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.data.TMBlockedJourney;
import br.com.lordetia.esmeralda.data.TMJourney;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.requests.SendUnrealizedJourneys;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

public class LastJourney extends BroadcastReceiver {
    private static final String TAG = LastJourney.class.getName();

    private static final String INTENT_MEMBER_EXTRA = "intent_member_extra";

    @Override
    public void onReceive(Context context, Intent intent) {
        TeamMembersEntity member = TMTeam.getMember(context, intent.getIntExtra(INTENT_MEMBER_EXTRA,
                -1));
        // Without a member the cycle stops, since no new alarm is set.
        if (member == null) {
            return;
        }

        member.updateStatus(context);
        sendUnrealizedJourney(context, member);
    }

    public static void sendUnrealizedJourney(Context context, TeamMembersEntity member) {
        TeamMembersEntity.JourneyProfile profile = member.getJourneyProfile(context);
        TeamMembersEntity.UnrealizedJourney u = profile.getUnrealizedJourney();
        int timeSinceDayStart = getTimeSinceDayStart(context);
        // Both bounds are inclusive minutes since midnight. Example: start 480 and end 1020 cover
        // 08:00 to 17:00, so a check at 09:30 (570) proceeds.
        if (profile.hasJourney() && timeSinceDayStart >= profile.getJourneyStartInMinutes()
                && timeSinceDayStart <= profile.getJourneyEndInMinutes()) {
            Date lastJourney = TMJourney.getLastJourney(context, member.getId());
            int ago = daysAgoJourney(context, lastJourney, member);
            if (lastJourney != null && !TMBlockedJourney.isJourneyBlockedRightNow(context,
                        member.getId()) && ago > 0) {
                    SendUnrealizedJourneys send = new SendUnrealizedJourneys(
                            context, member.getId(), ago);
                    RequestManager rm = RequestManager.getInstance(context);
                    rm.enqueue(send);
                    addNotification(context, member, u.getNotification());
            }
        }

        // Splits the start minutes into hour and minute: 510 gives 8 and 30, an alarm for 08:30
        // tomorrow.
        int minutesToStartOfDay = profile.getJourneyStartInMinutes();
        int hoursToStartOfDay = minutesToStartOfDay / 60;
        minutesToStartOfDay -= hoursToStartOfDay * 60;
        setAlarm(context, member.getId(), hoursToStartOfDay, minutesToStartOfDay);
    }
    /**
     * Starts the daily cycle at midnight tomorrow.
     */
    public static void setAlarm(Context context, int memberID) {
        setAlarm(context, memberID, 0, 0);
    }

    private static void setAlarm(Context context, int memberID, int hour, int minute) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i =  new Intent(context, LastJourney.class);
        i.putExtra(INTENT_MEMBER_EXTRA, memberID);
        // One request code per member, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent
        // for that member.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getRequestCode(memberID), i,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long now = DateTimeUtils.now(context);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // The day is always advanced, so the target is tomorrow even when the time today still
        // lies ahead. Seconds and milliseconds stay as now. Example: at 14:20:35 with 08:30 the
        // target is tomorrow 08:30:35, a diff of 18 h 10 min.
        cal.add(Calendar.DATE, 1);
        // The gap is measured on the DateTimeUtils clock and then added to elapsed realtime.
        long diff = cal.getTimeInMillis() - now;
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff,
                pendingIntent);
    }

    /**
     * Returns -1 when there is no last journey, otherwise the count of missed days.
     */
    public static int daysAgoJourney(Context context, Date lastJourney, TeamMembersEntity member) {
        if (lastJourney == null) {
            return -1;
        }

        Calendar lastJourneyCal = Calendar.getInstance();
        lastJourneyCal.setTime(lastJourney);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(DateTimeUtils.now(context));
        int days = 0;
        // Steps one day at a time, at the last journey's time of day, until reaching now. It
        // counts days whose weekday profile has a monitored journey. The starting instant itself
        // is skipped, and today counts only once its journey end has passed. Example: last journey
        // Monday 10:00, now Wednesday 18:00, end 17:00 on all days: Tuesday counts, and Wednesday
        // counts because 1080 > 1020, giving 2.
        while (lastJourneyCal.before(now)) {
            TeamMembersEntity.JourneyProfile profile = member.getJourneyProfile(context,
                    lastJourneyCal.get(Calendar.DAY_OF_WEEK));
            if (profile.hasJourney() && profile.getUnrealizedJourney().shouldBeMonitored()
                    && lastJourneyCal.getTime().getTime() != lastJourney.getTime()) {
                /*If it is the day the journey is supposed to end, we need to check if it really
                  ended*/
                if (!DateTimeUtils.formatDate(lastJourneyCal.getTimeInMillis()).equals(
                        DateTimeUtils.formatDate(now.getTimeInMillis()))
                        || getTimeSinceDayStart(context) > profile.getJourneyEndInMinutes()) {
                    days++;
                }
            }
            lastJourneyCal.add(Calendar.DATE,1);
        }
        return days;
    }

    /**
     * Does nothing without notification data; the spoken line includes the member's first name.
     */
    public static void addNotification(
            Context context, TeamMembersEntity member, TeamMembersEntity.NotificationData n) {
        if (n == null) {
            return;
        }

        if (n.hasVoice()) {
            NavigationService.speak(context, "Atenção!" + member.getFirstName() + ", "
                    + n.getMessage());
        }

        // Per-member ID used as both notification ID and request code, so a new notice replaces
        // the member's earlier one.
        int notifID = member.getId() + PIConstants.LAST_JOURNEY_NOTIFICATION_PREFIX;
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(HomeActivity.MEMBER_NAME_EXTRA, member.getName());
        intent.putExtra(HomeActivity.ERROR_MESSAGE_EXTRA, "\tForam detectados problemas de "
                + "jornada. \n\t"
                + n.getMessage());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifID, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationChannelManager.ErrorNotificationBuilder builder
                = new NotificationChannelManager.ErrorNotificationBuilder(context);

        // The builder's sound is off; speech comes only from the voice branch above.
        builder.setContentIntent(pendingIntent).setSound(null)
                .setContentTitle("Atenção!").setContentText(n.getMessage() + ". Ver detalhes.");
        builder.send(notifID);
    }

    /**
     * Minutes since midnight on the DateTimeUtils clock, e.g. 09:30 gives 570.
     */
    private static int getTimeSinceDayStart(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(DateTimeUtils.now(context));
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    private static int getRequestCode(int memberID) {
        return PIConstants.LAST_JOURNEY_PREFIX + memberID;
    }
}
