package br.com.lordetia.esmeralda;

import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the webservice stand-in started once per JVM on a free port (a copy of the sample
 * data in stubs/webservice-data) before any app class loads, so BuildConfig points the app at it. The
 * stand-in and this runner are shared by the sandbox rather than loaded again in it.
 */
public class HostRunner extends RobolectricTestRunner {
    public static final WebserviceStandIn WEBSERVICE = start();

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    private static WebserviceStandIn start() {
        try {
            Path data = Files.createTempDirectory("webservice-data");
            Path sample = Path.of("stubs/webservice-data");
            try (Stream<Path> files = Files.walk(sample)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path target = data.resolve(sample.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target);
                }
            }
            WebserviceStandIn webservice = new WebserviceStandIn().start(0, data.toFile(),
                    Files.createTempFile("webservice", ".log").toFile(), Files.createTempDirectory("uploads").toFile());
            System.setProperty("esmeralda.webservice_url", webservice.getUrl());
            System.setProperty("esmeralda.web_url", webservice.getUrl());
            return webservice;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(HostRunner.class.getName())
                .doNotAcquirePackage("br.com.lordetia.esmeralda.stubs")
                .build();
    }
}
