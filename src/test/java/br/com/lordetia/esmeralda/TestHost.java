package br.com.lordetia.esmeralda;

import android.os.Looper;

import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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

    /** Writes (or, with null, removes) an answer of the stand-in's data folder, e.g. "POST/mobile/log.json". */
    public static void answer(String file, String json) throws IOException {
        File f = new File(HostRunner.WEBSERVICE.getDataDir(), file);
        if (json == null) {
            f.delete();
            return;
        }
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), json);
    }

    /** Forgets the singletons that hold the context of an earlier test's application. */
    public static void resetSingletons(Class<?>... classes) {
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
        long end = System.currentTimeMillis() + 15000;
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
