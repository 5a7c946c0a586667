package br.com.lordetia.esmeralda.alarms;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMMessageQueue;
import br.com.lordetia.esmeralda.manager.ManagerHost;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.MobileLog;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class AppStartTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = ManagerHost.phone();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer("POST/mobile/log.json", null);
        ManagerHost.settle();
    }

    @Test
    public void applicationStartReportsCrashesStartsTheServiceAndSetsTheAlarms() {
        ManagerHost.signIn(app);
        ShadowAlarmManager.reset();

        // The process starts again on the signed-in phone (boot, or after Android ended it).
        app.onCreate();

        assertEquals("Carlos Eduardo Souza", ACRA.getErrorReporter().getCustomData("Responsável"));
        assertEquals(NavigationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(3 * 60 * 1000, ManagerHost.alarm(app, UndeliveredMessagesHandler.class).getIntervalMs());
        assertEquals(AlarmManager.INTERVAL_HOUR, ManagerHost.alarm(app, CheckAppUpdateAlarm.class).getIntervalMs());
        assertNotNull("resetAlarms sets the member's daily journey check", ManagerHost.alarm(app, LastJourney.class));
    }

    @Test
    public void undeliveredMessagesAlarmSendsTheQueueOnlyWhileOnline() throws Exception {
        TestHost.answer("POST/mobile/log.json", "{\"$status\": 503, \"message\": \"fora do ar\"}");
        RequestManager.getInstance(app).enqueue(new MobileLog(app, MobileLog.Codes.INSTALL, "instalado"));
        RequestManager.Task<?> task = RequestManager.getInstance(app).findTask(MobileLog.class, log -> true);
        TestHost.waitFor("the failed send", () -> task.error != null && task.asyncTask == null);
        TestHost.answer("POST/mobile/log.json", null);
        WebserviceStandIn webservice = TestHost.webservice();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        alarms.fireAlarm(ManagerHost.alarm(app, UndeliveredMessagesHandler.class));
        TestHost.waitFor("the alarm", () -> true);
        assertEquals(0, webservice.getRequests("POST", "/mobile/log").size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        alarms.fireAlarm(ManagerHost.alarm(app, UndeliveredMessagesHandler.class));
        TestHost.waitFor("the queue to empty",
                () -> TMMessageQueue.get(DBHelper.getInstance(app).getReadableDatabase()).isEmpty());
        assertEquals("instalado", webservice.getRequests("POST", "/mobile/log").get(0).form().get("log"));
    }
}
