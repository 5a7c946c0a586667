package br.com.lordetia.esmeralda.runtime;

import android.app.Application;

import br.com.lordetia.esmeralda.HostRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The shell commands the remote administration and the restrictions run, on this machine's sh. */
@RunWith(HostRunner.class)
public class SyncRuntimeTest {
    private static final String LARGE_OUTPUT = "seq 100000"; // 588895 bytes, more than a pipe holds

    @Test
    public void outputLargerThanThePipeIsReadWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncRuntime shell = new SyncRuntime(app, false);
        assertEquals(List.of(588895, 588895, 588895), CompletableFuture.supplyAsync(() -> {
            try {
                return List.of(SyncRuntime.send(false, LARGE_OUTPUT).length,
                        SyncRuntime.sendCmd(app, false, LARGE_OUTPUT).length, shell.sendWait(LARGE_OUTPUT).length());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).get(20, TimeUnit.SECONDS));
    }

    @Test
    public void aFailedCommandLeavesNothingForTheNextAndAClosedShellThrows() throws Exception {
        SyncRuntime shell = new SyncRuntime(RuntimeEnvironment.getApplication(), false);

        assertEquals("falhou\n", assertThrows(IOException.class,
                () -> shell.sendWait("echo parcial; echo falhou >&2")).getMessage());
        assertEquals("seguinte\n", shell.sendWait("echo seguinte"));

        assertThrows(IOException.class, () -> shell.sendWait("exit"));
    }
}
