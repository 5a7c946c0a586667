package br.com.lordetia.esmeralda.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map picker of the fuel destinations. Its map tiles come from outside and stay blank here; the
 * phone's Geocoder (Robolectric's) finds no address, so the address comes from the webservice's
 * reverse geocode, as the app falls back to it.
 */
@RunWith(HostRunner.class)
public class MapPickerTest {
    private static final String REVERSE_GEOCODE = "GET/mobile/reverse-geocode.json";

    private Application app;
    private WebserviceStandIn webservice;

    @Before
    public void setUp() {
        TestHost.resetSingletons(RequestManager.class);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        Device.setLeasingId(app, 7);
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer(REVERSE_GEOCODE, null);
    }

    @Test
    public void chosenCentreIsReturnedWithItsAddress() throws Exception {
        TestHost.answer(REVERSE_GEOCODE, "{\"ack\": true, \"address\": \"Rua Augusta, 1500 - Consolação, São Paulo - SP\"}");
        Activity picker = open();

        picker.findViewById(R.id.select_location).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.loading).getVisibility());
        TestHost.waitFor("the address", picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        double latitude = result.getDoubleExtra(MapPicker.RETURNED_LATITUDE, 0);
        assertEquals(-23.5558, latitude, 1e-4); // the map centre, to the pixel
        assertEquals(-46.6623, result.getDoubleExtra(MapPicker.RETURNED_LONGITUDE, 0), 1e-4);
        assertEquals("Rua Augusta, 1500 - Consolação, São Paulo - SP", result.getStringExtra(MapPicker.RETURNED_ADDRESS));
        List<ReceivedRequest> asked = webservice.getRequests("GET", "/mobile/reverse-geocode");
        assertEquals(1, asked.size());
        assertEquals(latitude, Double.parseDouble(asked.get(0).queryParam("latitude")), 1e-9);
    }

    @Test
    public void failedAddressLookUpLetsTheUserTryAgain() throws Exception {
        TestHost.answer(REVERSE_GEOCODE, "{\"$status\": 500, \"message\": \"indisponível\"}");
        Activity picker = open();

        picker.findViewById(R.id.select_location).performClick();
        TestHost.waitFor("the error", () -> ShadowToast.getLatestToast() != null);

        assertEquals("Erro ao selecionar local. Verifique se você possui conexão com a Internet.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.loading).getVisibility());
        assertEquals(0, picker.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /** As the fuel destination list opens it for a destination it holds. */
    private Activity open() {
        Intent intent = new Intent(app, MapPicker.class)
                .putExtra(MapPicker.INITIAL_LATITUDE, -23.5558)
                .putExtra(MapPicker.INITIAL_LONGITUDE, -46.6623);
        return Robolectric.buildActivity(MapPicker.class, intent).setup().get();
    }
}
