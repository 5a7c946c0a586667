package br.com.lordetia.esmeralda.gcm;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMExtraJourney;
import br.com.lordetia.esmeralda.data.TMMessageBroadcast;
import br.com.lordetia.esmeralda.events.SyncTeamMembersEvent;
import br.com.lordetia.esmeralda.manager.ManagerHost;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class PushTest {
    private Application app;
    private WebserviceStandIn webservice;
    private ServiceController<NavigationService> navigation;
    private int teamSyncs;

    @Before
    public void setUp() throws Exception {
        app = ManagerHost.phone();
        ManagerHost.signIn(app);
        navigation = ManagerHost.startedNavigationService(app);
        MyApplication.bus.register(this);
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        navigation.destroy();
        ManagerHost.settle();
    }

    @Subscribe
    public void onSyncTeam(SyncTeamMembersEvent event) {
        teamSyncs++;
    }

    /** Firebase hands the app a data message. */
    private void push(String messageId, String type, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("messageId", messageId);
        data.put("type", type);
        if (body != null) {
            data.put("body", body);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("esmeralda@fcm.googleapis.com").setData(data).build());
    }

    /** The acks the server received, message id to error (JSON null when handled). */
    private Map<String, String> acks(int count) {
        TestHost.waitFor(count + " acks", () -> webservice.getRequests("POST", "/gcm").size() == count);
        Map<String, String> acks = new HashMap<>();
        for (ReceivedRequest ack : webservice.getRequests("POST", "/gcm")) {
            JsonObject body = JsonParser.parseString(ack.body()).getAsJsonObject();
            acks.put(body.get("messageId").getAsString(), body.has("error") ? body.get("error").getAsString() : null);
        }
        return acks;
    }

    @Test
    public void eachPushReachesItsHandlerAndIsAcknowledged() {
        push("1", "message", "{\"idBroadcast\": 55, \"message\": \"Reunião às 8h\", \"userSend\": \"Gestor\","
                + " \"sendDate\": \"2030-01-01 07:00:00\"}");
        push("2", "sync_team", null);
        push("3", "extra_journey", "{\"startDate\": 1893492000000, \"endDate\": 1893513600000, \"members\": [\"101\"]}");
        push("4", "device_manager", null);
        push("5", "os_info", "{\"id\": 9001}");

        Map<String, String> acks = acks(5);
        for (String id : new String[]{"1", "2", "3", "4", "5"}) {
            assertNull("push " + id + " failed: " + acks.get(id), acks.get(id));
        }
        assertEquals("Reunião às 8h", TMMessageBroadcast.getNewMessage(app).get(0).getMessage());
        TestHost.waitFor("the receipt", () -> !webservice.getRequests("POST", "/mobile/broadcast_message").isEmpty());
        assertEquals("55", webservice.getRequests("POST", "/mobile/broadcast_message").get(0).form().get("id_broadcast"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Reunião às 8h", shadowOf(notifications).getNotification(103)
                .extras.getCharSequence("android.text").toString());
        assertEquals(1, teamSyncs);
        assertNotNull(TMExtraJourney.getNextExtraJourney(app, 101));
        TestHost.waitFor("the profiles and the OS", () -> !webservice.getRequests("GET", "/mobile/device-manager.v2").isEmpty()
                && !webservice.getRequests("GET", "/mobile/os_info").isEmpty());
        assertEquals("9001", webservice.getRequests("GET", "/mobile/os_info").get(0).queryParam("id"));
    }

    @Test
    public void unknownOrBrokenPushIsAcknowledgedWithItsError() {
        push("7", "reboot", null);
        push("8", "os_info", null);
        push("9", "extra_journey", "{\"startDate\": \"amanhã\"}");

        Map<String, String> acks = acks(3);
        assertEquals("Tipo de push desconhecido: reboot", acks.get("7"));
        assertEquals("Push sem body", acks.get("8"));
        assertNotNull(acks.get("9"));
    }
}
