package br.com.lordetia.esmeralda.manager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.alarms.CheckAppUpdateAlarm;
import br.com.lordetia.esmeralda.data.TMInstallApp;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.widgets.SignatureActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class AppUpdateTest {
    private static final String APK = "stubs/webservice-data/files/apk/esmeralda-1.104.0.apk";

    private Application app;
    private WebserviceStandIn webservice;

    @Before
    public void setUp() throws Exception {
        app = ManagerHost.phone();
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer("GET/mobile/production_release.json", null);
        ManagerHost.settle();
    }

    private static void serveRelease(long timeToExpire) throws Exception {
        TestHost.answer("GET/mobile/production_release.json", "{\"url\": \"{{url}}/apk/esmeralda-1.104.0.apk\","
                + " \"appVersionName\": \"1.104.0\", \"appVersionCode\": 244, \"timeToExpireOlderVersions\": " + timeToExpire + "}");
    }

    /** The screen the app opened last (its class), after a screen of the app comes to the front. */
    private String opensOnResume() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what was opened before
        }
        ActivityController<SignatureActivity> screen = Robolectric.buildActivity(SignatureActivity.class).setup();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Android's DownloadManager fetches the file from the server and reports it complete. */
    private void download(long id) throws Exception {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        Path destination = Path.of(shadowRequest.getDestination().getPath());
        Files.createDirectories(destination.getParent());
        try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
        }
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void newReleaseIsDownloadedInstalledAndExpiresTheOldVersionWhenItsTimeComes() throws Exception {
        ManagerHost.deviceOwner(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        serveRelease(3600);

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .fireAlarm(ManagerHost.alarm(app, CheckAppUpdateAlarm.class));
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        TestHost.waitFor("the download", () -> TMInstallApp.getAppInfoByPackageName(app, app.getPackageName()) != null);
        long id = TMInstallApp.getAppInfoByPackageName(app, app.getPackageName()).getDownloadId();
        assertEquals(webservice.getUrl() + "/apk/esmeralda-1.104.0.apk",
                shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

        download(id);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        TestHost.waitFor("the installation", () -> !installer.getMySessions().isEmpty());
        PackageInstaller.SessionInfo session = installer.getMySessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        assertArrayEquals(Files.readAllBytes(Path.of(APK)), Files.readAllBytes(Path.of(
                shadowOf(shadowOf(downloads).getRequest(id)).getDestination().getPath())));

        // Android installs it and tells the app; the old version is still in its grace hour.
        shadowOf(installer).setSessionSucceeds(session.getSessionId());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        TestHost.waitFor("the update log", () -> webservice.getRequests("POST", "/mobile/log").stream()
                .anyMatch(r -> "[1.104.0] Instalação concluída!".equals(r.form().get("log"))));
        assertNull(opensOnResume());

        // An hour later by the server's clock (which a keep-alive answer sets).
        NavigationService.syncTime = System.currentTimeMillis() + 3601 * 1000L;
        NavigationService.syncElapsed = SystemClock.elapsedRealtime() - 1;
        assertEquals(VersionExpired.class.getName(), opensOnResume());
    }

    @Test
    public void missingPermissionsOpenAskForPermissionsWhichListsThemAndClosesOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_SMS);
        assertEquals(AskForPermissions.class.getName(), opensOnResume());

        ActivityController<AskForPermissions> ask = Robolectric.buildActivity(AskForPermissions.class).setup();
        assertEquals("- Câmera\n- SMS",
                ((TextView) ask.get().findViewById(R.id.permissions_missing)).getText().toString());
        ask.get().findViewById(R.id.button).performClick();
        assertTrue(shadowOf(ask.get()).getLastRequestedPermission().requestedPermissions.length == 2);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_SMS);
        ask.pause().resume();
        assertTrue(ask.get().isFinishing());
        assertNull(opensOnResume());
    }
}
