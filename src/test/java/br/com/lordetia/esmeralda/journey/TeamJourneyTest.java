package br.com.lordetia.esmeralda.journey;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.camera.facedetection.Constants;
import br.com.lordetia.esmeralda.camera.facedetection.OpenCV;
import br.com.lordetia.esmeralda.data.TMBlockedJourney;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMExtraJourney;
import br.com.lordetia.esmeralda.data.TMJourney;
import br.com.lordetia.esmeralda.data.TMJourneyProfile;
import br.com.lordetia.esmeralda.data.TMStandbyScheduling;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.data.TMUser;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.rest.models.JourneyProfileInfo;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn;
import br.com.lordetia.esmeralda.stubs.WebserviceStandIn.ReceivedRequest;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberExtraFragment;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberFragment;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberParentActivity;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberStandardFragment;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberStandbyFragment;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The team list, marking a journey, reminders and automatic marks, the checks a mark passes through and the journey-error notifications, on the stand-in's
 * team_members.v2 and journey_profile.v2. The phone's clock is set through its time zone.
 */
@RunWith(HostRunner.class)
public class TeamJourneyTest {
    private static final String TEAM = "stubs/webservice-data/GET/mobile/team_members.v2.json";

    private Application app;
    private WebserviceStandIn webservice;
    private TimeZone phoneZone;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestHost.signedInPhone();
        webservice = TestHost.webservice();
        phoneZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        TimeZone.setDefault(phoneZone);
        TestHost.answer("GET/mobile/team_members.v2.json", Files.readString(Path.of(TEAM)));
        TestHost.answer("POST/mobile/report_journey.json", null);
    }

    @Test
    public void journeyEntrySyncsTheTeamAndListsEachMemberWithTheStatusOfItsLastMark() {
        ListView list = home().findViewById(R.id.jornada_team_list);

        assertEquals(List.of("João Pedro Alves: Fora de jornada", "Mariana Lima: Sobreaviso",
                "Carlos Eduardo Souza: Fora de jornada"), rows(list));
        assertEquals(List.of(201, 202, 203), TMUser.get(app).stream().map(u -> u.getId()).sorted().collect(Collectors.toList()));
        assertNotNull(TMExtraJourney.getCurrentExtraJourney(app, 102, 1715040000000L));
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        assertNotNull(TMStandbyScheduling.getStandbySchedulingInGivenTime(app, 102, 1715029200000L));
        assertTrue(TMJourneyProfile.getProfileOptions(app, 102, 1).contains("biometry"));
        assertTrue(TMJourneyProfile.getProfileOptions(app, 103, 64).contains("everyExtra"));
    }

    @Test
    public void startCardMarksTheJourneyReportsItAndArmsTheReminders() {
        phoneClockAt(8, 0);
        TeamMemberParentActivity member = openMember("Carlos Eduardo Souza");
        assertEquals(List.of("Jornada", "Terceiro Turno", "Sobreaviso", "Histórico", "Solicitações"), tabs(member));

        card(member, TeamMemberStandardFragment.class, R.id.start_journey).performClick();

        assertEquals("Jornada registrada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, TMJourney.getLastJourneyData(app, 101).getStatus());
        assertEquals("Em jornada", member.getSupportActionBar().getSubtitle());
        ReceivedRequest report = report(r -> r.path().equals("/mobile/report_journey"));
        assertEquals("101", report.form().get("teamMembersId"));
        assertEquals("1", report.form().get("status"));
        assertEquals("-23.55", report.form().get("latitude"));
        assertEquals(List.of("AutomaticJourneyAlarm", "JourneyEndReminder", "LunchStartReminder"), alarms(101));
        assertEquals(0.3f, card(member, TeamMemberStandardFragment.class, R.id.start_journey).getAlpha(), 0);
        assertEquals(1f, card(member, TeamMemberStandardFragment.class, R.id.start_lunch).getAlpha(), 0);
    }

    @Test
    public void faceCheckResultMarksTheJourneyAndUploadsItsPhoto() throws Exception {
        phoneClockAt(8, 0);
        TeamMemberParentActivity member = openMember("Mariana Lima");

        card(member, TeamMemberStandardFragment.class, R.id.start_journey).performClick();

        Intent faceCheck = shadowOf(member).getNextStartedActivityForResult().intent;
        assertEquals(OpenCV.class.getName(), faceCheck.getComponent().getClassName());
        assertEquals(1, faceCheck.getIntExtra(Constants.EXTRA_STATUS_ID, -1));
        assertEquals(21, TMJourney.getLastJourneyData(app, 102).getStatus());

        byte[] photo = new byte[5000];
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 7);
        File file = new File(app.getFilesDir(), "face.jpg");
        Files.write(file.toPath(), photo);
        Intent result = new Intent()
                .putExtra(Constants.EXTRA_STATUS_ID, faceCheck.getIntExtra(Constants.EXTRA_STATUS_ID, -1))
                .putExtra(Constants.EXTRA_IMAGE_PATH, file.getPath())
                .putExtra(Constants.EXTRA_JUSTIFICATION, faceCheck.getStringExtra(Constants.EXTRA_JUSTIFICATION));
        shadowOf(member).receiveResult(faceCheck, android.app.Activity.RESULT_OK, result);

        assertEquals(1, TMJourney.getLastJourneyData(app, 102).getStatus());
        ReceivedRequest upload = report(r -> r.path().equals("/mobile/report_journey/file"));
        assertEquals("102", upload.form().get("teamMembersId"));
        report(r -> r.path().matches("/mobile/report_journey/file/\\d+") && Arrays.equals(photo, uploaded(r)));
    }

    @Test
    public void remindersAndTheAutomaticEndFireAtTheTimesOfTheProfile() {
        phoneClockAt(8, 0);
        TeamMemberParentActivity member = openMember("Carlos Eduardo Souza");
        card(member, TeamMemberStandardFragment.class, R.id.start_journey).performClick();

        assertEquals(4 * HOUR - 10 * MINUTE, alarm(101, "LunchStartReminder").triggerAtTime - SystemClock.elapsedRealtime(), MINUTE);
        assertEquals(8 * HOUR - 15 * MINUTE, alarm(101, "JourneyEndReminder").triggerAtTime - SystemClock.elapsedRealtime(), MINUTE);
        assertEquals(8 * HOUR + 30 * MINUTE, alarm(101, "AutomaticJourneyAlarm").triggerAtTime - SystemClock.elapsedRealtime(), MINUTE);

        alarmManager().fireAlarm(alarm(101, "LunchStartReminder"));
        assertEquals("Atenção ao início do almoço", notification(10500000 + 101));
        member.getMember().changeStatus(app, 2, DateTimeUtils.now(app), null, false, null);
        assertEquals(List.of("LunchEndReminder"), alarms(101));
        assertEquals(HOUR - 10 * MINUTE, alarm(101, "LunchEndReminder").triggerAtTime - SystemClock.elapsedRealtime(), MINUTE);
        member.getMember().changeStatus(app, 3, DateTimeUtils.now(app), null, false, null);
        assertTrue(alarms(101).containsAll(List.of("AutomaticJourneyAlarm", "JourneyEndReminder")));
        alarmManager().fireAlarm(alarm(101, "AutomaticJourneyAlarm"));
        assertEquals("Jornada encerrada automaticamente", notification(PIConstants.AUTOMATIC_JOURNEY_NOTIFICATION_PREFIX + 101));
        assertEquals(0, TMJourney.getLastJourneyData(app, 101).getStatus());
        assertEquals(List.of(), alarms(101));
        assertEquals("true", report(r -> "0".equals(r.form().get("status"))).form().get("automatic"));
    }

    @Test
    public void dailyCheckReportsTheUnrealizedDaysAndItsNotificationOpensTheJourneyErrorDialog() {
        phoneClockAt(10, 0);
        home();
        ShadowAlarmManager.ScheduledAlarm daily = alarmManager().getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getIntExtra("intent_member_extra", -1) == 102)
                .findFirst().get();
        alarmManager().fireAlarm(daily);

        ReceivedRequest sent = report(r -> r.path().equals("/mobile/unrealized_journeys"));
        assertEquals("102", sent.form().get("employeeId"));
        long days = ChronoUnit.DAYS.between(Instant.ofEpochMilli(1715029200000L).atZone(ZoneId.systemDefault()).toLocalDate(),
                Instant.ofEpochMilli(DateTimeUtils.now(app)).atZone(ZoneId.systemDefault()).toLocalDate()) - 1;
        assertEquals(String.valueOf(days), sent.form().get("missingJourneyDays"));
        assertJourneyErrorDialog(10800000 + 102, "Mariana Lima", "Há dias de jornada sem marcação.");
    }

    @Test
    public void reportTheServerFlagsOpensTheJourneyErrorDialogFromItsNotification() throws Exception {
        TestHost.answer("POST/mobile/report_journey.json", "{\"ack\": true, \"issue\": true, \"description\": \"Marcação fora da área.\"}");
        phoneClockAt(8, 0);
        card(openMember("Carlos Eduardo Souza"), TeamMemberStandardFragment.class, R.id.start_journey).performClick();
        report(r -> r.path().equals("/mobile/report_journey"));

        assertJourneyErrorDialog(10200000 + 101, "Carlos Eduardo Souza", "Marcação fora da área.");
    }

    @Test
    public void cardsRefuseMarksOutsideTheScheduleBeforeTheMinimumIntervalOrWhileSuspended() throws Exception {
        phoneClockAt(7, 30);
        TeamMemberParentActivity member = openMember("Carlos Eduardo Souza");
        card(member, TeamMemberStandardFragment.class, R.id.start_journey).performClick();
        assertEquals("Aguarde até as 07:45 para iniciar jornada", ShadowToast.getTextOfLatestToast());

        phoneClockAt(8, 20);
        card(member, TeamMemberStandardFragment.class, R.id.start_journey).performClick();
        assertEquals("Não é possível iniciar jornada após as 08:15", ShadowToast.getTextOfLatestToast());

        card(member, TeamMemberExtraFragment.class, R.id.start_journey).performClick();
        assertEquals("Não é possível iniciar o Terceiro Turno antes de realizar uma Jornada Convencional",
                ShadowToast.getTextOfLatestToast());
        assertNull(TMJourney.getLastJourneyData(app, 101));

        phoneClockAt(8, 0);
        card(member, TeamMemberStandardFragment.class, R.id.start_journey).performClick();
        card(member, TeamMemberStandardFragment.class, R.id.start_lunch).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Aguarde (1 minuto|\\d+ segundos)"));
        card(member, TeamMemberExtraFragment.class, R.id.start_journey).performClick();
        assertEquals(11, TMJourney.getLastJourneyData(app, 101).getStatus());
        assertEquals(2 * HOUR - 15 * MINUTE, alarm(101, "ExtraJourneyEndReminder").triggerAtTime - SystemClock.elapsedRealtime(), MINUTE);

        member = openMember("João Pedro Alves");
        card(member, TeamMemberStandardFragment.class, R.id.start_journey).performClick();
        assertEquals("Você não possui nenhuma convocação aceita para hoje.", ShadowToast.getTextOfLatestToast());

        TestHost.answer("GET/mobile/team_members.v2.json", Files.readString(Path.of(TEAM)).replace("\"id\": 102,",
                "\"id\": 102, \"blockedJourney\": {\"id\": 1, \"startDate\": 0, \"endDate\": 1893456000000},"));
        member = openMember("Mariana Lima");
        TestHost.waitFor("the block", () -> TMBlockedJourney.isJourneyBlockedRightNow(app, 102));
        card(member, TeamMemberStandardFragment.class, R.id.start_journey).performClick();
        assertEquals("Jornada suspensa até " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(1893456000000L)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void standbyStartOffersTheMembersWhoMayJoinItAndMarksTheOnesKept() {
        TeamMemberParentActivity member = openMember("Mariana Lima");
        assertEquals(List.of("Jornada", "Sobreaviso", "Histórico", "Solicitações"), tabs(member));

        card(member, TeamMemberStandbyFragment.class, R.id.end_journey).performClick();
        assertEquals(20, TMJourney.getLastJourneyData(app, 102).getStatus());
        card(member, TeamMemberStandbyFragment.class, R.id.start_journey).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("Carlos Eduardo Souza", dialog.getListView().getItemAtPosition(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the marks", () -> true);

        assertEquals(21, TMJourney.getLastJourneyData(app, 102).getStatus());
        assertEquals(21, TMJourney.getLastJourneyData(app, 101).getStatus());
        assertNull(TMJourney.getLastJourneyData(app, 103));
    }

    @Test
    public void profileFollowsTheWeekdayAndTheLastMarksDecideTimesStatusAndFaceCheck() {
        String day = "{\"firstPeriod\":{\"start\":{\"time\":\"08:00\"},\"finish\":{\"time\":\"12:00\"}},"
                + "\"secondPeriod\":{\"start\":{\"time\":\"13:00\"},\"finish\":{\"time\":\"17:00\"}},"
                + "\"maxIntervalDuration\":60,\"registerJourneyInAppAllowed\":{\"biometry\":"
                + "{\"biometryBetweenPeriods\":false,\"standbyBiometry\":true}}}";
        String night = "{\"firstPeriod\":{\"start\":{\"time\":\"22:00\"},\"finish\":{\"time\":\"02:00\",\"nextDay\":true}}}";
        TMJourneyProfile.save(app, List.of(new Gson().fromJson("[{id:1,days:2,members:[500],jsonOptions:'{\"hasJourney\":" + night
                + "}'},{id:2,days:125,members:[500,501,502],jsonOptions:'{\"hasJourney\":" + day + "}'}]",
                JourneyProfileInfo[].class)));
        TeamMembersEntity weekly = member(500), worked = member(501), lunched = member(502);
        assertEquals(4 * HOUR, weekly.getJourneyProfile(app, Calendar.MONDAY).getWorkingTime(app));
        assertEquals(8 * HOUR, weekly.getJourneyProfile(app, Calendar.SUNDAY).getWorkingTime(app));
        assertEquals(8 * HOUR, weekly.getJourneyProfile(app, Calendar.SATURDAY).getWorkingTime(app));

        long now = DateTimeUtils.now(app);
        mark(501, 1, now - 5 * HOUR);
        mark(501, 2, now - 4 * HOUR);
        mark(501, 3, now - 3 * HOUR);
        assertEquals(4 * HOUR, worked.getWorkingTimeLeft(app), 5000);
        TeamMembersEntity.JourneyProfile profile = worked.getJourneyProfile(app);
        assertTrue(profile.needBiometry(1) && profile.needBiometry(20) && !profile.needBiometry(2));

        mark(502, 1, now - 3 * HOUR);
        mark(502, 2, now - 2 * HOUR);
        assertEquals(0, lunched.getLastJourney(app).getStatus());
        assertEquals(now - HOUR, lunched.getLastJourney(app).getEpoch());
        assertTrue(lunched.isJourneyAllowed(app, 1));
        assertTrue(!lunched.isJourneyAllowed(app, 3));
    }

    // ----- the host and the screens, as the app reaches them -----

    /** HomeActivity opens on the journey entry, which syncs the team; the phone has a GPS fix. */
    private HomeActivity home() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        started.add(home);
        ListView list = home.get().findViewById(R.id.jornada_team_list);
        TestHost.waitFor("the synced team", () -> TMTeam.getMemberList(app).size() == 2 && list.getChildCount() == 3);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.55);
        fix.setLongitude(-46.63);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestHost.waitFor("the location fix", () -> LocationManager.getLastConfirmedLocation(app) != null);
        return home.get();
    }

    /** Taps the member's row in the team list and starts the screen it asks for. */
    private TeamMemberParentActivity openMember(String name) {
        HomeActivity home = home();
        ListView list = home.findViewById(R.id.jornada_team_list);
        int position = rows(list).indexOf(rows(list).stream().filter(r -> r.startsWith(name + ":")).findFirst().get());
        list.performItemClick(list.getChildAt(position), position, position);
        ActivityController<TeamMemberParentActivity> member = Robolectric.buildActivity(
                TeamMemberParentActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        started.add(member);
        TestHost.waitFor("the pages", () -> true);
        return member.get();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.jtmi_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.jtmi_status)).getText());
        }
        return rows;
    }

    private static List<String> tabs(TeamMemberParentActivity member) {
        androidx.viewpager.widget.ViewPager pager = member.findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    /** The card of the page of this kind (several pages use the same card ids). */
    private static View card(TeamMemberParentActivity member, Class<? extends TeamMemberFragment> page, int id) {
        for (Fragment fragment : member.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) return fragment.requireView().findViewById(id);
        }
        throw new AssertionError(page.getSimpleName() + " not shown");
    }

    private byte[] uploaded(ReceivedRequest part) {
        try {
            return Files.readAllBytes(webservice.getUploadedFile(Long.parseLong(part.path().replaceAll(".*/", ""))).toPath());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private ReceivedRequest report(java.util.function.Predicate<ReceivedRequest> which) {
        TestHost.waitFor("the report", () -> webservice.getRequests().stream().anyMatch(which));
        return webservice.getRequests().stream().filter(which).findFirst().get();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int memberId, String receiver) {
        return alarmManager().getScheduledAlarms().stream().filter(a -> a.operation != null
                && shadowOf(a.operation).getSavedIntent().getIntExtra("INTENT_TAG_MEMBER_ID", -1) == memberId
                && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("." + receiver))
                .findFirst().orElseThrow(() -> new AssertionError(receiver + " not set"));
    }

    /** The text of the notification, once the app has posted it. */
    private String notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor("notification " + id, () -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    /** Taps the notification: HomeActivity opens with the journey-error dialog. */
    private void assertJourneyErrorDialog(int notificationId, String title, String message) {
        notification(notificationId);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(manager).getNotification(notificationId).contentIntent).getSavedIntent();
        started.add(Robolectric.buildActivity(HomeActivity.class, tapped).setup());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
    }

    /** The journey alarms set for the member, by receiver. */
    private List<String> alarms(int memberId) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        return alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null).map(a -> shadowOf(a.operation))
                .filter(p -> p.getSavedIntent().getIntExtra("INTENT_TAG_MEMBER_ID", -1) == memberId)
                .map(p -> p.getSavedIntent().getComponent().getShortClassName().replaceAll(".*\\.", ""))
                .sorted().collect(Collectors.toList());
    }

    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    private static TeamMembersEntity member(int id) {
        TeamMembersEntity member = new TeamMembersEntity();
        member.setId(id);
        return member;
    }

    private void mark(int memberId, int status, long epoch) {
        TMJourney.insert(app, memberId, new TeamMembersEntity.JourneyData(status, epoch));
    }

    /** The phone's time zone is set so that its clock reads hh:mm now. */
    private static void phoneClockAt(int hour, int minute) {
        long utcMinute = DateTimeUtils.now(RuntimeEnvironment.getApplication()) / 60000 % 1440;
        long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
        if (offset > 720) offset -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }
}
