/*
 * Reports one journey status event for a team member, with position, accuracy, distance limit,
 * flags and an optional photo, through the shared upload helper. The constructor normalizes the
 * inputs once. send builds the parameter map and uploads it to the "report_journey" service. When
 * the server flags an issue, send posts an error notification that opens the home screen with the
 * member name and the server's message. The result is the server's ack, and as a timed request it
 * passes the task's time on to service generation.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;

import java.util.HashMap;

@SuppressWarnings("unused")
public class ReportJourney extends EsmeraldaWebserviceRequest<UploadFile.Service> implements TimedRequest {

    private static final String TAG = ReportJourney.class.getName();

    private long generatedMsgDate;
    private int teamMembersId;
    private int status;
    private double latitude;
    private double longitude;
    private float accuracy;
    private long maxDistance;
    private boolean allowOS;
    private boolean automatic;
    private String justification;
    private UploadFile<Response> upload;

    public ReportJourney(Context context, long generatedMsgDate, int teamMembersId, int status, double latitude, double longitude,
                         float speed, String photoPath, long maxDistance, boolean allowOS, boolean automatic, String justification) {
        super(context);
        // Automatic reports never carry a photo, so the path is cleared before the upload helper
        // is built.
        photoPath = automatic ? null : photoPath;
        // The date arrives in milliseconds and is sent in whole seconds, so 5500 becomes 5.
        this.generatedMsgDate = generatedMsgDate / 1000;
        this.teamMembersId = teamMembersId;
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
        // The speed argument is stored and sent under the accuracy key.
        accuracy = speed;
        this.maxDistance = maxDistance;
        this.allowOS = allowOS;
        this.automatic = automatic;
        this.justification = justification;
        // The helper is created even when photoPath is null, so send always goes through it.
        upload = new UploadFile<>(context, photoPath, true);
    }

    @Override
    public String description() {
        return "Envio de jornada.";
    }

    @Override
    public boolean send(Context context, RequestManager.TimedTaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        // These keys become the field names the server receives, so renaming one changes the
        // request.
        HashMap<String, Object> params = new HashMap<>();
        params.put("teamMembersId", teamMembersId);
        params.put("status", status);
        params.put("generatedMsgDate", generatedMsgDate);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("accuracy", accuracy);
        params.put("maxDistance", maxDistance);
        params.put("allowOS", allowOS);
        params.put("automatic", automatic);
        params.put("justification", justification);

        UploadFile.Service service = generateService(context, taskInfo.time);
        // The response class is passed explicitly so the helper can parse the reply into this
        // class's Response.
        Response response = upload.send(context, taskInfo.asyncTask, service,"report_journey", params, Response.class);

        // A null response returns true instead of an ack, and no notification is raised.
        if(response == null) return true;

        Log.i(TAG, "OLHA A RESPOSTA " + response.getClass().getName());

        // The issue flag is separate from the ack, so an acknowledged reply can still raise the
        // notification.
        if(response.issue){
            TeamMembersEntity member = TMTeam.getMember(context, teamMembersId);
            // If the member is not found locally, the title is null and the notification still
            // goes out.
            addNotification(context, teamMembersId, member != null ? member.getName() : null, response.description);
        }

        return response.isAck();
    }

    /**
     * Both the PendingIntent request code and the notification id are the prefix plus memberId, so
     * memberId 7 gives prefix + 7 for both.
     */
    public static void addNotification(Context context, int memberId, String memberName, String description) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("hasJourneyError", true);
        intent.putExtra(HomeActivity.MEMBER_NAME_EXTRA, memberName);
        intent.putExtra(HomeActivity.ERROR_MESSAGE_EXTRA, description);

        // Each member's journey notification uses its own request code and the same intent target.
        // FLAG_CANCEL_CURRENT therefore cancels only that member's previous PendingIntent, and only the latest
        // extras are delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(context, PIConstants.REPORT_JOURNEY_NOTIFICATION_PREFIX + memberId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

       NotificationChannelManager.ErrorNotificationBuilder errorNotification = new NotificationChannelManager.ErrorNotificationBuilder(context);
        errorNotification
                .setContentIntent(contentIntent)
                .setContentTitle(memberName)
                .setContentText("Problemas ao registrar jornada. Ver detalhes.");

        // Repeated errors for one member reuse a single id, while each other member gets its own.
        errorNotification.send(PIConstants.REPORT_JOURNEY_NOTIFICATION_PREFIX + memberId);
    }

    /**
     * An Ack subclass filled from the reply. description is the server's text shown on the home
     * screen, and issue decides whether a notification is raised.
     */
    private class Response extends Ack {
        public String description;
        public boolean issue;
    }
}
