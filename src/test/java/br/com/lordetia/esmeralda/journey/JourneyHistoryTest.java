package br.com.lordetia.esmeralda.journey;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.BuildConfig;
import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.MainActivity;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.gcm.JourneyEditionRequestNotificationUtils;
import br.com.lordetia.esmeralda.gcm.MyFirebaseMessagingService;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.manager.VersionExpired;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberParentActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The journey history by day in the employee's time zone with
 * an edition request made from it, and the list of edition requests, on the stand-in's
 * journey-history and journey-edition-requests answers. The member is the logged-in user (101).
 */
@RunWith(HostRunner.class)
public class JourneyHistoryTest {
    private Application app;
    private WebserviceStandIn webservice;
    private TimeZone phoneZone;
    private ActivityController<TeamMemberParentActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons(RequestManager.class);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Device.setLeasingId(app, 7);
        TMCredentials.save(app, new Gson().fromJson(Files.readString(
                Path.of("stubs/webservice-data/GET/mobile/auth.json")), AuthEntity.class), true);
        webservice = TestHost.webservice();
        phoneZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        TimeZone.setDefault(phoneZone);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void historyShowsDaysInTheEmployeeTimezoneAndSendsAnEditionRequestMadeFromIt() {
        TeamMemberParentActivity member = open(new Intent());
        ((TabLayout) member.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        RecyclerView list = member.findViewById(R.id.journey_history_list);
        TestHost.waitFor("the history", () -> list.getChildCount() == 9);

        assertEquals(List.of("06/05/2024 segunda-feira", "08:00 Início do 1º período", "12:00 Fim do 1º período",
                "13:00 Início do 2º período", "17:05 Fim do 2º período", "18:00 Início do sobreaviso",
                "23:30 Fim do sobreaviso", "03/05 sexta-feira", "08:02 Início do 1º período (relógio de ponto)"), rows(list));
        assertEquals("UTC", webservice.getRequests("GET", "/mobile/journey-history").get(0).queryParam("timezone"));

        list.getChildAt(1).performClick();
        list.getChildAt(6).performClick();
        assertEquals("1 marcação selecionada", ((TextView) member.findViewById(R.id.journey_history_selection_count)).getText());
        member.findViewById(R.id.request_journey_edit).performClick();

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        find(form.getWindow().getDecorView(), Button.class, "Escolher nova data e horário").performClick();
        pick(member, "dateTimePicker", d -> ((DatePickerDialog) d).updateDate(2024, 4, 6));
        pick(member, "timePicker", d -> ((TimePickerDialog) d).updateTime(7, 55));
        find(form.getWindow().getDecorView(), EditText.class, "").setText("Esqueci de marcar na chegada.");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the review", () -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestHost.waitFor("the request", () -> "Solicitação enviada para análise.".equals(ShadowToast.getTextOfLatestToast()));
        ReceivedRequest sent = webservice.getRequests("POST", "/mobile/journey-edition-requests").get(0);
        JsonObject body = new Gson().fromJson(sent.body(), JsonObject.class);
        assertEquals(101, body.get("employeeId").getAsInt());
        assertEquals("Esqueci de marcar na chegada.", body.get("reason").getAsString());
        assertEquals("[{\"journeyId\":9001,\"status\":1,\"oldTimeUtc\":1714993200,\"newTimeUtc\":1714992900}]",
                body.get("entries").toString());
        assertFalse(member.findViewById(R.id.request_journey_edit).isEnabled());
    }

    @Test
    public void historyTheServerRefusesShowsTheRetryView() throws Exception {
        TestHost.answer("GET/mobile/journey-history.json", "{\"ack\": false}");
        try {
            TeamMemberParentActivity member = open(new Intent());
            ((TabLayout) member.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
            TestHost.finishBackgroundWork();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, member.findViewById(R.id.no_connection).getVisibility());
            assertEquals(View.GONE, member.findViewById(R.id.progress_bar_layout).getVisibility());
        } finally {
            TestHost.answer("GET/mobile/journey-history.json", null);
        }
    }

    @Test
    public void refusedRequestsNotificationOpensTheRequestsTabScrolledToIt() {
        MyFirebaseMessagingService.handle(app, Map.of("type", "journey_edition_request", "messageId", "31",
                "body", "{\"id\": 7001, \"journeyId\": 8604, \"employeeId\": 101, \"status\": -1}"));
        Notification refused = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(JourneyEditionRequestNotificationUtils.getNotificationId(31, 8604));
        assertEquals("Solicitação de edição recusada", refused.extras.getCharSequence("android.title").toString());
        Intent tapped = shadowOf(refused.contentIntent).getSavedIntent();
        assertEquals(TeamMemberParentActivity.class.getName(), tapped.getComponent().getClassName());
        screen = Robolectric.buildActivity(TeamMemberParentActivity.class, tapped).setup();
        TestHost.waitFor("the pages", () -> true);
        TeamMemberParentActivity member = screen.get();
        RecyclerView list = member.findViewById(R.id.journey_edition_requests_list);
        TestHost.waitFor("the requests", () -> list.getChildCount() > 0 && list.getAdapter().getItemCount() == 5);
        TestHost.waitFor("the scroll", () -> ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() == 4);

        assertEquals("Solicitações", ((TabLayout) member.findViewById(R.id.sliding_tabs))
                .getTabAt(((androidx.viewpager.widget.ViewPager) member.findViewById(R.id.viewpager)).getCurrentItem()).getText());
        View target = list.getLayoutManager().findViewByPosition(4);
        assertEquals("Recusada", ((TextView) target.findViewById(R.id.request_status)).getText());
        assertEquals("Autorização não encontrada.", ((TextView) target.findViewById(R.id.request_refusal_reason)).getText());
        assertEquals("Solicitado em 30/04/2024 12:00", ((TextView) target.findViewById(R.id.request_created_at)).getText());
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertEquals(0, member.consumeJourneyEditionRequestId());

        // Tapped again once the server's minimum version has expired this build.
        ManagerUtils.getSharedPreferences(app).edit().putInt(MainActivity.PROPERTY_MIN_APP_VERSION, BuildConfig.VERSION_CODE + 1)
                .putLong(MainActivity.PROPERTY_APP_VERSION_EXPIRATION_MILLIS, 0).commit();
        screen.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        screen = Robolectric.buildActivity(TeamMemberParentActivity.class, tapped).setup();
        assertEquals(VersionExpired.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** TeamMemberParentActivity for the user, as the team list opens it. */
    private TeamMemberParentActivity open(Intent intent) {
        intent.setClass(app, TeamMemberParentActivity.class).putExtra("EXTRA_MEMBER_ID", 101);
        screen = Robolectric.buildActivity(TeamMemberParentActivity.class, intent).setup();
        TestHost.waitFor("the pages", () -> true);
        return screen.get();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.subtitle)).getText());
        }
        return rows;
    }

    /** The user sets the picker the app shows under this tag and taps OK. */
    private static void pick(TeamMemberParentActivity member, String tag, java.util.function.Consumer<Dialog> set) {
        TestHost.waitFor(tag, () -> member.getSupportFragmentManager().findFragmentByTag(tag) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) member.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        set.accept(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the pick", () -> true);
    }

    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
