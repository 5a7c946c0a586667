package br.com.lordetia.esmeralda.score;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The score entry of HomeActivity's drawer on the stand-in's
 * team-score answer.
 */
@RunWith(HostRunner.class)
public class ScoreTest {
    private Application app;
    private WebserviceStandIn webservice;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        app = TestHost.signedInPhone();
        webservice = TestHost.webservice();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        home.pause().stop().destroy();
        TestHost.answer("GET/mobile/team-score@month=1&year=2024.json", null);
        TestHost.answer("GET/mobile/team-score@month=2&year=2024.json", null);
    }

    @Test
    public void scoreOfTheCurrentMonthIsShownAndAnotherPeriodIsPickedAndConsulted() {
        openScore();
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(DateTimeUtils.now(app));
        ReceivedRequest first = scoreRequest(0);
        assertEquals(List.of(String.valueOf(today.get(Calendar.MONTH) + 1), String.valueOf(today.get(Calendar.YEAR))),
                List.of(first.queryParam("month"), first.queryParam("year")));
        assertEquals(List.of("Carlos Eduardo Souza 1.234,50", "Mariana Lima 987,25", "João Pedro Alves 0,00"), shown());

        pickPeriod(5, 2024);
        assertEquals("maio de 2024", ((Button) home.get().findViewById(R.id.score_period)).getText());
        ReceivedRequest picked = scoreRequest(1);
        assertEquals(List.of("5", "2024"), List.of(picked.queryParam("month"), picked.queryParam("year")));
        TestHost.waitFor("the result", () -> visible(R.id.score_result));
    }

    @Test
    public void emptyAndFailedPeriodsShowTheirPanelsAndRetryConsultsAgain() throws Exception {
        TestHost.answer("GET/mobile/team-score@month=1&year=2024.json", "{\"ack\": true, \"employees\": []}");
        TestHost.answer("GET/mobile/team-score@month=2&year=2024.json", "{\"$status\": 500, \"message\": \"indisponível\"}");
        openScore();
        scoreRequest(0);

        pickPeriod(1, 2024);
        TestHost.waitFor("the empty panel", () -> visible(R.id.score_empty));
        pickPeriod(2, 2024);
        TestHost.waitFor("the error panel", () -> visible(R.id.score_error));

        TestHost.answer("GET/mobile/team-score@month=2&year=2024.json", null);
        home.get().findViewById(R.id.score_retry).performClick();
        TestHost.waitFor("the result", () -> visible(R.id.score_result) && shown().size() == 3);
        assertEquals(4, webservice.getRequests("GET", "/mobile/team-score").size());
    }

    /** The user taps the drawer's score entry (position 7). */
    private void openScore() {
        ListView drawer = home.get().findViewById(R.id.drawer_list_view);
        drawer.performItemClick(drawer.getAdapter().getView(7, null, drawer), 7, 7);
        TestHost.waitFor("the score list", () -> home.get().findViewById(R.id.score_list) != null && visible(R.id.score_result));
    }

    /** The period dialog, set and confirmed as the user would. */
    private void pickPeriod(int month, int year) {
        home.get().findViewById(R.id.score_period).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.score_month)).setValue(month);
        ((NumberPicker) dialog.findViewById(R.id.score_year)).setValue(year);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the consult", () -> !visible(R.id.score_loading));
    }

    private ReceivedRequest scoreRequest(int index) {
        TestHost.waitFor("the score request", () -> webservice.getRequests("GET", "/mobile/team-score").size() > index);
        return webservice.getRequests("GET", "/mobile/team-score").get(index);
    }

    private boolean visible(int id) {
        return home.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> shown() {
        RecyclerView list = home.get().findViewById(R.id.score_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.score_employee_name)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.score_employee_total)).getText());
        }
        return rows;
    }
}
