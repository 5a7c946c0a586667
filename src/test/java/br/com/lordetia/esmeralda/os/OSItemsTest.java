package br.com.lordetia.esmeralda.os;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.camera.CameraTimestamp;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMCustomDistanceFieldInfo;
import br.com.lordetia.esmeralda.data.TMCustomEventFieldInfo;
import br.com.lordetia.esmeralda.data.TMCustomFields;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.temp_rory.os.OSItemParentActivity;
import br.com.lordetia.esmeralda.temp_rory.os.activities.DisplayImageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PostscriptData;
import br.com.lordetia.esmeralda.widgets.FloatNumberPicker;
import br.com.lordetia.esmeralda.widgets.ScannableEditText;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static br.com.lordetia.esmeralda.os.OSHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What is filled in on an OS in execution: quantities, serial numbers, extra items, fields, media. */
@RunWith(HostRunner.class)
public class OSItemsTest {
    private Application app;
    private WebserviceStandIn webservice;
    private ActivityController<OSItemParentActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = signedInWithOSList();
        webservice = TestHost.webservice();
        teamInJourney(app);
        screen = openOS(app, 9001);
        checkIn(screen);
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
        restoreTeam();
    }

    /** Selects the tab with that title and gives its page's view. */
    private View tab(String title) {
        TabLayout tabs = screen.get().findViewById(R.id.sliding_tabs);
        ViewPager pager = screen.get().findViewById(R.id.viewpager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                pager.setCurrentItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).requireView();
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Opens the quantity dialog of a list item and sets the quantity, as the picker does. */
    private static AlertDialog edit(View page, String item, float quantity) {
        click(row(page.findViewById(R.id.list), R.id.name, item), R.id.edit_wrapper);
        AlertDialog dialog = dialog();
        ((FloatNumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(quantity);
        return dialog;
    }

    /** Types a serial number in a row of the quantity dialog. */
    private static void serial(AlertDialog dialog, int index, String serial) {
        RecyclerView serials = dialog.findViewById(R.id.serialNumberList);
        layOut(serials);
        ((ScannableEditText) serials.getChildAt(index).findViewById(androidx.core.R.id.text)).setText(serial);
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quantitiesSerialNumbersAndExtraItemsAreStoredAndSentInTheSummary() {
        View activities = tab("Atividades");
        confirm(edit(activities, "Lançamento de cabo drop", 25.5f));
        assertEquals("Quantidade Realizada: 25.5 m", ((TextView) row(activities.findViewById(R.id.list),
                R.id.name, "Lançamento de cabo drop").findViewById(R.id.quantity)).getText().toString());

        AlertDialog ont = edit(tab("Materiais Utilizados"), "ONT GPON", 2);
        serial(ont, 1, "ZTEG12345678");
        confirm(ont);
        assertEquals("Erro", String.valueOf(shadowOf(dialog()).getTitle()));
        assertTrue(ont.isShowing());
        serial(ont, 1, "ZTEG87654321");
        confirm(ont);
        AlertDialog modem = edit(tab("Materiais Recuperados"), "Modem ADSL antigo", 1);
        serial(modem, 0, "ADSL0001");
        confirm(modem);

        View extras = tab("Materiais Extras Utilizados");
        for (String name : new String[]{"Conector SC/APC", "Fita isolante"}) {
            click(extras, R.id.add_item);
            ((EditText) dialog().findViewById(R.id.nameEditText)).setText(name);
            ((FloatNumberPicker) dialog().findViewById(R.id.numberPicker)).setValue(4);
            confirm(dialog());
        }
        confirm(edit(extras, "Fita isolante", 2));
        click(row(extras.findViewById(R.id.list), R.id.name, "Conector SC/APC"), R.id.delete_wrapper);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(row(extras.findViewById(R.id.list), R.id.name, "Conector SC/APC"));

        click(tab("Detalhes"), R.id.pause_button);
        AlertDialog reason = dialog();
        ((Spinner) reason.findViewById(R.id.reason)).setSelection(1);
        confirm(reason);
        changeParameters(screen.get());

        TestHost.waitFor("the summary", () -> sent(webservice, "/mobile/service-order/9001/summary").contains("3"));
        JsonObject summary = webservice.getRequests("POST", "/mobile/service-order/9001/summary").stream()
                .map(r -> JsonParser.parseString(r.body()).getAsJsonObject())
                .filter(s -> s.has("event")).findFirst().get();
        assertEquals("[{\"id\":302,\"quantity\":25.5}]", summary.get("activities").toString());
        assertEquals("[{\"id\":501,\"quantity\":2.0,\"serialNumberList\":[{\"serialNumber\":\"ZTEG12345678\"},"
                + "{\"serialNumber\":\"ZTEG87654321\"}]}]", summary.get("materials").toString());
        assertEquals("[{\"id\":511,\"quantity\":1.0,\"serialNumberList\":[{\"serialNumber\":\"ADSL0001\"}]}]",
                summary.get("recoveredMaterials").toString());
        assertEquals("[{\"name\":\"Fita isolante\",\"quantity\":2.0}]", summary.get("extraMaterials").toString());
    }

    private CustomFieldData stored(String name) {
        return TMCustomFields.getFieldByName(app, screen.get().getInfo().getMainData().getId(), name);
    }

    @Test
    public void customFieldsOfEachKindAreValidatedStoredAndResetToTheirDefaults() throws Exception {
        View page = tab("Dados da instalação");
        RecyclerView fields = page.findViewById(R.id.fieldsList);
        EditText speed = row(fields, R.id.fieldName, "Velocidade contratada (Mb) *").findViewById(R.id.fieldValue);
        assertEquals("500", speed.getText().toString());
        speed.setText("50");
        assertEquals("Valor mínimo permitido: 100", String.valueOf(speed.getError()));
        EditText note = row(fields, R.id.fieldName, "Observação do cliente").findViewById(R.id.fieldValue);
        note.setText("ok");
        assertEquals("Este campo necessita de pelo menos 5 caracteres.", String.valueOf(note.getError()));
        assertEquals("Confira antes de finalizar", ((TextView) row(fields, R.id.name, "Conferência")
                .findViewById(R.id.subtitle)).getText().toString());

        // Option fields: "Subterrânea" hides the pole's height; the multi-select keeps what is ticked.
        assertNotNull(row(fields, R.id.fieldName, "Altura do poste (m) *"));
        ((Spinner) row(fields, R.id.fieldName, "Tipo de instalação *").findViewById(R.id.fieldValueSelect)).setSelection(1);
        assertNull(row(fields, R.id.fieldName, "Altura do poste (m) *"));
        click(row(fields, R.id.fieldName, "Itens entregues"), R.id.selected_options_text);
        ListView options = dialog().getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).equals("Roteador")) options.performItemClick(null, i, i);
        }
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Roteador", stored("Itens entregues").getValue());
        row(fields, R.id.txt_name, "Roteador configurado").performClick();
        assertEquals("1", stored("Roteador configurado").getValue());

        // Two events at two places give the distance field its straight and its road distance.
        click(row(fields, R.id.event_button, "Chegada ao poste"), R.id.event_button);
        fix(app, OSHost.LAT + 0.0015, OSHost.LNG);
        click(row(fields, R.id.event_button, "Chegada à residência"), R.id.event_button);
        View distance = row(fields, R.id.name, "Distância poste-residência");
        assertEquals("Distância Linear: 166 m", ((TextView) distance.findViewById(R.id.distance)).getText().toString());
        click(row(fields, R.id.event_button, "Chegada ao poste\nEvento Registrado"), R.id.event_button); // kept as first registered
        assertEquals("O Evento \"Chegada ao poste\" já foi registrado anteriormente.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TMCustomEventFieldInfo.getList(DBHelper.getInstance(app).getReadableDatabase(),
                List.of(stored("Chegada ao poste"))).size());
        distance.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog().findViewById(R.id.fetch_road_distance_btn).performClick();
        TestHost.waitFor("the road distance", () -> TMCustomDistanceFieldInfo.getRoadDistance(app, 711) != null);
        assertEquals("Distância Viária: 230 m", ((TextView) dialog().findViewById(R.id.road_distance)).getText().toString());
        assertEquals("-23.5558,-46.6623", webservice.getRequests("GET", "/mobile/directions-distance").get(0).queryParam("origin"));

        // The photo field takes the camera's photo, kept in the field's folder and uploaded.
        row(fields, R.id.description, "Foto da fachada").performClick();
        press(AlertDialog.BUTTON_POSITIVE); // "Tirar foto"
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(jpeg(app, "camera.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(stored("Foto da fachada").getValue()).isFile());
        TestHost.waitFor("the field's photo", () -> webservice.getRequests().stream()
                .anyMatch(r -> r.path().matches("/mobile/service-order/9001/.*file/\\d+")));

        click(page, R.id.reset_button);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("500", stored("Velocidade contratada (Mb)").getValue());
        assertEquals("", stored("Itens entregues").getValue());
        assertEquals("0", stored("Roteador configurado").getValue());
    }

    /** The photo editor as the media page opens it; it ends with its Concluir or Excluir button. */
    private void editor(Consumer<DisplayImageActivity> button) {
        ShadowActivity.IntentForResult opened = shadowOf(screen.get()).getNextStartedActivityForResult();
        DisplayImageActivity editor = opened(Robolectric.buildActivity(DisplayImageActivity.class, opened.intent).setup()).get();
        button.accept(editor);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen.get()).receiveResult(opened.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone has an app that views the files other apps share with it. */
    private void textViewerInstalled() throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.TextViewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, view);
    }

    /** Mídias' add button, "Tirar foto", the camera's photo: the editor opens on it. */
    private View takePhoto() throws Exception {
        View media = tab("Mídias");
        click(media, R.id.add_item);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(CameraTimestamp.class.getName(), camera.getComponent().getClassName());
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(jpeg(app, "camera.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        return media;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEGs, as the camera and the photo editor handle them
    public void mediaNotesAndAttachmentsOfTheOS() throws Exception {
        View media = takePhoto();
        editor(e -> {
            ((EditText) e.findViewById(R.id.comment)).setText("Fachada do prédio");
            e.onConcludeClicked(null);
        });
        int id = screen.get().getInfo().getMainData().getId();
        assertEquals("Fachada do prédio", TMOS.getOSItem(app, id).getPhotoDataList().get(0).getDescription());
        TestHost.waitFor("the upload and the description", () ->
                !webservice.getRequests("POST", "/mobile/service-order/9001/photo-edit-description").isEmpty()
                        && webservice.getRequests().stream().anyMatch(r -> r.path().matches("/mobile/service-order/9001/.*file/\\d+")));
        ExpandableListView photos = media.findViewById(R.id.lvExp);
        View photo = photos.getExpandableListAdapter().getChildView(0, 0, true, null, photos);
        assertEquals("Fachada do prédio", ((TextView) photo.findViewById(R.id.description)).getText().toString());
        photo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor(e -> {
            e.findViewById(R.id.excludeImg).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
        });
        assertTrue(TMOS.getOSItem(app, id).getPhotoDataList().isEmpty());
        TestHost.waitFor("the delete", () -> !webservice.getRequests("DELETE", "/mobile/service-order/9001/photo").isEmpty());

        View notes = tab("Observações");
        click(notes, R.id.add_postscript);
        ((EditText) shadowOf(dialog()).getView()).setText("Cliente ausente às 10h");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Cliente pediu instalação na sala.", "Cliente ausente às 10h"),
                TMOS.getOSItem(app, id).getPostscriptList().stream().map(PostscriptData::getText).collect(Collectors.toList()));

        View attachments = tab("Anexos");
        ListView files = attachments.findViewById(R.id.list);
        TestHost.waitFor("the download", () -> TMOS.getOSItem(app, id).getAttachmentList().get(0).getFile(app).length() == 85);
        textViewerInstalled();
        shadowOf(screen.get()).clearNextStartedActivities();
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        Intent viewer = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        try (InputStream opened = app.getContentResolver().openInputStream(viewer.getData())) {
            assertTrue(new String(opened.readAllBytes(), StandardCharsets.UTF_8).startsWith("Rua Augusta, 1500"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scheduleIsEditedAfterAFreshPhoto() throws Exception {
        click(tab("Detalhes"), R.id.os_main_edit_schedule_time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("É necessário anexar uma imagem de comprovação antes de editar o Agendamento.", message(dialog()));
        assertEquals("Mídias", String.valueOf(((TabLayout) screen.get().findViewById(R.id.sliding_tabs))
                .getTabAt(((ViewPager) screen.get().findViewById(R.id.viewpager)).getCurrentItem()).getText()));

        takePhoto();
        editor(e -> e.onConcludeClicked(null));
        click(tab("Detalhes"), R.id.os_main_edit_schedule_time);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 0);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int id = screen.get().getInfo().getMainData().getId();
        TestHost.waitFor("the new schedule", () -> TMOS.getMainData(app, id).getStartScheduleTime() != 0);
        WebserviceStandIn.ReceivedRequest sent = webservice.getRequests("POST", "/mobile/service-order/9001/os_update_schedule_time").get(0);
        long start = TMOS.getMainData(app, id).getStartScheduleTime();
        assertEquals(List.of("5001", Long.toString(start), Long.toString(start + 30 * 60000)),
                List.of(sent.form().get("osId"), sent.form().get("startScheduleTime"), sent.form().get("endScheduleTime")));
    }
}
