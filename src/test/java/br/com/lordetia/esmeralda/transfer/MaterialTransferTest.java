package br.com.lordetia.esmeralda.transfer;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.fuel.FuelHost;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class MaterialTransferTest {
    private static final String CANCEL = "POST/mobile/material-transfer/cancel.json";
    private static final String TYPEAHEAD = "GET/mobile/material-transfer/receiver-employee-typeahead.json";

    private Application app;
    private WebserviceStandIn webservice;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        app = FuelHost.phone();
        webservice = TestHost.webservice();
        TestHost.answer(TYPEAHEAD, "{\"ack\": true, \"suggestions\": [{\"colcodigo\": 205, \"name\": \"João Pedro Alves\"}]}");
        FuelHost.login(app);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.MATERIAL_TRANSFER_FRAGMENT_ID)).setup();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.answer(TYPEAHEAD, null);
        TestHost.answer(CANCEL, null);
        home.pause().stop().destroy();
    }

    /** The texts of a list's rows on screen. */
    private static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text == null ? "-" : text.getText().toString());
        }
        return texts;
    }

    @Test
    public void materialsGroupedByHolderAreFilteredTickedAndSentToAReceiverFoundByTypeahead() {
        RecyclerView materials = home.get().findViewById(R.id.material_transfer_list);
        FuelHost.settle("the materials", () -> materials.getChildCount() == 5);
        assertEquals(List.of("-", "Cabo drop óptico", "Conector SC/APC", "-", "Cabo drop óptico"),
                rows(materials, R.id.material_name));
        TestHost.finishBackgroundWork(); // the load of onResume too, which would undo the filter
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past its minimum loading time

        ((SearchView) home.get().findViewById(R.id.material_filter)).setQuery("conector", false);
        FuelHost.settle("the filter", () -> materials.getChildCount() == 2);
        assertEquals("Carlos Eduardo Souza", ((TextView) materials.getChildAt(0).findViewById(R.id.header_text)).getText());
        materials.getChildAt(1).performClick();
        ((EditText) materials.getChildAt(1).findViewById(R.id.quantity_input)).setText("3");
        FuelHost.press(receiverChosen(), AlertDialog.BUTTON_POSITIVE);

        ViewPager tabs = home.get().findViewById(R.id.viewpager);
        FuelHost.settle("the pending tab", () -> tabs.getCurrentItem() == 1);
        JsonObject sent = JsonParser.parseString(webservice.getRequests("POST", "/mobile/material-transfer/create")
                .get(0).body()).getAsJsonObject();
        assertEquals(205, sent.get("receiverColcodigo").getAsInt());
        JsonObject transfer = sent.getAsJsonArray("transfers").get(0).getAsJsonObject();
        assertEquals(101, transfer.get("senderColcodigo").getAsInt());
        assertEquals("{\"borrowingId\":302,\"quantity\":3.0}", transfer.getAsJsonArray("materials").get(0).toString());
        RecyclerView pending = home.get().findViewById(R.id.pending_transfers_list);
        FuelHost.settle("the pending transfers", () -> rows(pending, R.id.transfer_id).equals(List.of("Repasse #41")));
    }

    @Test
    public void leavingTheScreenWhileATransferIsSentLeavesItCreated() {
        RecyclerView materials = home.get().findViewById(R.id.material_transfer_list);
        FuelHost.settle("the materials", () -> materials.getChildCount() == 5);
        TestHost.finishBackgroundWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        materials.getChildAt(1).performClick();
        ((EditText) materials.getChildAt(1).findViewById(R.id.quantity_input)).setText("1");
        ((AlertDialog) receiverChosen()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The user opens Jornada from the drawer before the server answers.
        ((ListView) home.get().findViewById(R.id.drawer_list_view)).performItemClick(null, 0, 0);
        home.get().getSupportFragmentManager().executePendingTransactions();
        TestHost.finishBackgroundWork();
        TestHost.waitFor("the answer", () -> true);
        assertEquals(1, webservice.getRequests("POST", "/mobile/material-transfer/create").size());
    }

    /** Taps the send button for the ticked materials and finds João by typeahead; returns the receiver dialog. */
    private Dialog receiverChosen() {
        FuelHost.clickViewOf(home.get(), R.id.fab_process_selected);
        Dialog receiver = FuelHost.dialog();
        EditText typeahead = receiver.findViewById(R.id.employee_typeahead);
        typeahead.setText("Jo");
        FuelHost.settle("the suggestions", () -> !webservice.getRequests("GET",
                "/mobile/material-transfer/receiver-employee-typeahead").isEmpty()
                && receiver.findViewById(R.id.employee_loading).getVisibility() == View.GONE);
        typeahead.setText("João Pedro Alves");
        return receiver;
    }

    /** Opens a tab and taps its first transfer; returns the details dialog. */
    private Dialog details(int tab, int listId, String row) {
        ((ViewPager) home.get().findViewById(R.id.viewpager)).setCurrentItem(tab);
        RecyclerView list = home.get().findViewById(listId);
        FuelHost.settle("the transfers", () -> rows(list, R.id.transfer_id).equals(List.of(row)));
        list.getChildAt(0).performClick();
        return FuelHost.dialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void pendingTransferIsSignedOrItsCancellationRefusedAndACompletedOneOffersNoAction() throws Exception {
        TestHost.answer(CANCEL, "{\"ack\": false, \"error\": \"Repasse já efetivado\"}");
        Dialog pending = details(1, R.id.pending_transfers_list, "Repasse #41");
        assertEquals("Status: Aguardando sua assinatura", text(pending, R.id.tv_status));
        assertEquals("Assinar, confirmando recebimento dos materiais", text(pending, R.id.btn_sign));
        pending.findViewById(R.id.btn_sign).performClick();
        FuelHost.press(FuelHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        FuelHost.settle("the signature", () -> !pending.isShowing());
        assertEquals("{\"materialTransferId\":41}", webservice.getRequests("POST", "/mobile/material-transfer/sign").get(0).body());

        Dialog again = details(1, R.id.pending_transfers_list, "Repasse #41");
        again.findViewById(R.id.btn_cancel_transfer).performClick();
        FuelHost.press(FuelHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        FuelHost.settle("the refusal", () -> FuelHost.dialog() instanceof androidx.appcompat.app.AlertDialog
                && FuelHost.dialog().isShowing());
        assertEquals("Erro ao cancelar repasse: Repasse já efetivado", text(FuelHost.dialog(), android.R.id.message));
        assertTrue(again.isShowing());

        Dialog completed = details(2, R.id.completed_transfers_list, "Repasse #38");
        assertEquals("Status: Efetivado", text(completed, R.id.tv_status));
        assertEquals(View.GONE, completed.findViewById(R.id.btn_sign).getVisibility());
        assertEquals(View.GONE, completed.findViewById(R.id.btn_cancel_transfer).getVisibility());
    }
}
