package br.com.lordetia.esmeralda.os;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.os.OSItemParentActivity;
import br.com.lordetia.esmeralda.temp_rory.os.activities.ChangeOSParametersActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.widgets.ScannableEditText;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static br.com.lordetia.esmeralda.os.OSHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class OSScreenTest {
    private static final String CANCELLED = "POST/mobile/service-order/9002/report-event.json";
    private Application app;
    private WebserviceStandIn webservice;

    @Before
    public void setUp() {
        app = signedInWithOSList();
        webservice = TestHost.webservice();
    }

    private static List<String> tabs(OSItemParentActivity screen) {
        TabLayout tabs = screen.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
        restoreTeam();
        TestHost.answer(CANCELLED, null);
    }

    private List<String> sent(String path) {
        return OSHost.sent(webservice, path);
    }

    @Test
    public void travelCheckInAndPauseWithAReasonReportEachStepAndStoreTheStatus() throws Exception {
        teamInJourney(app);
        int id = TMOS.getInternalId(app, 9001);
        ActivityController<OSItemParentActivity> screen = openOS(app, 9001);
        View details = details(screen);
        assertEquals(View.GONE, details.findViewById(R.id.checkin_button).getVisibility());

        click(details, R.id.start_travel);
        assertEquals(6, TMOS.getMainData(app, id).getStatus());
        assertEquals(View.VISIBLE, details.findViewById(R.id.checkin_button).getVisibility());
        click(details, R.id.checkin_button);
        assertEquals("Check-in realizado com sucesso!", message(dialog()));
        assertEquals(2, TMOS.getMainData(app, id).getStatus());
        assertEquals("Em Execução", String.valueOf(screen.get().getSupportActionBar().getSubtitle()));

        click(details, R.id.pause_button);
        AlertDialog reason = dialog();
        ((Spinner) reason.findViewById(R.id.reason)).setSelection(1);
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        changeParameters(screen.get());
        assertEquals(3, TMOS.getMainData(app, id).getStatus());

        TestHost.waitFor("the reports", () -> sent("/mobile/service-order/9001/summary").size() == 1);
        assertEquals(List.of("24", "2"), sent("/mobile/service-order/9001/report-event"));
        assertTrue(webservice.getRequests("POST", "/mobile/service-order/9001/summary").stream()
                .anyMatch(r -> r.body().contains("\"event\":{\"id\":3,\"reasonId\":2")));
    }

    @Test
    public void finishChecksEachPageThenReportsAndOffersTheReturnTravel() throws Exception {
        teamInJourney(app);
        int id = TMOS.getInternalId(app, 9001);
        ActivityController<OSItemParentActivity> screen = openOS(app, 9001);
        View details = checkIn(screen);
        click(details, R.id.finish_button);
        ChangeOSParametersActivity change = started(screen.get());
        assertEquals(1, next(change));
        assertEquals(1, next(change));
        assertEquals("Campo Altura do poste (m) é obrigatório.", message(dialog()));

        // The required option field starts on its first option, "Aérea", which shows the pole's height.
        RecyclerView fields = change.findViewById(R.id.fieldsList);
        View type = row(fields, R.id.fieldName, "Tipo de instalação *");
        assertEquals("Aérea", ((Spinner) type.findViewById(R.id.fieldValueSelect)).getSelectedItem());
        ((Spinner) type.findViewById(R.id.fieldValueSelect)).setSelection(1);
        assertNull(row(fields, R.id.fieldName, "Altura do poste (m) *"));
        while (TMOS.getMainData(app, id).getStatus() == 2) next(change);

        assertEquals(4, TMOS.getMainData(app, id).getStatus());
        assertEquals("Deseja iniciar o deslocamento de retorno desta OS?", message(dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        details = details(openOS(app, 9001));
        assertEquals(View.VISIBLE, details.findViewById(R.id.finish_return_travel_button).getVisibility());
        click(details, R.id.finish_return_travel_button);

        TestHost.waitFor("the reports", () -> sent("/mobile/service-order/9001/report-event").size() == 4);
        assertEquals(List.of("24", "2", "26", "27"), sent("/mobile/service-order/9001/report-event"));
        assertEquals(List.of("4"), sent("/mobile/service-order/9001/summary"));
    }

    @Test
    public void checkInNeedsTheJourneyTheAddressAndNoOtherRunningOS() throws Exception {
        View repair = details(openOS(app, 9002));
        click(repair, R.id.start_travel);
        assertEquals("Não é possível executar a OS porque você não iniciou a jornada.", message(dialog()));
        assertEquals(1, TMOS.getMainDataFromExternalId(app, 9002).getStatus());

        teamInJourney(app);
        fix(app, LAT + 0.05, LNG);
        View data = checkIn(openOS(app, 9003));
        assertEquals("Você está longe demais do destino final para executar esta ação.", message(dialog()));
        assertEquals(6, TMOS.getMainDataFromExternalId(app, 9003).getStatus());
        click(data, R.id.cancel_travel);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, TMOS.getMainDataFromExternalId(app, 9003).getStatus());

        checkIn(openOS(app, 9001));
        assertTrue(message(dialog()).startsWith("Você está tentando fazer check-in em um lugar fora do seu destino final."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, TMOS.getMainDataFromExternalId(app, 9001).getStatus());

        click(repair, R.id.start_travel);
        assertTrue(message(dialog()).startsWith("Já há uma OS em execução!"));
        assertEquals(1, TMOS.getMainDataFromExternalId(app, 9002).getStatus());
        TestHost.waitFor("the reports", () -> sent("/mobile/service-order/9003/report-event").size() == 2);
        assertEquals(List.of("24", "25"), sent("/mobile/service-order/9003/report-event"));
    }

    @Test
    public void osTheServerAnswersCancelledIsCancelledHere() throws Exception {
        TestHost.answer(CANCELLED, "{\"ack\": true, \"canceled\": true}");
        teamInJourney(app);
        click(details(openOS(app, 9002)), R.id.start_travel);

        TestHost.waitFor("the cancel", () -> TMOS.getMainDataFromExternalId(app, 9002).getStatus() == 5);
        assertEquals(List.of(9001, 9003), TMOS.getPendingOSList(app).stream().map(MainData::getOSTeamId).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real photo, compressed before it is sent
    public void cancelSendsTheReasonAndThePhotosThenLeavesTheOS() throws Exception {
        ComponentName files = new ComponentName("com.example.files", "com.example.files.Picker"); // the phone's file app
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(files);
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(files, pick);

        ActivityController<OSItemParentActivity> screen = openOS(app, 9002);
        click(details(screen), R.id.cancel_os_button);
        TestHost.waitFor("the check", () -> dialog() != null && dialog().findViewById(R.id.cancel_os_reason) != null);
        AlertDialog cancel = dialog();
        ((EditText) cancel.findViewById(R.id.cancel_os_reason)).setText("Cliente desistiu do serviço");
        cancel.findViewById(R.id.cancel_os_add_attachment).performClick();
        Intent chooser = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(jpeg(app, "poste.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestHost.waitFor("the cancel", () -> webservice.getRequests("POST", "/mobile/service-order/9002/os_cancel").size() == 2);
        List<Map<String, String>> sent = webservice.getRequests("POST", "/mobile/service-order/9002/os_cancel").stream()
                .map(WebserviceStandIn.ReceivedRequest::form).collect(Collectors.toList());
        assertEquals(List.of("true", "false"), List.of(sent.get(0).get("validateOnly"), sent.get(1).get("validateOnly")));
        assertEquals("Cliente desistiu do serviço", sent.get(1).get("reason"));
        assertTrue(sent.get(1).containsKey("photos[0]"));
        TestHost.waitFor("the way back", () -> screen.get().isFinishing());
    }

    @Test
    public void unproductiveFinishShowsItsActivitiesAndNeedsAPhoto() throws Exception {
        teamInJourney(app);
        ActivityController<OSItemParentActivity> screen = openOS(app, 9001);
        View details = checkIn(screen);
        press(AlertDialog.BUTTON_POSITIVE); // the check-in's message closed
        click(details, R.id.unproductive_button);
        ChangeOSParametersActivity change = started(screen.get());
        ViewPager pages = change.findViewById(R.id.pager);
        next(change);
        assertEquals(2, next(change)); // past the information and the fields, not required now
        RecyclerView activities = ((FragmentStatePagerAdapter) pages.getAdapter()).getItem(2).requireView().findViewById(R.id.list);
        assertNotNull(row(activities, R.id.name, "Cliente ausente"));
        assertNull(row(activities, R.id.name, "Instalação de ONT"));
        AlertDialog checkedIn = dialog();
        while (dialog() == checkedIn) next(change);
        assertEquals("É necessário inserir pelo menos uma Foto que comprove a OS improdutiva.", message(dialog()));
        assertEquals(2, TMOS.getMainDataFromExternalId(app, 9001).getStatus());
    }

    @Test
    public void provisionFindsTheCTOAndShowsTheAccessGiven() throws Exception {
        teamInJourney(app);
        View details = checkIn(openOS(app, 9001));
        click(details, R.id.provision_button);
        AlertDialog provision = dialog();
        assertEquals("TAG4471", ((EditText) provision.findViewById(R.id.tag)).getText().toString()); // from the guidelines
        AutoCompleteTextView cto = provision.findViewById(R.id.cto);
        cto.setText("CTO-CONS");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the field waits for the typing to stop
        TestHost.waitFor("the CTOs", () -> cto.getAdapter().getCount() == 2);
        cto.setText(String.valueOf(cto.getAdapter().getItem(0))); // the suggestion tapped
        cto.getOnItemClickListener().onItemClick(null, null, 0, 0);
        TestHost.waitFor("the CTO's models", () -> "EG8145V5".equals(
                ((TextView) provision.findViewById(R.id.onu_model)).getText().toString()));
        ((ScannableEditText) provision.findViewById(R.id.mac_address)).getEditText().setText("a1b2c3d4e5f6");
        provision.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestHost.waitFor("the access", () -> dialog() != provision && message(dialog()).contains("Usuário PPoE"));
        assertEquals("Provisionamento concluído com sucesso.\n\nUsuário PPoE: cliente4471@esmeralda\nSenha: x7Kp2m9Q\nVLAN: 1203",
                message(dialog()));
        assertEquals(List.of("5001", "TAG4471", "77", "A1:B2:C3:D4:E5:F6", "EG8145V5"),
                List.of("osId", "tag", "ctoId", "macAddress", "onuModel").stream()
                        .map(webservice.getRequests("POST", "/mobile/provision").get(0).form()::get).collect(Collectors.toList()));
    }

    @Test
    public void navigationOffersTheMapsAppsForTheAddress() {
        ActivityController<OSItemParentActivity> screen = openOS(app, 9001);
        click(details(screen), R.id.navigation_button);
        Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("google.navigation:q=-23.555800,-46.662300",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals("waze://?ll=-23.555800,-46.662300&navigate=yes",
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getDataString());
    }

    @Test
    public void openedOSShowsTheTabsItsDataCallsFor() {
        ActivityController<OSItemParentActivity> full = openOS(app, 9001);
        assertEquals("OS 5001 (Execução)", String.valueOf(full.get().getSupportActionBar().getTitle()));
        assertEquals(List.of("Detalhes", "Anexos", "Dados da instalação", "Atividades", "Atividades Extras",
                "Materiais Utilizados", "Materiais Extras Utilizados", "Materiais Recuperados", "Mídias",
                "Observações"), tabs(full.get()));

        ActivityController<OSItemParentActivity> bare = openOS(app, 9002);
        assertEquals(List.of("Detalhes", "Mídias", "Observações"), tabs(bare.get()));
    }
}
