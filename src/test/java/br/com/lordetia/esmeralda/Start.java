package br.com.lordetia.esmeralda;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the program in its host, Robolectric, on the webservice stand-in with the sample data of
 * stubs/webservice-data (HostRunner starts it on 127.0.0.1 and points BuildConfig at it). Robolectric
 * creates MyApplication from the manifest; the phone's part is set as a phone has it (setUpPhone);
 * MainActivity is launched as the launcher does, Entrar is pressed, and HomeActivity opens. Each screen
 * reached leaves a PNG (Robolectric's native graphics) and its visible texts under target/start/, with
 * the requests the app sent (webservice.log). Not named *Test, so the suite leaves it out:
 * <pre>mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Start {
    public static final String IMEI = "356938035643809";
    /** Permissions that only system apps get: no phone's user grants them. */
    private static final List<String> SYSTEM_ONLY = List.of(Manifest.permission.INSTALL_PACKAGES,
            Manifest.permission.WRITE_SECURE_SETTINGS);

    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the app's content providers as its process starts; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        setUpPhone(app);
        out.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The window gets the focus: the logo fades in, then Entrar.
        Activity main = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();
        leave(main, "1-login");

        main.findViewById(R.id.button_entrar).performClick();
        TestHost.waitFor("HomeActivity or a dialog", () -> shadowOf(main).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) {
            leave(main, "2-login-error");
            fail("Entrar did not open HomeActivity: see target/start/2-login-error.txt");
        }
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        giveLocationFix(home);
        settle();
        leave(home, "2-home");

        ((DrawerLayout) home.findViewById(R.id.drawer_layout_2)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it slides in
        leave(home, "3-drawer");

        Files.copy(HostRunner.WEBSERVICE.getLogFile().toPath(), new File(out, "webservice.log").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * What a phone has before the app starts: Google Play services and the Play Store installed (signed
     * with Google's certificate, the one the Play services client library checks), a home screen app,
     * the IMEI, the app's permissions granted by its user and at install (not those only system apps
     * get), and the app's device admin activated by its user.
     */
    public static void setUpPhone(Application app) throws Exception {
        installPlayServices(app);
        ComponentName home = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(IMEI);
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!SYSTEM_ONLY.contains(permission)) shadowOf(app).grantPermissions(permission);
        }
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
    }

    /**
     * Google Play services and the Play Store, signed with Google's release certificate. The client
     * library holds that certificate (its first known Google certificate, com.google.android.gms.common
     * .zzh.zzx[0] in play-services-basement 17.0.0) and compares the installed packages' signatures to it.
     */
    private static void installPlayServices(Application app) throws Exception {
        Field known = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        known.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** The phone's GPS gives a fix to whoever asked the context's location service for updates. */
    public static void giveLocationFix(Context listening) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5505);
        fix.setLongitude(-46.6333);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) listening.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs the main looper until the app has sent nothing new to the stand-in for a second. */
    private static void settle() {
        long end = System.currentTimeMillis() + 20000;
        int[] seen = {-1};
        int[] quiet = {0};
        TestHost.waitFor("the app to settle", () -> {
            int now = HostRunner.WEBSERVICE.getRequests().size();
            quiet[0] = now == seen[0] ? quiet[0] + 1 : 0;
            seen[0] = now;
            return quiet[0] >= 50 || System.currentTimeMillis() > end;
        });
    }

    /** A PNG of the activity's window and the texts shown on it (and on a dialog over it). */
    private void leave(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("-- diálogo --");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        Files.write(new File(out, name + ".txt").toPath(), texts);
        System.out.println("[start] " + name + ": " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
