package br.com.lordetia.esmeralda.widgets;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The address search of the fuel destinations: typed text goes to the webservice's geocode (the
 * stand-in answers with its sample GET/mobile/geocode.json) and the chosen address comes back.
 */
@RunWith(HostRunner.class)
public class SearchAddressTest {
    private static final String GEOCODE = "GET/mobile/geocode.json";
    private static final String IMEI = "356938035643809";

    private Application app;
    private WebserviceStandIn webservice;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons(LocationManager.class);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(IMEI);
        Device.setLeasingId(app, 7);
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer(GEOCODE, null);
    }

    @Test
    public void typedTextIsSearchedNearTheDeviceAndTheChosenAddressReturned() {
        gpsFix();
        Activity screen = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
        AutoCompleteTextView search = screen.findViewById(R.id.search_address);

        search.setText("rua augusta");
        ListAdapter addresses = search.getAdapter();
        TestHost.waitFor("the addresses", () -> addresses.getCount() == 3);
        ListView shown = new ListView(screen); // the drop-down list, whose second address is tapped
        shown.setAdapter(addresses);
        search.getOnItemClickListener().onItemClick(shown, null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("Avenida Paulista, 1000", result.getStringExtra(SearchAddressActivity.ADDRESS));
        assertEquals("Bela Vista, São Paulo - SP", result.getStringExtra(SearchAddressActivity.ADDITIONAL_INFO));
        assertEquals(-23.5646, result.getDoubleExtra(SearchAddressActivity.LATITUDE, 0), 1e-6);
        assertEquals(-46.6527, result.getDoubleExtra(SearchAddressActivity.LONGITUDE, 0), 1e-6);
        List<ReceivedRequest> sent = webservice.getRequests("GET", "/mobile/geocode");
        assertEquals(1, sent.size());
        assertEquals("rua augusta", sent.get(0).queryParam("q"));
        assertEquals("-23.55", sent.get(0).queryParam("lat"));
        assertEquals("-46.63", sent.get(0).queryParam("lng"));
        assertNotNull(sent.get(0).header("imei"));
    }

    @Test
    public void emptyAnswerAndUnreachableServiceAreToldApart() throws Exception {
        Activity screen = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
        AutoCompleteTextView search = screen.findViewById(R.id.search_address);
        TextView status = screen.findViewById(R.id.status_label);

        TestHost.answer(GEOCODE, "[]");
        search.setText("xyz");
        TestHost.waitFor("no address", () -> status.getText().toString().equals("Por favor, seja mais específico"));

        TestHost.answer(GEOCODE, "{\"$status\": 404}");
        search.setText("rua xyz");
        TestHost.waitFor("the failure", () -> status.getText().toString().equals("Conexão intermitente. Tente mais tarde"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loading).getVisibility());
    }

    /** The phone's GPS: the app's location service listens and a fix comes in. */
    private void gpsFix() {
        LocationManager.getInstance(app).requestLocationUpdates(app);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.55);
        fix.setLongitude(-46.63);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager system =
                (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(system).simulateLocation(fix);
        TestHost.waitFor("the fix", () -> LocationManager.getLastConfirmedLocation(app) != null);
    }
}
