package br.com.lordetia.esmeralda.manager;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMMessageBroadcast;
import br.com.lordetia.esmeralda.gcm.MyFirebaseMessagingService;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class RemoteWipeTest {
    private Application app;
    private ServiceController<NavigationService> navigation;
    private SQLiteDatabase db;
    private File osFile;

    @Before
    public void setUp() throws Exception {
        app = ManagerHost.phone();
        ManagerHost.signIn(app);
        navigation = ManagerHost.startedNavigationService(app);
        db = DBHelper.getInstance(app).getWritableDatabase();
        TMMessageBroadcast.insert(app, "2030-01-01 08:00:00", "Bom dia", "Gestor", 1, "2030-01-01 07:00:00");
        osFile = new File(OSData.getDir(app), "9001/foto.jpg");
        osFile.getParentFile().mkdirs();
        Files.write(osFile.toPath(), new byte[]{1, 2, 3});
    }

    @After
    public void tearDown() throws Exception {
        navigation.destroy();
        TestHost.answer("PUT/mobile/keep_alive.json", null);
        ManagerHost.settle();
    }

    private void assertWiped() {
        TestHost.waitFor("the wipe", () -> !TMCredentials.isSet(app));
        assertEquals(-1, Device.getLeasingId(app));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "broadcast_message"));
        assertFalse(osFile.exists());
        assertEquals("the device-management tables stay", 1, DatabaseUtils.queryNumEntries(db, "profile_list"));
    }

    @Test
    public void wipePushClearsTheUserDataAndKeepsTheProfiles() {
        MyFirebaseMessagingService.handle(app, Map.of("type", "clear_data", "messageId", "31"));

        assertWiped();
        assertEquals("the default settings replace the profile", -1, ManagerUtils.getActiveProfile(app));
    }

    @Test
    public void authenticationFailedAnswerWipesTheSignedInDevice() throws Exception {
        TestHost.answer("PUT/mobile/keep_alive.json", "{\"ack\": false, \"error\": \"Authentication failed\"}");
        // The next keep-alive, five minutes after the one sent when the service started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        assertWiped();
    }
}
