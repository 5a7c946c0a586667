package br.com.lordetia.esmeralda.message;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMMessageBroadcast;
import br.com.lordetia.esmeralda.gcm.MyFirebaseMessagingService;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.temp_rory.MessageBroadcastFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages entry of HomeActivity's drawer, with a pushed message
 * that is opened and so read.
 */
@RunWith(HostRunner.class)
public class MessageBroadcastTest {
    private Application app;
    private WebserviceStandIn webservice;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        app = TestHost.signedInPhone();
        webservice = TestHost.webservice();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @After
    public void tearDown() {
        home.pause().stop().destroy();
    }

    @Test
    public void pushedMessageAppearsInTheNewTabAndOpeningItMarksItReadHereAndOnTheServer() {
        openMessages();
        ListView newList = page(0).findViewById(R.id.message_list);
        assertEquals(0, newList.getCount());

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("esmeralda@fcm.googleapis.com").setData(Map.of("type", "message",
                        "messageId", "82", "body", "{\"idBroadcast\": 42, \"message\": \"Reunião às 14h na base.\","
                                + " \"userSend\": \"Supervisora Ana\", \"sendDate\": \"06/05 09:00\"}")).build());
        TestHost.waitFor("the message in the new tab", () -> newList.getChildCount() == 1);
        View row = newList.getChildAt(0);
        assertEquals("Supervisora Ana", ((TextView) row.findViewById(R.id.message)).getText());
        assertEquals("06/05 09:00", ((TextView) row.findViewById(R.id.hour)).getText());

        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reunião às 14h na base.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        TestHost.waitFor("the read report", () -> webservice.getRequests("POST", "/mobile/broadcast_message").stream()
                .anyMatch(r -> r.form().get("viewed_date") != null));
        assertEquals("42", webservice.getRequests("POST", "/mobile/broadcast_message").get(0).form().get("id_broadcast"));
        assertTrue(TMMessageBroadcast.getNewMessage(app).isEmpty());
        openMessages();
        ListView readList = page(1).findViewById(R.id.message_list);
        TestHost.waitFor("the read tab", () -> readList.getChildCount() == 1);
        assertEquals(0, ((ListView) page(0).findViewById(R.id.message_list)).getCount());
    }

    /** The user taps the drawer's messages entry (position 2). */
    private void openMessages() {
        ListView drawer = home.get().findViewById(R.id.drawer_list_view);
        Object shown = home.get().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        TestHost.waitFor("the messages screen", () -> home.get().getSupportFragmentManager()
                .findFragmentById(R.id.frame_container) instanceof MessageBroadcastFragment
                && home.get().getSupportFragmentManager().findFragmentById(R.id.frame_container) != shown);
        assertNotNull(page(0));
    }

    /** The tab's list page: the pager adds "Novos" (0) and "Lidos" (1) in that order. */
    private View page(int position) {
        MessageBroadcastFragment messages = (MessageBroadcastFragment) home.get().getSupportFragmentManager()
                .findFragmentById(R.id.frame_container);
        return messages.getChildFragmentManager().getFragments().get(position).requireView();
    }
}
