package br.com.lordetia.esmeralda.widgets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other widgets, each in the layout or the way the screens that use it set it up. */
@RunWith(HostRunner.class)
public class WidgetsTest {
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity screen;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        screen = controller.get();
    }

    @Test
    public void helpButtonShowsItsTooltipAndEmptyListItsTextInCapitals() {
        screen.setContentView(R.layout.fragment_fuel_os_data); // the fuel request's OS list
        HelpButton add = screen.findViewById(R.id.add);
        ImageView icon = add.findViewById(R.id.tooltip);
        List<View> clicked = new ArrayList<>();
        add.setOnClickListener(clicked::add);

        ((Button) add.findViewById(R.id.button)).performClick();
        icon.performClick();

        assertEquals(1, clicked.size());
        assertEquals("Adicionar OS", ((Button) add.findViewById(R.id.button)).getText().toString());
        PopupWindow tooltip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        assertEquals("Adiciona o número de uma Ordem de Serviço atendida com este abastecimento.",
                ((TextView) tooltip.getContentView().findViewById(R.id.tooltip_text)).getText().toString());
        assertEquals(new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());
        tooltip.dismiss();
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());
        assertEquals("NENHUMA OS ADICIONADA",
                ((TextView) screen.findViewById(R.id.empty_list_text)).getText().toString());
    }

    @Test
    public void multiSelectShowsTheCheckedOptionsAndClearAllUnchecksThemWithoutClosing() {
        screen.setContentView(R.layout.list_item_custom_field); // an OS custom field
        MultiSelect field = screen.findViewById(R.id.multiSelectCustomField);
        TextView text = field.findViewById(R.id.selected_options_text);
        List<Set<String>> changes = new ArrayList<>();
        field.setDialogTitle("Equipamentos");
        field.setOptions(new LinkedHashSet<>(List.of("Roteador", "ONU", "Cabo")));
        field.setSelectedOptions(Set.of("ONU", "Antena"));
        field.setOnSelectedOptionsChangeListener(selected -> changes.add(Set.copyOf(selected)));
        assertEquals("ONU", text.getText().toString());

        text.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        options.performItemClick(null, 0, 0);
        assertEquals(Set.of("Roteador", "ONU"), changes.get(0));
        assertEquals(Set.of("Roteador", "ONU"), Set.of(text.getText().toString().split(", ")));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("", text.getText().toString());
        assertFalse(options.isItemChecked(0));
    }

    @Test
    public void dateThenTimeGiveTheInstantAndAWallTimeTheZoneSkipsIsRefused() {
        TimeZone saoPaulo = TimeZone.getTimeZone("America/Sao_Paulo");
        List<Object> answers = new ArrayList<>();

        pick(saoPaulo, 2018, 10, 4, 14, 5, answers); // the OS schedule edition picks a date, then a time
        pick(saoPaulo, 2018, 10, 4, 0, 30, answers); // clocks went from 00:00 to 01:00 that day

        assertEquals(ZonedDateTime.of(2018, 11, 4, 14, 5, 0, 0, ZoneId.of("America/Sao_Paulo"))
                .toInstant().toEpochMilli(), answers.get(0));
        assertEquals("A data/hora selecionada não existe no fuso oficial.", answers.get(1));

        DateTimePickerDialog.create(screen, System.currentTimeMillis(), saoPaulo, answers::add, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate(); // rotations while the date picker, then the time picker shows: each closes
        screen = controller.get();
        DateTimePickerDialog.create(screen, System.currentTimeMillis(), saoPaulo, answers::add, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(2, answers.size());
    }

    @Test
    public void floatNumberPickerBindsTheHundredthsToTheChosenUnit() {
        FloatNumberPicker quantity = new FloatNumberPicker(screen); // as the quantity dialog has it
        List<Float> values = new ArrayList<>();
        quantity.setMinValue(1.5f);
        quantity.setMaxValue(3.2f);
        quantity.setValue(1.5f);
        quantity.setOnValueChangedListener((before, after) -> values.add(after));

        quantity.getUnitEditText().setText("3");

        assertEquals(3.2f, quantity.getValue(), 0.001f);
        assertEquals(3.2f, values.get(values.size() - 1), 0.001f);
        quantity.getUnitEditText().setText("2");
        quantity.getDecimalEditText().setText("75");
        assertEquals(2.75f, quantity.getValue(), 0.001f);
    }

    @Test
    public void chronometerCountsDownFromItsBaseInItsFormat() {
        CustomChronometer chronometer = new CustomChronometer(screen); // the OS time to its start
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(chronometer);
        chronometer.setFormat("Faltam %s");
        chronometer.setCountDown(true);
        chronometer.setBase(61_000);
        chronometer.start();
        assertEquals("Faltam 1 minuto e 1 segundo", chronometer.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Faltam 59 segundos", chronometer.getText().toString());
        chronometer.stop();
    }

    @Test
    public void delayAutoCompleteFiltersOnlyOnceTypingPauses() {
        DelayAutoCompleteTextView field = new DelayAutoCompleteTextView(screen, null); // a CTO field
        ProgressBar loading = new ProgressBar(screen);
        loading.setVisibility(View.GONE);
        ArrayAdapter<String> ctos = new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1,
                List.of("CTO-101", "CTO-102", "CEO-9"));
        field.setAdapter(ctos);
        field.setThreshold(3);
        field.setLoadingIndicator(loading);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(field);

        field.setText("CTO");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        field.setText("CTO-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(3, ctos.getCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(2, ctos.getCount());
    }

    @Test
    public void dialogGoesAwayWithItsScreen() {
        AlertDialog dialog = new CustomDialogBuilder(screen).create("Localização Desatualizada", "Vá a um local aberto.",
                "Fechar", null, null, null);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        controller.pause().stop().destroy();

        assertFalse(dialog.isShowing());
    }

    @Test
    public void expandableTextCollapsesLongTextAndExpandsOnRequest() {
        screen.setContentView(R.layout.postscript_item); // an OS postscript, 3 lines at most
        ExpandableTextView content = screen.findViewById(R.id.content);
        TextView text = (TextView) content.getChildAt(0);
        TextView toggle = (TextView) content.getChildAt(1);

        content.setText("Cliente pediu para ligar antes.\nPortão azul.\nCachorro bravo.\nChave com o zelador.\nVolta às 14h.");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, text.getMaxLines());
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals("Ver mais", toggle.getText().toString());
        toggle.performClick();
        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
        assertEquals("Ver menos", toggle.getText().toString());
    }

    /** Opens the date picker at the given zone, sets the date, then sets the time it chains to. */
    private void pick(TimeZone zone, int year, int month, int day, int hour, int minute, List<Object> answers) {
        DateTimePickerDialog.create(screen, System.currentTimeMillis(), zone, answers::add, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
