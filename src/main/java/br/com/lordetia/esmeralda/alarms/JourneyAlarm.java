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
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

/**
 * Base receiver of the per-member journey alarms (reminders and automatic marks). Each subclass
 * has one PendingIntent per member: the component is the subclass and the request code is
 * JOURNEY_ALARM_PREFIX plus the member id, so setting again replaces the alarm and cancelAlarm
 * finds it whatever extras it carried.
 */
public abstract class JourneyAlarm extends BroadcastReceiver {
    private static final String TAG = JourneyAlarm.class.getSimpleName();

    private static final String INTENT_TAG_MEMBER_ID = "INTENT_TAG_MEMBER_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "esmeralda:journey_alarm");
        // The timeout releases the lock even if an exception skips the release below.
        wakeLock.acquire(10 * 60 * 1000L /*10 MINUTES*/);

        try {
            // Without credentials (logged out) there is no team to remind.
            if (!TMCredentials.isSet(context)) {
                return;
            }

            int memberID = intent.getIntExtra(INTENT_TAG_MEMBER_ID, -1);
            TeamMembersEntity member = TMTeam.getMember(context, memberID);
            // getMember returns null when the member is no longer stored.
            if (member == null || member.getId() != memberID) {
                Log.i(TAG, "[onReceive] member " + memberID + " not found");
                return;
            }

            onReceive(context, intent, member);
        } finally {
            wakeLock.release();
        }
    }

    protected static Intent getIntent(Context context, Class<? extends JourneyAlarm> c,
                                      int memberID) {
        Intent intent = new Intent(context, c);
        intent.putExtra(INTENT_TAG_MEMBER_ID, memberID);
        return intent;
    }

    /**
     * The request code comes from the member id in the intent, so the same member and class
     * always give the same PendingIntent. FLAG_UPDATE_CURRENT keeps the newest extras.
     */
    protected static PendingIntent getPendingIntent(Context context, Intent intent) {
        int memberID = intent.getIntExtra(INTENT_TAG_MEMBER_ID, -1);
        return PendingIntent.getBroadcast(context, PIConstants.JOURNEY_ALARM_PREFIX + memberID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A delay of zero or less fires at once. Elapsed realtime ignores wall-clock changes.
     */
    protected static void setAlarm(Context context, PendingIntent pendingIntent, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + Math.max(delay, 0), pendingIntent);
        Log.i(TAG, "[setAlarm] " + delay);
    }

    public static void cancelAlarm(Context context, int memberID,
                                   Class<? extends JourneyAlarm> c) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context, getIntent(context, c, memberID)));
    }

    /**
     * Posts the member's notification under getNotificationPrefix() + member id, so a newer one
     * replaces it. With voice, the message is also spoken and the notification has no sound.
     */
    protected void setNotification(Context context, String message, TeamMembersEntity member,
                                   boolean voice) {
        if (voice) {
            NavigationService.speak(context, member.getFirstName() + ", " + message);
        }

        int notifID = getNotificationPrefix() + member.getId();
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.JOURNEY_FRAGMENT_ID);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifID, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationChannelManager.ErrorNotificationBuilder builder
                = new NotificationChannelManager.ErrorNotificationBuilder(context);
        builder.setContentIntent(pendingIntent)
                .setContentTitle(member.getName())
                .setContentText(message);
        if (voice) {
            builder.setSound(null);
        }
        builder.send(notifID);
    }

    protected abstract int getNotificationPrefix();

    protected abstract void onReceive(Context context, Intent intent, TeamMembersEntity member);
}
