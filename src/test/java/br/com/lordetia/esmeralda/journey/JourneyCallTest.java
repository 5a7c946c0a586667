package br.com.lordetia.esmeralda.journey;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMJourneyCall;
import br.com.lordetia.esmeralda.gcm.MyFirebaseMessagingService;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.requests.JourneyCallList;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallDetailsActivity;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallItem;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The journey calls of intermittent members (João, 103, in the
 * stand-in's team), from the push to the answer, with the hourly reminder and the automatic
 * refusal.
 */
@RunWith(HostRunner.class)
public class JourneyCallTest {
    private static final int NOTIFICATION = PIConstants.JOURNEY_CALL_NOTIFICATION_PREFIX + 501 + 103;
    private static final String TAG = JourneyCallDetailsActivity.getNotificationTag(501, 103);

    private Application app;
    private WebserviceStandIn webservice;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons(RequestManager.class);
        app = RuntimeEnvironment.getApplication();
        Device.setLeasingId(app, 7);
        TMCredentials.save(app, new Gson().fromJson(Files.readString(
                Path.of("stubs/webservice-data/GET/mobile/auth.json")), AuthEntity.class), true);
        webservice = TestHost.webservice();
    }

    @Test
    public void pushedCallIsListedNotifiedAndAcceptedFromItsScreen() {
        pushJourneyCall();
        assertEquals(JourneyCallItem.Status.WAITING, TMJourneyCall.getItem(app, 501, 103).getStatus());
        Notification notification = notifications().getNotification(TAG, NOTIFICATION);
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).endsWith("possui uma convocação de jornada aguardando resposta."));
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm("JourneyCallReminder").interval);

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<JourneyCallDetailsActivity> screen = Robolectric.buildActivity(JourneyCallDetailsActivity.class, tapped).setup();
        ListView dates = screen.get().findViewById(R.id.date_list);
        assertEquals("Você foi convocado para as datas abaixo:", ((TextView) screen.get().findViewById(R.id.date_list_title)).getText());
        assertEquals(List.of("20/05/2024", "21/05/2024"), List.of(dates.getItemAtPosition(0), dates.getItemAtPosition(1)));
        screen.get().findViewById(R.id.accept).performClick();

        ReceivedRequest answer = answer();
        assertEquals(Map.of("journeyCallId", "501", "employeeId", "103", "status", "1"),
                Map.of("journeyCallId", answer.form().get("journeyCallId"), "employeeId", answer.form().get("employeeId"),
                        "status", answer.form().get("status")));
        assertEquals(JourneyCallItem.Status.ACCEPTED, TMJourneyCall.getItem(app, 501, 103).getStatus());
        assertNull(notifications().getNotification(TAG, NOTIFICATION));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void waitingCallIsRemindedHourlyAndRefusedWhenLeftAndOnlyAnAcceptedCallForTodayLetsTheMemberStart() {
        pushJourneyCall();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        alarmManager().fireAlarm(alarm("JourneyCallReminder"));
        TestHost.waitFor("the reminder", () -> notifications().getNotification(TAG, NOTIFICATION) != null);

        alarmManager().fireAlarm(alarm("JourneyCallRefuseAutomatically"));
        assertEquals("2", answer().form().get("status"));
        assertEquals(JourneyCallItem.Status.REFUSED, TMJourneyCall.getItem(app, 501, 103).getStatus());
        assertNull(notifications().getNotification(TAG, NOTIFICATION));
        assertTrue(alarmManager().getScheduledAlarms().stream().noneMatch(a -> a.operation != null
                && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("JourneyCallReminder")));

        TeamMembersEntity joao = new TeamMembersEntity();
        joao.setId(103);
        String today = DateTimeUtils.format(DateTimeUtils.now(app), "yyyy-MM-dd");
        TMJourneyCall.insert(app, 502, 103, "[\"" + today + "\"]", JourneyCallItem.Status.WAITING.getValue(), 0);
        assertFalse(joao.hasAcceptedJourneyCallToday(app));
        TMJourneyCall.insert(app, 502, 103, "[\"" + today + "\"]", JourneyCallItem.Status.ACCEPTED.getValue(), 0);
        assertTrue(joao.hasAcceptedJourneyCallToday(app));
    }

    @Test
    public void callsOfTwoMembersWhoseIdsAddUpTheSameKeepTheirOwnNotifications() throws Exception {
        pushJourneyCall();
        TestHost.answer("GET/mobile/journey_call_list.json", "{\"ack\": true, \"list\": [{\"id\": 502, "
                + "\"employeeId\": 102, \"date\": [\"2024-05-22\"], \"status\": 0, \"insertTimeMillis\": 1715900000000}]}");
        try {
            String mariana = JourneyCallDetailsActivity.getNotificationTag(502, 102);
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                    new RemoteMessage.Builder("esmeralda@fcm.googleapis.com").setData(Map.of(
                            "type", "journey_call", "messageId", "83", "body", "{\"employeeId\": 102}")).build());
            TestHost.waitFor("Mariana's notification", () -> notifications().getNotification(mariana, NOTIFICATION) != null);

            Intent joao = shadowOf(notifications().getNotification(TAG, NOTIFICATION).contentIntent).getSavedIntent();
            assertEquals(501, joao.getIntExtra(JourneyCallDetailsActivity.EXTRA_JOURNEY_CALL_ID, -1));
            Intent tapped = shadowOf(notifications().getNotification(mariana, NOTIFICATION).contentIntent).getSavedIntent();
            Robolectric.buildActivity(JourneyCallDetailsActivity.class, tapped).setup().get().findViewById(R.id.refuse).performClick();
            assertEquals(JourneyCallItem.Status.REFUSED, TMJourneyCall.getItem(app, 502, 102).getStatus());
            assertNull(notifications().getNotification(mariana, NOTIFICATION));
            assertNotNull(notifications().getNotification(TAG, NOTIFICATION));
        } finally {
            TestHost.answer("GET/mobile/journey_call_list.json", null);
        }
    }

    @Test
    public void callListAnsweredWithoutABodyIsLeftQueued() throws Exception {
        TestHost.answer("GET/mobile/journey_call_list.json", "");
        try {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                    new RemoteMessage.Builder("esmeralda@fcm.googleapis.com").setData(Map.of(
                            "type", "journey_call", "messageId", "82", "body", "{\"employeeId\": 103}")).build());
            TestHost.waitFor("the list request", () -> !webservice.getRequests("GET", "/mobile/journey_call_list").isEmpty());
            TestHost.finishBackgroundWork();
            TestHost.waitFor("its answer", () -> true);
            assertNotNull("the list request, queued again", RequestManager.getInstance(app).findTask(JourneyCallList.class, r -> true));
        } finally {
            TestHost.answer("GET/mobile/journey_call_list.json", null);
        }
    }

    /** FCM hands the app a journey_call push for João; the app fetches and stores his calls. */
    private void pushJourneyCall() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("esmeralda@fcm.googleapis.com").setData(Map.of(
                        "type", "journey_call", "messageId", "81", "body", "{\"employeeId\": 103}")).build());
        TestHost.waitFor("the call notification", () -> notifications().getNotification(TAG, NOTIFICATION) != null);
    }

    private ReceivedRequest answer() {
        TestHost.waitFor("the answer", () -> !webservice.getRequests("POST", "/mobile/journey_call_answer").isEmpty());
        return webservice.getRequests("POST", "/mobile/journey_call_answer").get(0);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String receiver) {
        return alarmManager().getScheduledAlarms().stream().filter(a -> a.operation != null
                && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("." + receiver))
                .findFirst().orElseThrow(() -> new AssertionError(receiver + " not set"));
    }
}
