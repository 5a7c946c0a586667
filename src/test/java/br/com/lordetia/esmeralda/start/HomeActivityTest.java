package br.com.lordetia.esmeralda.start;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.Start;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.alarms.LastJourney;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMInstallApp;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.rest.models.InstallAppInfo;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.slidingmenu.NavDrawerItem;
import br.com.lordetia.esmeralda.temp_rory.FuelFragment;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.temp_rory.JourneyFragment;
import br.com.lordetia.esmeralda.temp_rory.MaterialTransferFragment;
import br.com.lordetia.esmeralda.temp_rory.MessageBroadcastFragment;
import br.com.lordetia.esmeralda.temp_rory.OSListFragment;
import br.com.lordetia.esmeralda.temp_rory.RequestFragment;
import br.com.lordetia.esmeralda.temp_rory.ScoreFragment;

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
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * HomeActivity, its drawer and what it shows on opening, for the user of the
 * stand-in's auth.json, logged in.
 */
@RunWith(HostRunner.class)
public class HomeActivityTest {
    private static final String RELEASE = "GET/mobile/production_release.json";

    private Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons(RequestManager.class, LocationManager.class, UserRestrictions.class);
        app = RuntimeEnvironment.getApplication();
        Start.setUpPhone(app);
        Device.setLeasingId(app, 7);
        TMCredentials.save(app, new Gson().fromJson(Files.readString(Path.of("stubs/webservice-data/GET/mobile/auth.json")),
                AuthEntity.class), true);
        TestHost.webservice();
        ShadowDialog.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.finishBackgroundWork();
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        TestHost.finishBackgroundWork();
        TestHost.answer(RELEASE, null);
    }


    private ActivityController<HomeActivity> open(Intent intent) {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent);
        started.add(controller);
        return controller.setup();
    }

    private static Fragment shown(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void theDrawerShowsTheUserAndEachEntryOpensItsScreenAndThePortalAsksForTheBrowser() {
        HomeActivity home = open(new Intent()).get();
        ListView drawer = home.findViewById(R.id.drawer_list_view);
        Toolbar toolbar = home.findViewById(R.id.toolbar);

        assertEquals("Carlos", ((TextView) home.findViewById(R.id.profile_name)).getText().toString());
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.profile_pic)).getDrawable());
        assertTrue(shown(home) instanceof JourneyFragment);
        List<Class<?>> screens = List.of(JourneyFragment.class, OSListFragment.class, MessageBroadcastFragment.class,
                FuelFragment.class, MaterialTransferFragment.class, RequestFragment.class, HomeActivity.class,
                ScoreFragment.class);
        String[] titles = {"Jornada", "Ordens de Serviço", "Mensagens", "Combustível", "Transferência de Material",
                "Requisições", "Portal do Colaborador", "Pontuação"};
        assertEquals(titles.length, drawer.getCount());
        for (int position = 0; position < titles.length; position++) {
            assertEquals(titles[position], ((NavDrawerItem) drawer.getItemAtPosition(position)).getTitle());
            if (position == HomeActivity.EMPLOYEE_PORTAL_ID) continue;
            drawer.performItemClick(null, position, position);
            assertEquals(titles[position], screens.get(position), shown(home).getClass());
            assertEquals(titles[position], toolbar.getTitle().toString());
            assertEquals(position, drawer.getCheckedItemPosition());
        }

        drawer.performItemClick(null, HomeActivity.EMPLOYEE_PORTAL_ID, HomeActivity.EMPLOYEE_PORTAL_ID);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acessar Portal do Colaborador", shadowOf(ask).getTitle().toString());
        assertTrue("the last screen stays", shown(home) instanceof ScoreFragment);
        assertEquals(HomeActivity.SCORE_FRAGMENT_ID, drawer.getCheckedItemPosition());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://employee-portal.example/portal_colaborador/", browser.getDataString());
    }

    @Test
    public void theFragmentIdExtraOpensItsEntryOnStartAndOnANewIntent() {
        ActivityController<HomeActivity> controller = open(new Intent().putExtra(HomeActivity.FRAGMENT_ID_EXTRA,
                HomeActivity.OS_FRAGMENT_ID));
        assertTrue(shown(controller.get()) instanceof OSListFragment);

        controller.newIntent(new Intent(app, HomeActivity.class).putExtra(HomeActivity.FRAGMENT_ID_EXTRA,
                HomeActivity.MESSAGE_BROADCAST_FRAGMENT_ID));
        assertTrue(shown(controller.get()) instanceof MessageBroadcastFragment);
        assertEquals("Mensagens", ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void aLastJourneyNotificationOpensHomeWithTheJourneyErrorDialog() {
        TeamMembersEntity member = TMCredentials.getAsMember(app);
        LastJourney.addNotification(app, member, new Gson().fromJson(
                "{\"voice\": false, \"message\": \"Jornada de 06/05 não registrada\"}", TeamMembersEntity.NotificationData.class));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);

        open(shadowOf(notification.contentIntent).getSavedIntent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Carlos Eduardo Souza", shadowOf(dialog).getTitle().toString());
        assertEquals("\tForam detectados problemas de jornada. \n\tJornada de 06/05 não registrada",
                shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aDownloadedNewVersionIsOfferedForInstallOnReturn() throws Exception {
        TestHost.answer(RELEASE, "{\"url\": \"{{url}}/apk/esmeralda-1.103.0.apk\", \"appVersionName\": \"1.103.0\","
                + " \"appVersionCode\": 243, \"timeToExpireOlderVersions\": 86400}");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<HomeActivity> controller = open(new Intent());
        TestHost.waitFor("the download of the new version", () -> TMInstallApp.hasPackage(app, app.getPackageName()));
        // The phone's download manager fetches the file.
        InstallAppInfo info = TMInstallApp.getAppInfoByPackageName(app, app.getPackageName());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(info.getDownloadId());
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

        controller.pause().resume();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nova versão disponível!", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("A versão atual do seu app ficará incompatível em"));
        assertEquals("Instalar agora", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Mais tarde", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
