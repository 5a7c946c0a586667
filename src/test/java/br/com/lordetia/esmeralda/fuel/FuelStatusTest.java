package br.com.lordetia.esmeralda.fuel;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.data.TMMessageQueue;
import br.com.lordetia.esmeralda.gcm.MyFirebaseMessagingService;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelPageActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(shadows = FuelHost.FileImageDecoder.class)
public class FuelStatusTest {
    private static final String INFO = "GET/mobile/fuel_request_info.json";
    private static final String SENT = "POST/mobile/fuel_request.json";
    private static final String INFO_OF = "GET/mobile/fuel_request_info@id=";

    private Application app;
    private WebserviceStandIn webservice;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        app = FuelHost.phone();
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer(INFO, null);
        TestHost.answer(SENT, null);
        TestHost.answer(INFO_OF + "87.json", null);
        TestHost.answer(INFO_OF + "88.json", null);
        if (home != null) home.pause().stop().destroy();
    }

    /** A request the device sent and the server took as externalId, with its photo, route and OS. */
    private FuelEntity sent(int externalId) throws Exception {
        FuelEntity fuel = new FuelEntity(app);
        File photo = new File(app.getFilesDir(), "odometro-" + externalId + ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        fuel.setOdometerPhoto(photo.getPath());
        fuel.setFleet(512);
        fuel.setOdometer(45210);
        fuel.setDescription("Rota do dia");
        List<FuelDestinationItem> route = new ArrayList<>();
        for (String address : new String[]{"Local atual", "Rua Vergueiro, 1000"}) {
            FuelDestinationItem item = new FuelDestinationItem();
            item.setAddress(address);
            route.add(item);
        }
        fuel.setDestinationList(route);
        fuel.setOsList(new ArrayList<>(List.of("9001")));
        fuel.setId((int) TMFuel.insert(app, fuel));
        fuel.setStatus(FuelEntity.WAITING_APPROVAL);
        fuel.setExternalId(externalId);
        TMFuel.update(app, fuel);
        return fuel;
    }

    private static String info(int id, int status) {
        return "{\"ack\": true, \"info\": {\"id\": " + id + ", \"status\": " + status + ", \"status_date\": 1715100000,"
                + " \"refused_reason\": \"Odômetro ilegível\", \"approved_value\": 180.0}}";
    }

    /** The user signs in and opens the home screen's fuel list; the phone has a GPS fix. */
    private HomeActivity home() {
        FuelHost.login(app);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.FUEL_FRAGMENT_ID)).setup();
        FuelHost.fix(app, -23.55, -46.63);
        return home.get();
    }

    /** Taps the list's first request and opens the page it starts. */
    private FuelPageActivity open(HomeActivity home) {
        ListView list = home.findViewById(R.id.fuel_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent page = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FuelPageActivity.class, page).setup().get();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void openRequestLearnsItsRefusalNotifiesItAndIsEditedAndSentAgain() throws Exception {
        FuelEntity fuel = sent(77);
        TestHost.answer(INFO, info(77, FuelEntity.REFUSED));
        TestHost.answer(SENT, "{\"ack\": true, \"id\": 78}");

        HomeActivity list = home();
        open(list);
        TestHost.waitFor("the refusal", () -> TMFuel.getItem(app, fuel.getId()).getStatus() == FuelEntity.REFUSED);
        assertEquals("77", webservice.getRequests("GET", "/mobile/fuel_request_info").get(0).queryParam("id"));
        assertEquals("Odômetro ilegível", TMFuel.getItem(app, fuel.getId()).getRefusal_reason());
        Notification notification = notifications().get(0);
        assertEquals("Combustível reprovado", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(77, tapped.getIntExtra("fuel_id", 0));
        assertEquals(HomeActivity.FUEL_FRAGMENT_ID, tapped.getIntExtra(HomeActivity.FRAGMENT_ID_EXTRA, -1));

        TestHost.waitFor("the list", () -> true);
        FuelPageActivity refused = open(list);
        assertEquals("Odômetro ilegível", ((TextView) refused.findViewById(R.id.refusal_reason)).getText().toString());
        FuelHost.clickHelpButton(refused.findViewById(R.id.edit_refused));
        assertEquals(null, TMFuel.getItem(app, fuel.getId()));
        Intent again = shadowOf(refused).getNextStartedActivity();
        FuelPageActivity edition = Robolectric.buildActivity(FuelPageActivity.class, again).setup().get();
        assertEquals(View.VISIBLE, edition.findViewById(R.id.fleet_pane).getVisibility());
        assertEquals("512", ((EditText) edition.findViewById(R.id.fleet)).getText().toString());
        FuelHost.clickHelpButton(edition.findViewById(R.id.request_button));
        FuelHost.press(FuelHost.dialog(), AlertDialog.BUTTON_POSITIVE);

        int newId = edition.getFuelEntity().getId();
        TestHost.waitFor("the new answer", () -> TMFuel.getItem(app, newId).getExternalId() == 78);
        JsonObject resent = JsonParser.parseString(webservice.getRequests("POST", "/mobile/fuel_request/file")
                .get(0).form().get("fuelEntity")).getAsJsonObject();
        assertEquals(77, resent.get("editedFromId").getAsInt());
        assertEquals(2, resent.getAsJsonArray("destinationList").size());
        assertEquals(FuelEntity.WAITING_APPROVAL, TMFuel.getItem(app, newId).getStatus());
    }

    /** A push of the server, as Firebase hands it to the app's messaging service. */
    private void push(int id) {
        Bundle message = new Bundle();
        message.putString("type", "fuel_request");
        message.putString("body", "{\"id\": " + id + "}");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        TestHost.waitFor("the update of " + id, () -> TMMessageQueue.get(DBHelper.getInstance(app).getReadableDatabase()).isEmpty());
    }

    @Test
    public void pushedApprovalIsStoredAndNotifiedButAStillWaitingOrUnknownRequestIsNot() throws Exception {
        FuelEntity waiting = sent(87), approved = sent(88);
        TestHost.answer(INFO_OF + "87.json", info(87, FuelEntity.WAITING_APPROVAL));
        TestHost.answer(INFO_OF + "88.json", info(88, FuelEntity.APPROVED));
        TestHost.answer(INFO, info(99, FuelEntity.REFUSED));

        push(87);
        push(99);
        assertTrue(notifications().isEmpty());
        assertEquals(FuelEntity.WAITING_APPROVAL, TMFuel.getItem(app, waiting.getId()).getStatus());
        assertEquals(null, TMFuel.getItemExternalId(app, 99));

        push(88);
        FuelEntity stored = TMFuel.getItem(app, approved.getId());
        assertEquals(FuelEntity.APPROVED, stored.getStatus());
        assertEquals(180f, stored.getApproved_value(), 0);
        assertEquals(1715100000L, stored.getStatus_date());
        assertEquals(1, notifications().size());
        assertEquals("Combustível aprovado", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(88, shadowOf(notifications().get(0).contentIntent).getSavedIntent().getIntExtra("fuel_id", 0));
    }
}
