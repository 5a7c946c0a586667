package br.com.lordetia.esmeralda.temp_rory.jornada.journey_call;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.alarms.JourneyCallReminder;
import br.com.lordetia.esmeralda.data.TMJourneyCall;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.requests.JourneyCallAnswer;
import br.com.lordetia.esmeralda.temp_rory.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the days of one journey call and lets the employee accept or refuse it, or decide later.
 * It is opened from the call notification, which createNotification posts and which
 * JourneyCallReminder repeats every hour while the call is waiting.
 */
public class JourneyCallDetailsActivity extends BaseActivity {
    private static final String TAG = JourneyCallDetailsActivity.class.getSimpleName();

    /**
     * The same keys JourneyCallReminder puts in its intent.
     */
    public static final String EXTRA_JOURNEY_CALL_ID = "JOURNEY_CALL_ID";
    public static final String EXTRA_EMPLOYEE_ID = "JOURNEY_CALL_EMPLOYEE_ID";

    private int journeyCallId;
    private int employeeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        journeyCallId = getIntent().getIntExtra(EXTRA_JOURNEY_CALL_ID, -1);
        employeeId = getIntent().getIntExtra(EXTRA_EMPLOYEE_ID, -1);

        JourneyCallItem item = TMJourneyCall.getItem(this, journeyCallId, employeeId);
        if (item == null || item.getId() != journeyCallId || item.getEmployeeId() != employeeId) {
            Toast.makeText(this, "Convocação não localizada.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_journey_call_details);
        setTitle("Convocação de jornada");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getMemberName(this, employeeId));
        }

        List<String> dates = new ArrayList<>();
        for (JourneyCallItem.CallDate date : item.getDateList()) {
            dates.add(date.getFormatted());
        }

        ListView dateList = findViewById(R.id.date_list);
        dateList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, dates));

        Button accept = findViewById(R.id.accept);
        Button refuse = findViewById(R.id.refuse);
        Button decideLater = findViewById(R.id.decide_later);
        TextView dateListTitle = findViewById(R.id.date_list_title);

        accept.setOnClickListener(v -> answer(JourneyCallItem.Status.ACCEPTED));
        refuse.setOnClickListener(v -> answer(JourneyCallItem.Status.REFUSED));
        decideLater.setOnClickListener(v -> finish());

        JourneyCallItem.Status status = item.getStatus();
        if (status == JourneyCallItem.Status.WAITING) {
            dateListTitle.setText(dates.size() == 1
                    ? "Você foi convocado para a data abaixo:"
                    : "Você foi convocado para as datas abaixo:");
        } else {
            // An answered call is shown for reference only.
            dateListTitle.setText(status == JourneyCallItem.Status.ACCEPTED
                    ? "Convocação aceita para as datas:"
                    : "Convocação recusada para as datas:");
            accept.setEnabled(false);
            refuse.setEnabled(false);
        }
    }

    /**
     * Queues the answer for the server, keeps it locally so the reminder, the automatic refusal
     * and the journey checks see it at once, then stops the reminder and removes the
     * notification.
     */
    private void answer(JourneyCallItem.Status status) {
        RequestManager.getInstance(this).enqueue(
                new JourneyCallAnswer(this, journeyCallId, employeeId, status.getValue()));
        TMJourneyCall.updateStatus(this, journeyCallId, employeeId, status.getValue());

        JourneyCallReminder.cancelAlarm(this, journeyCallId, employeeId);
        NotificationManagerCompat.from(this).cancel(getNotificationTag(journeyCallId, employeeId),
                getNotificationId(journeyCallId, employeeId));

        Toast.makeText(this, status == JourneyCallItem.Status.ACCEPTED
                ? "Convocação aceita." : "Convocação recusada.", Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * One notification per call and employee, like the reminder's request code; pairs whose ids
     * add up the same are told apart by the tag.
     */
    public static int getNotificationId(int journeyCallId, int employeeId) {
        return PIConstants.JOURNEY_CALL_NOTIFICATION_PREFIX + journeyCallId + employeeId;
    }

    /**
     * Also the action of the notification's intent, as the reminder's action is of its own, so
     * each pair keeps its own PendingIntent.
     */
    public static String getNotificationTag(int journeyCallId, int employeeId) {
        return TAG + ":" + journeyCallId + ":" + employeeId;
    }

    private static String getMemberName(Context context, int employeeId) {
        for (TeamMembersEntity member : TMTeam.getFullMemberList(context)) {
            if (member != null && member.getId() == employeeId && member.getName() != null) {
                return member.getName();
            }
        }
        return "";
    }

    /**
     * Posts (or replaces) the notification of a waiting call, which opens this screen, and arms
     * the hourly JourneyCallReminder when it is not armed yet. alert false posts it silently, for
     * a call of an employee who was already alerted in the same sync.
     */
    public static void createNotification(Context context, int journeyCallId, int employeeId, boolean alert) {
        int notificationId = getNotificationId(journeyCallId, employeeId);

        Intent intent = new Intent(context, JourneyCallDetailsActivity.class);
        intent.putExtra(EXTRA_JOURNEY_CALL_ID, journeyCallId);
        intent.putExtra(EXTRA_EMPLOYEE_ID, employeeId);
        intent.setAction(getNotificationTag(journeyCallId, employeeId));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String name = getMemberName(context, employeeId);
        String text = (name.isEmpty() ? "Você" : name + ", você")
                + " possui uma convocação de jornada aguardando resposta.";

        NotificationChannelManager.NotificationBuilder builder =
                new NotificationChannelManager.NotificationBuilder(context);
        builder.setSmallIcon(R.drawable.icone_lordetia_notification)
                .setContentTitle("Convocação de jornada")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent);
        if (alert) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            builder.setSilent(true);
        }
        NotificationManagerCompat.from(context).notify(getNotificationTag(journeyCallId, employeeId),
                notificationId, builder.build());

        if (!JourneyCallReminder.isAlarmSet(context, journeyCallId, employeeId)) {
            JourneyCallReminder.setAlarm(context, journeyCallId, employeeId);
        }
    }
}
