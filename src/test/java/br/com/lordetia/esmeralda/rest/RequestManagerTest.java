package br.com.lordetia.esmeralda.rest;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMMessageQueue;
import br.com.lordetia.esmeralda.data.TMTimedMessageQueue;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.general.Security;
import br.com.lordetia.esmeralda.rest.requests.MobileLog;
import br.com.lordetia.esmeralda.rest.requests.ReportJourney;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class RequestManagerTest {
    private static final String IMEI = "356938035643809";

    private Context context;
    private WebserviceStandIn webservice;

    @Before
    public void setUp() {
        TestHost.resetSingletons(RequestManager.class);
        Application app = RuntimeEnvironment.getApplication();
        context = app;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei(IMEI);
        Device.setLeasingId(context, 7);
        webservice = TestHost.webservice();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer("POST/mobile/log.json", null);
    }

    private int queued() {
        return TMMessageQueue.get(DBHelper.getInstance(context).getReadableDatabase()).size();
    }

    @Test
    public void queuedRequestReachesTheWebserviceWithTheDeviceHeadersAndLeavesTheQueueWhenAcknowledged() {
        RequestManager.getInstance(context).enqueue(new MobileLog(context, MobileLog.Codes.INSTALL, "instalado"));
        assertEquals(1, queued());

        TestHost.waitFor("the queue to empty", () -> queued() == 0);

        List<ReceivedRequest> sent = webservice.getRequests("POST", "/mobile/log");
        assertEquals(1, sent.size());
        ReceivedRequest log = sent.get(0);
        assertEquals("instalado", log.form().get("log"));
        assertEquals(Security.encrypt(IMEI), log.header("imei"));
        assertNotEquals(IMEI, log.header("imei"));
        assertEquals("7", log.header("leasing_id"));
        assertNotNull(Long.valueOf(log.header("timestamp")));
    }

    @Test
    public void failedRequestStaysQueuedAndGoesOutOnExecuteQueue() throws Exception {
        TestHost.answer("POST/mobile/log.json", "{\"$status\": 500, \"message\": \"indisponível\"}");
        RequestManager manager = RequestManager.getInstance(context);
        manager.enqueue(new MobileLog(context, MobileLog.Codes.UPDATE, "atualizado"));
        RequestManager.Task<?> task = manager.findTask(MobileLog.class, log -> true);

        TestHost.waitFor("the failure", () -> task.error != null && task.asyncTask == null);
        assertEquals(1, queued());

        TestHost.answer("POST/mobile/log.json", null);
        manager.executeQueue();
        TestHost.waitFor("the queue to empty", () -> queued() == 0);
        assertEquals(2, webservice.getRequests("POST", "/mobile/log").size());
    }

    @Test
    public void timedRequestsOfOneQueueGoOutInOrderAndAnUploadSendsItsFileInTwoSteps() throws Exception {
        File photo = new File(context.getFilesDir(), "jornada.jpg");
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(photo.toPath(), bytes);

        RequestManager manager = RequestManager.getInstance(context);
        long now = System.currentTimeMillis();
        for (int status = 1; status <= 3; status++) {
            String path = status == 2 ? photo.getPath() : null;
            manager.enqueue(RequestManager.JOURNEY_TYPE, 101, now + status,
                    new ReportJourney(context, now, 101, status, -23.55, -46.63, 5, path, 0, true, false, null));
        }

        TestHost.waitFor("the journey queue to empty", () ->
                TMTimedMessageQueue.getAll(DBHelper.getInstance(context).getReadableDatabase()).isEmpty());

        List<String> order = webservice.getRequests().stream()
                .filter(r -> r.path().startsWith("/mobile/report_journey"))
                .map(r -> r.path() + " " + r.form().get("status"))
                .collect(Collectors.toList());
        List<ReceivedRequest> firstStep = webservice.getRequests("POST", "/mobile/report_journey/file");
        assertEquals(1, firstStep.size());
        assertEquals("0", firstStep.get(0).header("X-File-Id"));
        long id = webservice.getRequests().stream().filter(r -> r.path().matches("/mobile/report_journey/file/\\d+"))
                .map(r -> Long.parseLong(r.path().substring(r.path().lastIndexOf('/') + 1))).findFirst().orElse(-1L);
        assertEquals(List.of("/mobile/report_journey 1", "/mobile/report_journey/file 2",
                "/mobile/report_journey/file/" + id + " null", "/mobile/report_journey 3"), order);
        assertArrayEquals(bytes, Files.readAllBytes(webservice.getUploadedFile(id).toPath()));
        assertTrue("the uploaded photo is kept only by the server", !photo.exists());
    }
}
