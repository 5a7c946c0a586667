package br.com.lordetia.esmeralda.fuel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.data.TMFuelDestination;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelDestinationItem;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelOdometerCameraActivity;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelPageActivity;
import br.com.lordetia.esmeralda.widgets.MapPicker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(shadows = FuelHost.FileImageDecoder.class)
public class FuelRequestPageTest {
    private static final String AUTO_FILL = "GET/mobile/fuel-request-auto-fill-data.json";
    private static final String SENT = "POST/mobile/fuel_request.json";
    private static final String GEOCODE = "GET/mobile/reverse-geocode.json";
    /** The team's one fleet vehicle and the given route events. */
    private static final String ONE_VEHICLE = "{\"allowManual\": false, \"vehicles\": [{\"veicodigo\": 512,"
            + " \"veiproprio\": 1}], \"routeEvents\": [%s]}";

    private Application app;
    private WebserviceStandIn webservice;
    private ActivityController<HomeActivity> home;
    private ActivityController<FuelPageActivity> page;

    @Before
    public void setUp() throws Exception {
        app = FuelHost.phone();
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer(AUTO_FILL, null);
        TestHost.answer(SENT, null);
        TestHost.answer(GEOCODE, null);
        if (home != null) home.pause().stop().destroy();
    }

    /** Taps "new request" on the home screen's fuel list, the stand-in answering the auto-fill. */
    private FuelPageActivity newRequest(String autoFill) throws Exception {
        TestHost.answer(AUTO_FILL, autoFill);
        FuelHost.login(app);
        home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.FUEL_FRAGMENT_ID)).setup();
        FuelHost.fix(app, -23.55, -46.63);
        FuelHost.clickViewOf(home.get(), R.id.fuel_request);
        page = Robolectric.buildActivity(FuelPageActivity.class,
                shadowOf(home.get()).getNextStartedActivityForResult().intent).setup();
        TestHost.waitFor("the auto-fill", () -> page.get().getAutoFillData() != null);
        return page.get();
    }

    /** Takes the odometer photo: the camera screen hands back a JPEG file's Uri. */
    private void photograph(FuelPageActivity activity) throws Exception {
        File jpeg = new File(app.getCacheDir(), "odometro.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        activity.findViewById(R.id.photoLayout).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FuelOdometerCameraActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        TestHost.waitFor("the photo", () -> !activity.getFuelEntity().getOdometerPhoto().isEmpty());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the page's "request" button; returns the toast or the dialog it answers with. */
    private static String request(FuelPageActivity activity) {
        ShadowToast.reset();
        ShadowDialog.reset();
        FuelHost.clickHelpButton(activity.findViewById(R.id.request_button));
        return FuelHost.dialog() != null ? shadowOf((AlertDialog) FuelHost.dialog()).getMessage().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    private static List<String> addresses(List<FuelDestinationItem> route) {
        return route.stream().map(FuelDestinationItem::getAddress).toList();
    }

    @Test
    public void newRequestIsAutoFilledPhotographedAndSentAsATimedUploadWithItsPhoto() throws Exception {
        FuelPageActivity activity = newRequest(String.format(ONE_VEHICLE, "{\"typeId\": 24, \"osId\": 9001,"
                + " \"latitude\": -23.56, \"longitude\": -46.64}, {\"typeId\": 2, \"osId\": 9001}"));
        TestHost.answer(SENT, "{\"ack\": true, \"id\": 555}");
        FuelEntity fuel = activity.getFuelEntity();
        TestHost.waitFor("the route", () -> fuel.getDestinationList().size() == 3 && fuel.getOsList().size() == 1);
        assertEquals("Frota 512", ((Spinner) activity.findViewById(R.id.vehicle_select)).getSelectedItem());
        assertEquals(List.of("Início do deslocamento - OS 9001", "Check-in - OS 9001", "Local atual"),
                addresses(fuel.getDestinationList()));

        type(activity, R.id.odometer, "45210");
        type(activity, R.id.description, "Rota do dia");
        photograph(activity);
        FuelHost.clickHelpButton(activity.findViewById(R.id.request_button));
        FuelHost.press(FuelHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        TestHost.waitFor("the answer", () -> TMFuel.getItem(app, fuel.getId()).getExternalId() == 555);

        FuelEntity stored = TMFuel.getItem(app, fuel.getId());
        assertEquals(FuelEntity.WAITING_APPROVAL, stored.getStatus());
        assertEquals(45210, stored.getOdometer());
        JsonObject sent = JsonParser.parseString(webservice.getRequests("POST", "/mobile/fuel_request/file").get(0)
                .form().get("fuelEntity")).getAsJsonObject();
        assertEquals(512, sent.get("fleet").getAsInt());
        assertEquals("Rota do dia", sent.get("description").getAsString());
        assertEquals(3, sent.getAsJsonArray("destinationList").size());
        assertEquals("9001", sent.getAsJsonArray("osList").get(0).getAsString());
        long id = Long.parseLong(webservice.getRequests().stream().map(ReceivedRequest::path)
                .filter(p -> p.matches("/mobile/fuel_request/file/\\d+")).findFirst().get().replaceAll(".*/", ""));
        assertArrayEquals(Files.readAllBytes(new File(stored.getOdometerPhoto()).toPath()),
                Files.readAllBytes(webservice.getUploadedFile(id).toPath()));
    }

    @Test
    public void requestIsRefusedWithoutItsFieldsWithFewerThanTwoDestinationsOrWithoutOS() throws Exception {
        FuelPageActivity activity = newRequest(String.format(ONE_VEHICLE, ""));
        FuelEntity fuel = activity.getFuelEntity();
        assertEquals("Verifique todos os campos.", request(activity));
        assertEquals("Por gentileza tirar a foto do odômetro", ((TextView) activity.findViewById(R.id.header)).getError());
        assertEquals("Por gentileza informe o odômetro.", ((EditText) activity.findViewById(R.id.odometer)).getError());

        type(activity, R.id.odometer, "45210");
        type(activity, R.id.description, "Rota do dia");
        photograph(activity);
        assertEquals(List.of("Local atual"), addresses(fuel.getDestinationList()));
        assertEquals("Adicione pelo menos um destino na Rota.", request(activity));

        FuelHost.clickHelpButton(activity.getDestinationFragment().getView().findViewById(R.id.add));
        shadowOf((AlertDialog) FuelHost.dialog()).clickOnItem(1);
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra("ADDRESS", "Rua Vergueiro, 1000").putExtra("LATITUDE", -23.57).putExtra("LONGITUDE", -46.64));
        assertEquals(2, fuel.getDestinationList().size());
        assertEquals("Adicione pelo menos uma ordem de serviço.", request(activity));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        FuelHost.clickHelpButton(activity.getOsFragment().getView().findViewById(R.id.add));
        AlertDialog os = (AlertDialog) FuelHost.dialog();
        ((EditText) os.findViewById(R.id.ticket)).setText("9001");
        FuelHost.press(os, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("9001"), fuel.getOsList());
        assertEquals("Deseja realizar a solicitação?", request(activity));
        FuelHost.press(FuelHost.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(webservice.getRequests("POST", "/mobile/fuel_request/file").isEmpty());
    }

    @Test
    public void manualPlateIsMaskedAndAnUnfinishedOneIsRefused() throws Exception {
        FuelPageActivity activity = newRequest("{\"allowManual\": true, \"vehicles\": [], \"routeEvents\": []}");
        assertEquals("Nenhum veículo foi encontrado para nenhum dos membros da equipe.",
                shadowOf((AlertDialog) FuelHost.dialog()).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fleet_pane).getVisibility());
        activity.findViewById(R.id.fleet_type).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plate_pane).getVisibility());
        EditText plate = activity.findViewById(R.id.plate);

        plate.setText("abc12");
        assertEquals("Verifique todos os campos.", request(activity));
        assertEquals("Por gentileza informe a placa.", plate.getError());
        plate.setText("abc1234");
        assertEquals("ABC-1234", plate.getText().toString());
        request(activity);
        assertEquals(null, plate.getError());
        plate.setText("abc1d23");
        assertEquals("ABC1D23", plate.getText().toString());

        page.pause();
        FuelEntity stored = TMFuel.getItem(app, activity.getFuelEntity().getId());
        assertEquals(1, stored.getVehicle_type());
        assertEquals("ABC1D23", stored.getPlate());
        assertEquals(0, stored.getFleet());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void routeTakesTheCurrentPlaceAndAMapPickAndIsReorderedByDragAndTrimmedInDeleteMode() throws Exception {
        TestHost.answer(GEOCODE, "{\"ack\": true, \"address\": \"Rua Vergueiro, 1000\"}");
        FuelPageActivity activity = newRequest(String.format(ONE_VEHICLE, ""));
        View destinations = activity.getDestinationFragment().getView();
        List<FuelDestinationItem> route = activity.getDestinationList();

        FuelHost.clickHelpButton(destinations.findViewById(R.id.add));
        shadowOf((AlertDialog) FuelHost.dialog()).clickOnItem(2);
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MapPicker.class.getName(), map.getComponent().getClassName());
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("RETURNED_ADDRESS",
                "Rua Augusta, 1500").putExtra("RETURNED_LATITUDE", -23.5558).putExtra("RETURNED_LONGITUDE", -46.6623));
        FuelHost.clickHelpButton(destinations.findViewById(R.id.add));
        shadowOf((AlertDialog) FuelHost.dialog()).clickOnItem(0);
        TestHost.waitFor("the current place", () -> route.size() == 3);
        assertEquals("-23.55", webservice.getRequests("GET", "/mobile/reverse-geocode").get(0).queryParam("latitude"));

        RecyclerView list = destinations.findViewById(R.id.destination_list);
        FuelHost.settle("the rows", () -> list.getChildCount() == 3 && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        View last = list.getChildAt(2), handle = last.findViewById(R.id.trash);
        float x = handle.getLeft() + handle.getWidth() / 2f, y = last.getTop() + handle.getTop() + handle.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 6; step++) touch(list, MotionEvent.ACTION_MOVE, x, y - step * last.getHeight() / 4f);
        touch(list, MotionEvent.ACTION_UP, x, y - 1.5f * last.getHeight());
        assertEquals(List.of("Local atual", "Rua Vergueiro, 1000", "Rua Augusta, 1500"), addresses(route));

        destinations.findViewById(R.id.tooltip).performClick();
        FuelHost.settle("the delete mode", () -> list.getChildAt(2).findViewById(R.id.trash).hasOnClickListeners());
        list.getChildAt(2).findViewById(R.id.trash).performClick();
        FuelHost.press(FuelHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Local atual", "Rua Vergueiro, 1000"),
                addresses(TMFuelDestination.getFuelDestinationList(app, activity.getFuelEntity().getId())));
    }
}
