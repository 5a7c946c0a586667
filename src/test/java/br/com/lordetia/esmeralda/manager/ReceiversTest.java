package br.com.lordetia.esmeralda.manager;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.MainActivity;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class ReceiversTest {
    private Application app;
    private WebserviceStandIn webservice;
    private ServiceController<NavigationService> navigation;

    @Before
    public void setUp() throws Exception {
        app = ManagerHost.phone();
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        if (navigation != null) {
            navigation.destroy();
        }
        TestHost.answer("GET/mobile/device-manager.v2.json", null);
        ManagerHost.settle();
    }

    private List<String> logs() {
        return webservice.getRequests("POST", "/mobile/log").stream().map(r -> r.form().get("log"))
                .collect(Collectors.toList());
    }

    private void broadcast(String action, String log) {
        app.sendBroadcast(new Intent(action));
        TestHost.waitFor(log, () -> logs().stream().anyMatch(l -> l.startsWith(log)));
    }

    private String nextScreen() {
        TestHost.waitFor("the broadcasts", () -> true);
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getAction() != null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void systemBroadcastsReachTheAppsReceivers() throws Exception {
        ManagerHost.serveProfiles(ManagerHost.profile(1, 0, 0, 0, "", "{\"restriction\": \"no_factory_reset\", \"restricted\": true}", ""));
        ManagerHost.signIn(app);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber("8955010012345678901");

        broadcast(Intent.ACTION_BOOT_COMPLETED, "Usuário inicializou celular.");
        navigation = ManagerHost.startedNavigationService(app);
        broadcast(Intent.ACTION_POWER_CONNECTED, "O dispositivo começou a carregar.");
        broadcast(Intent.ACTION_POWER_DISCONNECTED, "O dispositivo parou de carregar após");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        broadcast("android.intent.action.SIM_STATE_CHANGED", "Cartão SIM removido.");
        broadcast(Intent.ACTION_SHUTDOWN, "Usuário desligou celular.");

        ManagerHost.deviceOwner(app);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setComponent(new ComponentName(app, DeviceAdmin.class)));
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertEquals("Modo dono do dispositivo ativado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue("the active profile is applied once the app is device owner",
                ((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(MainActivity.class.getName(), nextScreen());
        assertEquals(242, MainActivity.getUpdatePreferences(app).getInt("appVersion", -1));
    }

    @Test
    public void settingReceiversAskForOneSettingAtATimeUntilEachIsBackInPlace() throws Exception {
        String restricted = "{\"restriction\": %d, \"restricted\": true}";
        ManagerHost.serveProfiles(ManagerHost.profile(1, 0, 0, 0, "", "", String.join(",",
                String.format(restricted, 101), String.format(restricted, 102), String.format(restricted, 100),
                String.format(restricted, 108))));
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        ManagerHost.signIn(app);
        ServiceController<ManagerAccessibilityService> accessibility =
                Robolectric.buildService(ManagerAccessibilityService.class).create();
        ReflectionHelpers.callInstanceMethod(accessibility.get(), "onServiceConnected");
        assertEquals("the accessibility service was off at sign-in", Settings.ACTION_ACCESSIBILITY_SETTINGS, nextScreen());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextScreen());
        assertNull("airplane mode waits for the location", nextScreen());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextScreen());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, nextScreen());

        accessibility.destroy();
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextScreen());
    }
}
