package br.com.lordetia.esmeralda;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the webservice stand-in (HostRunner starts it), waiting as the device would, and a
 * fresh state of the app's singletons.
 */
public final class TestHost {
    private TestHost() {
    }

    /** The stand-in the app talks to, its request log emptied. */
    public static WebserviceStandIn webservice() {
        WebserviceStandIn webservice = HostRunner.WEBSERVICE;
        if (!BuildConfig.WEBSERVICE_URL.equals(webservice.getUrl())) {
            throw new IllegalStateException("the app does not point at the stand-in");
        }
        webservice.clearRequests();
        return webservice;
    }

    /**
     * Writes an answer of the stand-in's data folder, e.g. "POST/mobile/log.json"; with null, puts back the
     * sample's answer (stubs/webservice-data), or removes the file where the sample has none.
     */
    public static void answer(String file, String json) throws IOException {
        File f = new File(HostRunner.WEBSERVICE.getDataDir(), file);
        File sample = new File("stubs/webservice-data", file);
        if (json == null && !sample.exists()) {
            f.delete();
            return;
        }
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), json != null ? json : Files.readString(sample.toPath()));
    }

    /**
     * Lets the app's requests in flight end and their answers reach the main thread, as on a phone, so that
     * none reaches the next test's application.
     */
    public static void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; quiet++) { // an answer may start the next request
            waitFor("the requests in flight", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        }
    }

    /**
     * The phone as its user left it: the app's permissions granted, the device admin active, and the sample's
     * user (auth.json, leasing id 7) signed in; the singletons of an earlier test forgotten.
     */
    public static Application signedInPhone() throws Exception {
        resetSingletons(RequestManager.class, LocationManager.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        Device.setLeasingId(app, 7);
        TMCredentials.save(app, new Gson().fromJson(Files.readString(
                new File("stubs/webservice-data/GET/mobile/auth.json").toPath()), AuthEntity.class), true);
        return app;
    }

    /** Forgets the singletons that hold the context of an earlier test's application, once its work ended. */
    public static void resetSingletons(Class<?>... classes) {
        finishBackgroundWork();
        for (Class<?> clazz : classes) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == clazz) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, as the device would while background work ends. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
