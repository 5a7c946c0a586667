package br.com.lordetia.esmeralda.manager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.alarms.ProfileChanger;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class DeviceManagerProfilesTest {
    private static final String GAME = "com.example.jogo";
    private static final int WEDNESDAY = 1 << (Calendar.WEDNESDAY - 1);
    private static final int SUNDAY = 1 << (Calendar.SUNDAY - 1);

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = ManagerHost.phone();
        ManagerHost.deviceOwner(app);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, DeviceAdmin.class);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(game);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer("GET/mobile/device-manager.v2.json", null);
        ManagerHost.settle();
    }

    /** The app's clock set from the server's, as a keep-alive answer sets it, to that local time. */
    private static void serverClock(int dayOfWeek, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(2030, Calendar.JANUARY, 6, hour, minute, 0); // a Sunday
        cal.add(Calendar.DATE, dayOfWeek - Calendar.SUNDAY);
        // Answered a millisecond ago: the app takes the synced clock only once time has passed.
        NavigationService.syncTime = cal.getTimeInMillis() - 1;
        NavigationService.syncElapsed = SystemClock.elapsedRealtime() - 1;
    }

    private long secondsToProfileChange() {
        return (ManagerHost.alarm(app, ProfileChanger.class).getTriggerAtMs() - SystemClock.elapsedRealtime()) / 1000;
    }

    private boolean restricted(String restriction) {
        return ((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(restriction);
    }

    private Intent nextScreen() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void profilesAreFetchedStoredAppliedAndChangedAtTheirBoundary() throws Exception {
        serverClock(Calendar.WEDNESDAY, 11, 0);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ManagerHost.serveProfiles(ManagerHost.profile(1, WEDNESDAY, 10 * 3600, 12 * 3600,
                        "{\"package_name\": \"" + GAME + "\", \"blocked\": true}",
                        "{\"restriction\": \"no_sms\", \"restricted\": true}",
                        "{\"restriction\": 102, \"restricted\": true}"),
                ManagerHost.profile(2, 0, 0, 0, "", "{\"restriction\": \"no_config_wifi\", \"restricted\": true}", ""));

        ManagerHost.signIn(app);

        SQLiteDatabase db = DBHelper.getInstance(app).getReadableDatabase();
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "profile_list"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "blocked_packages", "profile_id = 1 AND package = ?", new String[]{GAME}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "user_restrictions", "profile_id = 1 AND restriction = 'no_sms'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "custom_restrictions", "profile_id = 1 AND restriction = 102"));
        assertEquals(1, ManagerUtils.getActiveProfile(app));
        assertTrue(restricted(UserManager.DISALLOW_SMS));
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertTrue(dpm.isApplicationHidden(admin, GAME));
        TestHost.waitFor("the airplane mode check", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextScreen().getAction());
        assertEquals(3600, secondsToProfileChange());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3601));
        alarms.fireAlarm(ManagerHost.alarm(app, ProfileChanger.class));
        TestHost.waitFor("the profile change", () -> ManagerUtils.getActiveProfile(app) == 2);

        assertFalse(restricted(UserManager.DISALLOW_SMS));
        assertTrue(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(dpm.isApplicationHidden(admin, GAME));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "blocked_app"));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        TestHost.waitFor("the broadcast", () -> true);
        assertNull("airplane mode is no longer watched", nextScreen());
        // The fallback profile lasts until profile 1 starts again, next Wednesday at 10:00.
        assertEquals(7 * 86400 - 2 * 3600 - 1, secondsToProfileChange());
    }

    @Test
    public void outsideItsDaysAndHoursAProfileGivesWayToTheDefaultsUntilItsNextStart() throws Exception {
        ManagerHost.serveProfiles(ManagerHost.profile(1, SUNDAY, 8 * 3600, 18 * 3600, "",
                "{\"restriction\": \"no_config_wifi\", \"restricted\": true}", ""));
        serverClock(Calendar.SATURDAY, 20, 0);
        ManagerHost.signIn(app);
        assertEquals(-1, ManagerUtils.getActiveProfile(app));
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertTrue(restricted(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(12 * 3600, secondsToProfileChange());

        serverClock(Calendar.SUNDAY, 17, 59);
        alarms.fireAlarm(ManagerHost.alarm(app, ProfileChanger.class));
        TestHost.waitFor("the profile change", () -> ManagerUtils.getActiveProfile(app) == 1);
        assertTrue(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(restricted(UserManager.DISALLOW_FACTORY_RESET));
        assertEquals(60, secondsToProfileChange());
    }
}
