package br.com.lordetia.esmeralda.manager;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.events.NewPositionAcquired;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class LocationManagerTest {
    /** 2030-01-01T00:00:00Z, the server's clock in seconds. */
    private static final long SERVER_NOW = 1893456000L;

    private Application app;
    private ShadowLocationManager gps;
    private final List<Location> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = ManagerHost.phone();
        gps = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        MyApplication.bus.register(this);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer("PUT/mobile/keep_alive.json", null);
        ManagerHost.settle();
    }

    @Subscribe
    public void onNewPosition(NewPositionAcquired event) {
        posted.add(event.getLocation());
    }

    /** A fix the GPS gives 6 s after the last one (the app asks for one every 5 s at most). */
    private Location fix(double latitude, float accuracy, long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-46.63);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void confirmedFixIsPostedAndReportedByTheKeepAliveWhoseAnswerSyncsTheClock() throws Exception {
        TestHost.answer("PUT/mobile/keep_alive.json", "{\"ack\": true, \"now\": " + SERVER_NOW + "}");
        WebserviceStandIn webservice = TestHost.webservice();
        ServiceController<NavigationService> service = ManagerHost.startedNavigationService(app);

        gps.simulateLocation(fix(-23.55, 8, System.currentTimeMillis()));
        TestHost.waitFor("the fix", () -> !posted.isEmpty());
        assertEquals(-23.55, LocationManager.getLastConfirmedLocation(app).getLatitude(), 0);
        assertSame(LocationManager.getLastConfirmedLocation(app), posted.get(0));

        // The next report, KEEP_ALIVE_INTERVAL after the one sent at the start, carries the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        TestHost.waitFor("two keep-alives", () -> webservice.getRequests("PUT", "/mobile/keep_alive").size() == 2);
        ReceivedRequest report = webservice.getRequests("PUT", "/mobile/keep_alive").get(1);
        assertEquals("-23.55", report.form().get("latitude"));
        assertEquals("gps", report.form().get("provider"));
        assertEquals("false", report.form().get("history"));
        long now = DateTimeUtils.now(app);
        assertTrue("clock synced to the server: " + now, now >= SERVER_NOW * 1000 && now <= SERVER_NOW * 1000 + 300000);
        service.destroy();
    }

    @Test
    public void mockImpreciseAndOutdatedFixesAreRefusedWithTheReasonShown() {
        List<String> refusals = new ArrayList<>();
        LocationManager manager = LocationManager.getInstance(app);
        manager.addLocationListener(new LocationManager.AppLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onLocationRefused(Location location, String message) {
                refusals.add(message);
            }
        }, app);
        long now = System.currentTimeMillis();
        gps.simulateLocation(fix(-23.55, 20, now));
        TestHost.waitFor("the fix", () -> !posted.isEmpty());

        Location mock = fix(-23.60, 5, now + 1000);
        mock.setMock(true);
        gps.simulateLocation(mock);
        gps.simulateLocation(fix(-23.61, 350, now + 2000));
        gps.simulateLocation(fix(-23.62, 5, now - 60000));
        TestHost.waitFor("three refusals", () -> refusals.size() == 3);

        assertEquals(List.of("Localização falsa detectada!", "Localização imprecisa (350 m).",
                "Localização desatualizada."), refusals);
        assertEquals(-23.55, LocationManager.getLastConfirmedLocation(app).getLatitude(), 0);
        assertEquals(1, posted.size());
    }
}
