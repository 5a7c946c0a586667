/*
 * Fetches one service order's full data from GET /os_info and merges it into the local database.
 * send skips the call while any OS is still waiting for its server id. onPost compares the
 * response with the stored copy and saves it. On a phase change it raises a "new OS" notification
 * and a RECEIVED event, then posts OSInfoChanged on the app bus. When the server returns no OS, a
 * local copy that is not finished is passed to Utils.phaseChanged.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.events.OSInfoChanged;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.OSItemsEntity;
import br.com.lordetia.esmeralda.rest.requests.EsmeraldaWebserviceRequest;
import br.com.lordetia.esmeralda.rest.requests.NormalRequest;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.sql.SQLException;

import retrofit.http.GET;
import retrofit.http.Query;

public class OSInfo extends EsmeraldaWebserviceRequest<OSInfo.Service> implements NormalRequest {
    private static final String TAG = OSInfo.class.getName();

    private int id;
    protected OSItemsEntity response;

    /**
     * id is the OS's server-side (external) id; onPost looks up the local row by it.
     */
    public OSInfo(Context context, int id) {
        super(context);
        this.id = id;
    }

    @Override
    public String description() {
        return "Busca das informações da OS " + id + ".";
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        if (TMOS.getPendingExternalIdCount(context) > 0) {
            return false; // aborta sem erro enquanto houver IDs externos pendentes
        }

        response = generateService(context).get(id);
        return response.isAck();
    }

    @Override
    public void onPost(Context context, RequestManager.TaskInfo taskInfo) {
        // Without stored credentials the response is dropped and no local data changes.
        if(!TMCredentials.isSet(context)) {
            return;
        }

        MainData mainData = response.getOS() != null ? response.getOS().getMainData() : null;

        try {
            MainData oldData = TMOS.getMainDataFromExternalId(context, id);

            if(mainData != null) {
                int newStatus = mainData.getStatus();
                // An OS with no local copy always counts as a phase change.
                boolean changedPhase = true;

                if(oldData != null) {
                    // The server copy takes the local internal id. If the phase is unchanged and
                    // the local status time is at least as recent, the local status wins: for
                    // example, local time 500 against server time 400 keeps the local status and
                    // time.
                    mainData.setId(oldData.getId());
                    changedPhase = oldData.isPhaseChanged(mainData);
                    if(oldData.getStatusTime() >= mainData.getStatusTime() && !changedPhase) {
                        mainData.setStatus(oldData.getStatus());
                        mainData.setStatusTime(oldData.getStatusTime());
                    }
                    // newStatus, sent with OSInfoChanged, is the previously stored status whenever
                    // a local copy existed, and the server status only for a new OS.
                    newStatus = oldData.getStatus();
                }

                // save returns the internal id, which is set back on mainData so the notification,
                // event and bus message refer to the local row.
                int osInternalId = TMOS.save(context, response.getOS(), changedPhase);
                mainData.setId(osInternalId);

                // Canceled or finished orders never trigger the notification or the RECEIVED
                // event, even on a phase change.
                if(changedPhase && mainData.getStatus() != MainData.STATUS_CANCELED && mainData.getStatus() != MainData.STATUS_FINISHED) {
                    createNotification(context, mainData);

                    // The time is taken before the location lookup, so the queued OSReportEvent
                    // carries the moment the data arrived, not the moment coordinates were
                    // obtained.
                    long now = DateTimeUtils.now(context);
                    NavigationUtils.getCoordinates(context, (location, receivedTime) -> RequestManager.getInstance(context).enqueue(RequestManager.OS_TYPE, osInternalId, now, new OSReportEvent(context, osInternalId, Event.RECEIVED, location.getLatitude(), location.getLongitude())));
                }

                MyApplication.bus.post(new OSInfoChanged(mainData, newStatus));
            } else if(oldData != null && oldData.getStatus() != MainData.STATUS_FINISHED) {
                // No OS in the response, while the local copy is not finished, is handled as a
                // phase change of that local OS.
                Utils.phaseChanged(context, oldData.getId());
            }
        } catch (SQLException | SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Speaks an alert, then posts a notification that opens HomeActivity on the OS fragment.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, and
     * FLAG_IMMUTABLE gives the mutability flag newer Android releases demand.
     */
    private void createNotification(Context context, MainData data) {
        NavigationService.speak(context, "Nova OS recebida!");

        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.OS_FRAGMENT_ID);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = (data.isSLARunning()? "SLA em andamento!\n" : "") + "Uma nova OS foi atribuída a sua equipe, favor verificá-la e tomar as devidas providências.";

        NotificationChannelManager.ErrorNotificationBuilder builder = new NotificationChannelManager.ErrorNotificationBuilder(context);
        builder.setContentTitle("Nova OS Recebida").setContentText(message).setContentIntent(contentIntent);
        builder.send(PIConstants.OS_NOTIFICATION_ID);
    }

    protected interface Service {
        @GET("/os_info")
        OSItemsEntity get(@Query("id") int id);
    }
}
