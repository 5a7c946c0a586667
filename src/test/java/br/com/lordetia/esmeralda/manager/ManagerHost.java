package br.com.lordetia.esmeralda.manager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import br.com.lordetia.esmeralda.Login;
import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone of the device-management, alarm and push tests: the app's permissions granted by its
 * user and at install (not those only system apps get), the IMEI, a home screen, the app left out of
 * battery optimization, and Firebase, which is the host's (on a phone the google-services values
 * start it). The process-wide state an earlier test's app left is forgotten.
 */
public final class ManagerHost {
    private static final List<String> SYSTEM_ONLY = List.of(Manifest.permission.INSTALL_PACKAGES,
            Manifest.permission.WRITE_SECURE_SETTINGS);

    private ManagerHost() {
    }

    public static Application phone() throws Exception {
        TestHost.resetSingletons(RequestManager.class, LocationManager.class, MobileNetworkManager.class,
                CustomRestrictions.class, UserRestrictions.class, DataUsageManager.class, InstallAppManager.class,
                NotificationChannelManager.class, ServiceOrderManager.class, ManagerAccessibilityService.class);
        forgetProcessState();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Arrays.stream(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).filter(p -> !SYSTEM_ONLY.contains(p)).toArray(String[]::new));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ComponentName home = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:100000000000:android:0000000000000000")
                    .setProjectId("esmeralda-host").setGcmSenderId("100000000000")
                    .setApiKey("AIzaSyA-host-placeholder-000000000000000").build());
        }
        TestHost.webservice();
        // Requests an earlier test left in flight end on this manager, not on a forgotten one.
        RequestManager.getInstance(app);
        return app;
    }

    /** Lets the requests in flight end (their answers handled), so none reaches the next test's app. */
    public static void settle() throws Exception {
        TestHost.finishBackgroundWork();
        forgetProcessState();
    }

    /** The app made device owner, as provisioning does. */
    public static void deviceOwner(Context context) {
        ComponentName admin = new ComponentName(context, DeviceAdmin.class);
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
    }

    /** Signs in with the device, as the start screen does (Auth and the device-manager profiles). */
    public static void signIn(Application app) {
        Device.setLeasingId(app, 7);
        new Login(app).execute("");
        TestHost.waitFor("the sign-in", () -> TMCredentials.isSet(app));
    }

    /** The app starts its service (as its start does), and Android creates and starts it. */
    public static ServiceController<NavigationService> startedNavigationService(Application app) {
        NavigationService.startServiceIfNotRunning(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("NavigationService was not started", started);
        return Robolectric.buildService(NavigationService.class, started).create().startCommand(0, 1);
    }

    /** The alarm set last for that receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Context context, Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found = alarm;
            }
        }
        return found;
    }

    /** The stand-in's device-manager answer: these profiles, block mode on. */
    public static void serveProfiles(String... profiles) throws Exception {
        TestHost.answer("GET/mobile/device-manager.v2.json", "{\"ack\": true, \"blockEnabled\": true, \"profileList\": ["
                + String.join(",", profiles) + "]}");
    }

    /** A profile as the server sends it; days 0 makes it the fallback. */
    public static String profile(int id, int days, int start, int end, String packages, String user, String custom) {
        return "{\"id\": " + id + ", \"days\": " + days + ", \"startTime\": " + start + ", \"endTime\": " + end
                + ", \"blocked_packages_list\": [" + packages + "], \"user_restrictions_list\": [" + user
                + "], \"custom_restrictions_list\": [" + custom + "]}";
    }

    /** State that outlives a test's application in this JVM: a process has it only once. */
    public static void forgetProcessState() throws Exception {
        MyApplication.bus = new Bus(ThreadEnforcer.ANY);
        NavigationService.isRunning = false;
        NavigationService.syncTime = 0;
        NavigationService.syncElapsed = 0;
        Field shutdown = ManagerUtils.class.getDeclaredField("mShutdownReceiver");
        shutdown.setAccessible(true);
        shutdown.set(null, null);
    }
}
