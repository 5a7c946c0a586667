package br.com.lordetia.esmeralda.os;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.Login;
import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMJourney;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.manager.ServiceOrderManager;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.UpdateTeamMembers;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSList;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.OSListFragment;
import br.com.lordetia.esmeralda.temp_rory.os.OSItemParentActivity;
import br.com.lordetia.esmeralda.temp_rory.os.activities.ChangeOSParametersActivity;
import br.com.lordetia.esmeralda.widgets.HelpButton;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the OS tests share: a phone the user has set up (permissions granted, IMEI, a GPS fix), the
 * user signed in through the app's own Auth and team requests against the stand-in, and the OS
 * list fetched the way the OS tab fetches it.
 */
final class OSHost {
    static final String TEAM = "GET/mobile/team_members.v2.json";
    static final String IMEI = "356938035643809";
    /** Rua Augusta, 1500: where OS 9001 is. */
    static final double LAT = -23.5558, LNG = -46.6623;

    private OSHost() {
    }

    /** A fresh app state, on a phone whose user granted the app what it asks for. */
    static Application phone() {
        TestHost.resetSingletons(RequestManager.class, LocationManager.class, ServiceOrderManager.class,
                CustomRestrictions.class);
        MyApplication.bus = new Bus(ThreadEnforcer.ANY);
        Application app = RuntimeEnvironment.getApplication();
        RequestManager.getInstance(app); // what an earlier test left in flight ends on this one
        try { // the user granted what the app asks for (what only the system holds stays refused)
            shadowOf(app).grantPermissions(Arrays.stream(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions).filter(p -> !p.equals(Manifest.permission.WRITE_SECURE_SETTINGS)
                    && !p.equals(Manifest.permission.INSTALL_PACKAGES)).toArray(String[]::new));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(IMEI);
        Device.setLeasingId(app, 7);
        ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (FirebaseApp.getApps(app).isEmpty()) { // the phone's Play services, as google-services sets them up
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:100000000000:android:0000000000000000")
                    .setProjectId("esmeralda-host").setGcmSenderId("100000000000")
                    .setApiKey("AIzaSyA-host-placeholder-000000000000000").build());
        }
        return app;
    }

    /** Signs in with the device as the start screen does, then loads the team, through the stand-in. */
    static void signIn(Context context) {
        new Login(context).execute("");
        TestHost.waitFor("the sign-in", () -> TMCredentials.isSet(context));
        RequestManager.getInstance(context).enqueue(new UpdateTeamMembers(context));
        TestHost.waitFor("the team", () -> !TMTeam.getMemberList(context).isEmpty());
    }

    /** The GPS gives a fix now, at that place. */
    static Location fix(Context context, double lat, double lng) {
        android.location.LocationManager system =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        LocationManager.getInstance(context).requestLocationUpdates(context);
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(system).simulateLocation(location);
        TestHost.waitFor("the fix", () -> LocationManager.getLastConfirmedLocation(context) != null
                && LocationManager.getLastConfirmedLocation(context).getTime() == location.getTime());
        return LocationManager.getLastConfirmedLocation(context);
    }

    /** Signed in at OS 9001's address with the sample OS list fetched and stored. */
    static Application signedInWithOSList() {
        Application app = phone();
        signIn(app);
        fix(app, LAT, LNG);
        RequestManager.getInstance(app).enqueue(new OSList(app));
        TestHost.waitFor("the OS list", () -> TMOS.getPendingOSList(app).size() == 3);
        return app;
    }

    /** The OS screens a test opened: closed after it, so their 15 s sync timers stop. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> ActivityController<T> opened(ActivityController<T> screen) {
        opened.add(screen);
        return screen;
    }

    /** Leaves every screen the test opened, as the user leaving the app does, and lets the requests in flight end. */
    static void closeAll() {
        TestHost.finishBackgroundWork();
        for (ActivityController<?> screen : opened) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished and destroyed
            }
        }
        opened.clear();
    }

    /** The OS screen, as the list opens it for the OS of that external id. */
    static ActivityController<OSItemParentActivity> openOS(Context context, int externalId) {
        Intent intent = new Intent(context, OSItemParentActivity.class);
        intent.putExtra(OSItemParentActivity.EXTRA_OS_ID, TMOS.getInternalId(context, externalId));
        return opened(Robolectric.buildActivity(OSItemParentActivity.class, intent).setup());
    }

    /** The team has started its journey: the server's team list says so. */
    static void teamInJourney(Context app) throws Exception {
        long started = System.currentTimeMillis() - 3600000;
        String cycle = "[{\"epoch\": " + started + ", \"status\": 1, \"typeId\": 1}]";
        TestHost.answer(TEAM, "["
                + "{\"id\": 101, \"name\": \"Carlos Eduardo Souza\", \"officialMember\": true, \"standbyScheduling\": [], \"lastCycle\": " + cycle + "},"
                + "{\"id\": 102, \"name\": \"Mariana Lima\", \"officialMember\": true, \"canProvision\": true, \"standbyScheduling\": [], \"lastCycle\": " + cycle + "}]");
        RequestManager.getInstance(app).enqueue(new UpdateTeamMembers(app));
        TestHost.waitFor("the journeys", () -> TMJourney.getLastJourneyData(app, 101) != null
                && TMJourney.getLastJourneyData(app, 101).isActiveJourney());
    }

    /** Puts the sample's own team answer back. */
    static void restoreTeam() throws Exception {
        TestHost.answer(TEAM, null);
    }

    /** The details page of an opened OS. */
    static View details(ActivityController<OSItemParentActivity> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get().findViewById(R.id.osId).getRootView();
    }

    /** Taps a view; on a HelpButton, its button. */
    static void click(View root, int id) {
        View view = root.findViewById(id);
        (view instanceof HelpButton ? view.findViewById(R.id.button) : view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the dialog shown last. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** ChangeOSParametersActivity, as the OS screen starts it. */
    static ChangeOSParametersActivity started(OSItemParentActivity parent) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        return opened(Robolectric.buildActivity(ChangeOSParametersActivity.class, intent).setup()).get();
    }

    /** Its Next (on the last page: Finish) menu item; the page it is on after. */
    static int next(ChangeOSParametersActivity change) {
        shadowOf(change).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ViewPager) change.findViewById(R.id.pager)).getCurrentItem();
    }

    /** Goes through ChangeOSParametersActivity's pages, as its Next button does, and finishes it. */
    static void changeParameters(OSItemParentActivity parent) {
        ChangeOSParametersActivity change = started(parent);
        for (int page = 0; page < ((ViewPager) change.findViewById(R.id.pager)).getAdapter().getCount(); page++) {
            next(change);
        }
    }

    /** Lays a list out, as the screen does, so its rows exist. */
    static void layOut(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 20000);
    }

    /** The row of a list whose text view holds that text, after the list is laid out. */
    static View row(RecyclerView list, int textId, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The event ids of what the app posted there (a summary without an event is the background sync). */
    static List<String> sent(WebserviceStandIn webservice, String path) {
        List<String> events = new ArrayList<>();
        for (WebserviceStandIn.ReceivedRequest r : webservice.getRequests("POST", path)) {
            Matcher event = Pattern.compile("\"event\":\\{\"id\":(\\d+)").matcher(r.body());
            if (event.find()) events.add(event.group(1));
        }
        return events;
    }

    /** Starts the travel to the OS and checks in there, with the details page's buttons. */
    static View checkIn(ActivityController<OSItemParentActivity> screen) {
        View details = details(screen);
        click(details, R.id.start_travel);
        click(details, R.id.checkin_button);
        return details;
    }

    /** A photo as the phone's camera or file app hands it over: a JPEG file. */
    static Uri jpeg(Context context, String name) throws IOException {
        File jpeg = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(jpeg);
    }

    /** The OS tab as HomeActivity's drawer entry 1 shows it: OSListFragment in the home screen. */
    static ActivityController<AppCompatActivity> osTab() {
        ActivityController<AppCompatActivity> home = opened(Robolectric.buildActivity(AppCompatActivity.class).setup());
        home.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new OSListFragment()).commitNow();
        return home;
    }

    static Fragment page(ActivityController<AppCompatActivity> home, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        OSListFragment tab = (OSListFragment) home.get().getSupportFragmentManager().getFragments().get(0);
        ViewPager pager = tab.requireView().findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }
}
