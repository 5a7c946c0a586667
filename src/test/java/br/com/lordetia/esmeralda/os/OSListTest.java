package br.com.lordetia.esmeralda.os;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.alarms.OSStartReminder;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSList;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.OSListFragment;
import br.com.lordetia.esmeralda.temp_rory.pages.ShortcutList;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import com.google.android.material.tabs.TabLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static br.com.lordetia.esmeralda.os.OSHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class OSListTest {
    private static final String FINISHED = "GET/mobile/os_info@id=9003.json";
    private Application app;
    private WebserviceStandIn webservice;

    @Before
    public void setUp() {
        app = phone();
        webservice = TestHost.webservice();
        signIn(app);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.status)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.list_item_os_distance)).getText());
        }
        return rows;
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
        TestHost.answer(FINISHED, null);
        restoreTeam();
    }

    @Test
    public void osTabFillsItsTabsFromTheWebserviceSortedByStatusAndPriorityWithDistances() {
        fix(app, LAT, LNG);
        ActivityController<AppCompatActivity> home = osTab();
        View tab = home.get().findViewById(android.R.id.content);
        RecyclerView pending = page(home, 0).requireView().findViewById(R.id.os_list);

        TestHost.waitFor("the three orders", () -> pending.getAdapter().getItemCount() == 3);
        layOut(pending);

        TabLayout tabs = tab.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(List.of("Pendentes", "Agendadas", "Executadas", "Atalhos"), titles);
        assertEquals(List.of("OS 5003 | PENDENCIADA | Distância: 65 m", "OS 5001 | NOVA OS | Distância: 0 m",
                "OS 5002 | NOVA OS | Distância: 1.38 km"), rows(pending));
        assertEquals(1, webservice.getRequests("GET", "/mobile/os_list").size());
        assertEquals(3, webservice.getRequests("GET", "/mobile/os_info").size());

        page(home, 3);
        home.recreate(); // a rotation: the pages come back from the saved state
        shadowOf(Looper.getMainLooper()).idle();
        OSListFragment restored = (OSListFragment) home.get().getSupportFragmentManager().getFragments().get(0);
        ShortcutList shortcuts = (ShortcutList) restored.getChildFragmentManager().getFragments().stream()
                .filter(page -> page instanceof ShortcutList).findFirst().get();
        RecyclerView links = shortcuts.requireView().findViewById(R.id.shortcut_list);
        layOut(links);
        assertEquals("Aguardando Cliente", ((TextView) links.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void finishedOSOffersItsReviewAndIsDeletedWithEvent18() throws Exception {
        TestHost.answer(FINISHED, Files.readString(Path.of("stubs/webservice-data", FINISHED)).replace("\"status\": 3", "\"status\": 4"));
        fix(app, LAT, LNG);
        ActivityController<AppCompatActivity> home = osTab();
        RecyclerView closed = page(home, 2).requireView().findViewById(R.id.os_list);
        TestHost.waitFor("the finished OS", () -> closed.getAdapter().getItemCount() == 1);
        View row = row(closed, R.id.name, "OS 5003");
        assertEquals("EXECUTADA", ((TextView) row.findViewById(R.id.status)).getText().toString());

        row.findViewById(R.id.review).performClick();
        TestHost.waitFor("the review page", () -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Uri review = shadowOf(home.get()).getNextStartedActivity().getData();
        assertEquals(List.of("carlos.souza", "/gestao/ordem-servico/revisar-os?id=5003"),
                List.of(review.getQueryParameter("u"), review.getQueryParameter("redirect")));

        row.findViewById(R.id.trash).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, closed.getAdapter().getItemCount());
        TestHost.waitFor("the deletion", () -> sent(webservice, "/mobile/service-order/9003/report-event").contains("18")
                && TMOS.getMainDataFromExternalId(app, 9003) == null);
    }

    @Test
    public void startReminderAndTheWarningOnLeavingTheRunningOS() throws Exception {
        fix(app, LAT, LNG);
        RequestManager.getInstance(app).enqueue(new OSList(app));
        TestHost.waitFor("the OS list", () -> TMOS.getPendingOSList(app).size() == 3);
        int id = TMOS.getInternalId(app, 9001);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PendingIntent reminder = alarms.getScheduledAlarms().stream().map(alarm -> alarm.operation).filter(p -> p != null)
                .filter(p -> shadowOf(p).getSavedIntent().getComponent().getClassName().equals(OSStartReminder.class.getName())
                        && shadowOf(p).getRequestCode() == 10600000 + id).findFirst().get();
        reminder.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(10700000 + id);
        assertEquals("Atenção ao início da OS!", shadowOf(notification).getContentText().toString());
        int other = TMOS.getInternalId(app, 9002); // a second OS's reminder leaves the first one's tap working
        alarms.getScheduledAlarms().stream().map(alarm -> alarm.operation).filter(p -> p != null)
                .filter(p -> shadowOf(p).getSavedIntent().getComponent().getClassName().equals(OSStartReminder.class.getName())
                        && shadowOf(p).getRequestCode() == 10600000 + other).findFirst().get().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(10700000 + other));
        assertFalse(shadowOf(notification.contentIntent).isCanceled());
        assertEquals(id, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("EXTRA_OS_ID", 0));

        ServiceController<NavigationService> navigation = Robolectric.buildService(NavigationService.class).create();
        teamInJourney(app);
        checkIn(openOS(app, 9001));
        fix(app, LAT + 0.005, LNG); // about 550 m away
        TestHost.waitFor("the out-of-bounds event", () -> sent(webservice, "/mobile/service-order/9001/report-event").contains("6"));
        assertTrue(TMOS.getMainData(app, id).isOutOfBoundsLocationSent());
        navigation.destroy();
    }
}
