package br.com.lordetia.esmeralda.start;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.UserManager;
import android.view.View;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.MainActivity;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.Start;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.alarms.LastJourney;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMBlockedAppList;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMProfileList;
import br.com.lordetia.esmeralda.gcm.MyFirebaseMessagingService;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity as the launcher opens it, Entrar and Login against the
 * stand-in, auto-login, and a phone without Play services.
 */
@RunWith(HostRunner.class)
public class LoginTest {
    private static final String AUTH = "GET/mobile/auth.json";
    private static final String DEVICE_MANAGER = "GET/mobile/device-manager.v2.json";

    private Application app;
    private WebserviceStandIn webservice;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons(RequestManager.class, LocationManager.class, UserRestrictions.class);
        app = RuntimeEnvironment.getApplication();
        Start.setUpPhone(app);
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finishBackgroundWork();
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        TestHost.finishBackgroundWork();
        TestHost.answer(AUTH, null);
        TestHost.answer(DEVICE_MANAGER, null);
    }


    /** MainActivity as the launcher starts it. */
    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        started.add(controller);
        return controller.setup();
    }

    @Test
    public void entrarLogsTheDeviceInAndOpensHome() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-7");
        TestHost.waitFor("the token to reach the server", () -> !webservice.getRequests("POST", "/mobile/reg_id").isEmpty());
        webservice = TestHost.webservice();

        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        View logo = main.findViewById(R.id.logoMain), entrar = main.findViewById(R.id.button_entrar);
        assertEquals(View.INVISIBLE, logo.getVisibility());
        assertEquals(View.INVISIBLE, entrar.getVisibility());
        controller.windowFocusChanged(true); // the logo fades in, then Entrar
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.VISIBLE, entrar.getVisibility());
        assertEquals("IMEI 3569 3803 5643 809", ((TextView) main.findViewById(R.id.device_imei)).getText().toString());

        entrar.performClick();
        assertEquals(View.INVISIBLE, entrar.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_progress_bar).getVisibility());
        TestHost.waitFor("HomeActivity", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        assertEquals("Carlos Eduardo Souza", TMCredentials.get(app).getName());
        assertEquals(7, Device.getLeasingId(app));
        assertEquals(1, TMProfileList.getProfileList(DBHelper.getInstance(app).getReadableDatabase()).size());
        assertTrue(new File(app.getDir("imageDir", Context.MODE_PRIVATE), "profile.jpg").length() > 0);
        assertTrue("the automatic-journey alarm", shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().anyMatch(a -> a.operation != null && LastJourney.class.getName()
                        .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        TestHost.waitFor("the journey profile, the token and the OS list", () ->
                !webservice.getRequests("GET", "/mobile/journey_profile.v2").isEmpty()
                        && !webservice.getRequests("POST", "/mobile/reg_id").isEmpty()
                        && !webservice.getRequests("GET", "/mobile/os_list").isEmpty());
        assertEquals("fcm-token-7", webservice.getRequests("POST", "/mobile/reg_id").get(0).form().get("regId"));
        assertEquals(1, webservice.getRequests("GET", "/mobile/auth").size());
    }

    @Test
    public void eachRefusalOfTheServerOrTheNetworkShowsItsDialogAndEntrarAgain() throws Exception {
        MainActivity main = launch().windowFocusChanged(true).get();
        String[][] cases = {
                {AUTH, "{\"error\": \"Authentication failed\"}", "Este dispositivo não está habilitado.\nPor favor, entre em contato com seu gestor."},
                {AUTH, "{\"error\": \"102\"}", "O responsável por este dispositivo já esta cadastrado no sistema usando um outro dispositivo.\nPor favor, entre em contato com seu gestor."},
                {AUTH, "{\"error\": \"103\"}", "Existe mais de um dispositivo com o mesmo número de série.\nPor favor, entre em contato com seu gestor."},
                {AUTH, "{\"$status\": 503, \"message\": \"indisponível\"}", "Não foi possível estabelecer uma conexão."},
                {DEVICE_MANAGER, "{\"ack\": false}", "Um erro inesperado aconteceu (002)"},
                {null, null, "Este dispositivo não está conectado à Internet."},
        };
        for (String[] c : cases) {
            if (c[0] != null) TestHost.answer(c[0], c[1]);
            else shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            ShadowDialog.reset();
            main.findViewById(R.id.button_entrar).performClick();
            TestHost.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && main.findViewById(R.id.button_entrar).getVisibility() == View.VISIBLE);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Erro", shadowOf(dialog).getTitle().toString());
            assertEquals(c[2], shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            if (c[0] != null) TestHost.answer(c[0], null);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(TMCredentials.isSet(app));
        assertFalse(main.isFinishing());
    }

    @Test
    public void storedCredentialsOpenHomeAtOnce() throws Exception {
        TMCredentials.save(app, new Gson().fromJson(Files.readString(Path.of("stubs/webservice-data", AUTH)),
                AuthEntity.class), true);

        MainActivity main = launch().get();

        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(webservice.getRequests("GET", "/mobile/auth").isEmpty());
    }

    @Test
    public void withoutPlayServicesTheInstallRestrictionsAreLiftedAndTheStoreOpens() {
        // A company phone without Play services: the app is its device owner and keeps installs and
        // accounts locked.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        shadowOf(app.getPackageManager()).deletePackage("com.android.vending");
        ComponentName admin = new ComponentName(app, DeviceAdmin.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS);
        dpm.addUserRestriction(admin, UserManager.DISALLOW_MODIFY_ACCOUNTS);
        TMBlockedAppList.insert(app, "com.google.android.gms");
        TMBlockedAppList.insert(app, "com.android.vending");

        MainActivity main = launch().get();

        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS));
        assertFalse(TMBlockedAppList.hasPackage(app, "com.google.android.gms"));
        assertFalse(TMBlockedAppList.hasPackage(app, "com.android.vending"));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.google.android.gms", store.getDataString());
        assertNotNull("Play services' own dialog", ShadowDialog.getLatestDialog());
        assertEquals("É necessário instalar a última versão do Google Play Services.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signedInWithoutPlayServicesHomeWaitsAndTheAppsAreLockedAgainOnceInstalled() throws Exception {
        TMCredentials.save(app, new Gson().fromJson(Files.readString(Path.of("stubs/webservice-data", AUTH)),
                AuthEntity.class), true);
        TMBlockedAppList.insert(app, "com.google.android.gms");
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");

        MainActivity main = launch().get();
        assertEquals("market://details?id=com.google.android.gms", shadowOf(main).getNextStartedActivity().getDataString());
        assertNull("home", shadowOf(main).getNextStartedActivity());
        assertFalse(TMBlockedAppList.hasPackage(app, "com.google.android.gms"));

        Start.setUpPhone(app); // installed from the store
        main = launch().get();
        assertTrue(TMBlockedAppList.hasPackage(app, "com.google.android.gms"));
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
