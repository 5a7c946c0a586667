package br.com.lordetia.esmeralda.os;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.alarms.UndeliveredMessagesHandler;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.os.OSItemParentActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static br.com.lordetia.esmeralda.os.OSHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class OSManualTest {
    private static final String AUTH = "GET/mobile/auth.json", DEFINITIVE = "GET/mobile/os_manual_info/9010.json";
    private Application app;
    private WebserviceStandIn webservice;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void setUp() {
        app = signedInWithOSList();
        webservice = TestHost.webservice();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
        TestHost.answer(DEFINITIVE, null);
        TestHost.answer(AUTH, null);
    }

    private List<MainData> manualOpen() {
        return TMOS.getOpenOSList(app).stream().filter(MainData::isManual).collect(Collectors.toList());
    }

    /** The list's "create manual OS" button, its dialog (type AT) given a ticket and confirmed. */
    private void createManual(View list, String ticket) {
        click(list, R.id.create_manual_os);
        AlertDialog create = dialog();
        assertEquals("AT", ((Spinner) create.findViewById(R.id.type)).getSelectedItem());
        ((EditText) create.findViewById(R.id.ticket)).setText(ticket);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void manualOSOpenedOfflineIsSentWhenFinishedAndJoinsItsDefinitiveOS() throws Exception {
        TestHost.answer(DEFINITIVE, Files.readString(Path.of("stubs/webservice-data/GET/mobile/os_info@id=9002.json"))
                .replace("9002", "9010").replace("5002", "5010"));
        shadowOf(connectivity).setActiveNetworkInfo(null); // in the field, without a signal
        ActivityController<AppCompatActivity> home = osTab();
        createManual(page(home, 0).requireView(), "AT-4471/2025");

        assertEquals("OS manual criada com sucesso!", ShadowToast.getTextOfLatestToast());
        MainData manual = TMOS.getMainData(app, manualOpen().get(0).getId());
        assertEquals(List.of("at", "AT-4471/2025", 1), List.of(manual.getType(), manual.getTicket(), manual.getStatus()));
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(manual.getId(), opened.getIntExtra(OSItemParentActivity.EXTRA_OS_ID, -1));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        ActivityController<OSItemParentActivity> screen = opened(Robolectric.buildActivity(OSItemParentActivity.class, opened).setup());
        click(details(screen), R.id.checkin_button);
        click(details(screen), R.id.finish_button);
        changeParameters(screen.get());
        assertEquals(4, TMOS.getMainData(app, manual.getId()).getStatus());
        new UndeliveredMessagesHandler().onReceive(app, new Intent()); // its alarm, three minutes later

        TestHost.waitFor("the association", () -> sent(webservice, "/mobile/service-order/9010/report-event").contains("8"));
        WebserviceStandIn.ReceivedRequest created = webservice.getRequests("POST", "/mobile/os_manual").get(0);
        assertEquals(List.of("7", "at", "AT-4471/2025"), List.of(created.form().get("event"), created.form().get("type"),
                created.form().get("ticket")));
        assertEquals(9010, TMOS.getExternalId(app, manual.getId()));
        assertEquals(List.of("2", "8"), sent(webservice, "/mobile/service-order/9010/report-event"));
        assertTrue(sent(webservice, "/mobile/service-order/9010/summary").contains("4"));
    }

    @Test
    public void onlyOneManualOSIsOpenAtATime() {
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<AppCompatActivity> home = osTab();
        createManual(page(home, 0).requireView(), "AT-1/2025");
        shadowOf(home.get()).clearNextStartedActivities();

        click(page(home, 0).requireView(), R.id.create_manual_os);
        assertEquals("Já existe uma OS Manual aberta!", ShadowToast.getTextOfLatestToast());
        // The scheduled tab does not list the open manual OS, so the database's trigger refuses it.
        createManual(page(home, 1).requireView(), "AT-2/2025");
        assertEquals("Já existe uma OS manual aberta!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, manualOpen().size());
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void directManualOSIsOpenedInAProjectOfTheUser() throws Exception {
        TestHost.answer(AUTH, Files.readString(Path.of("stubs/webservice-data", AUTH))
                .replace("\"directManualOsEnabled\": false", "\"directManualOsEnabled\": true"));
        ActivityController<AppCompatActivity> home = osTab(); // it signs in again when it starts
        TestHost.waitFor("the direct option", () -> TMCredentials.get(app).isDirectManualOS());

        click(page(home, 0).requireView(), R.id.create_manual_os);
        TestHost.waitFor("the projects", () -> dialog() != null && dialog().isShowing()
                && dialog().findViewById(R.id.project_list) != null);
        assertEquals("Expansão da rede - Consolação",
                ((Spinner) dialog().findViewById(R.id.project_list)).getSelectedItem());
        press(AlertDialog.BUTTON_POSITIVE);

        TestHost.waitFor("the definitive OS", () -> !manualOpen().isEmpty()
                && TMOS.getExternalId(app, manualOpen().get(0).getId()) == 9011);
        MainData direct = TMOS.getMainData(app, manualOpen().get(0).getId());
        assertEquals(List.of("dados", "Rua Augusta, 1500 - Consolação, São Paulo - SP"),
                List.of(direct.getType(), webservice.getRequests("POST", "/mobile/os_manual_direct").get(0).form().get("address")));
        assertEquals("31", webservice.getRequests("POST", "/mobile/os_manual_direct").get(0).form().get("projectId"));
    }
}
