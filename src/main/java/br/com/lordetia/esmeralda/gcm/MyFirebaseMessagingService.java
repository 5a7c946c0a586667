package br.com.lordetia.esmeralda.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMMessageBroadcast;
import br.com.lordetia.esmeralda.events.ClearAppData;
import br.com.lordetia.esmeralda.events.CreateSocket;
import br.com.lordetia.esmeralda.events.EarlyJourneyReceived;
import br.com.lordetia.esmeralda.events.ExtraJourneyReceived;
import br.com.lordetia.esmeralda.events.FinishNavigationService;
import br.com.lordetia.esmeralda.events.SyncTeamMembersEvent;
import br.com.lordetia.esmeralda.gcm.actions.DownloadApk;
import br.com.lordetia.esmeralda.gcm.models.EarlyJourney;
import br.com.lordetia.esmeralda.gcm.models.ExtraJourney;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;
import br.com.lordetia.esmeralda.rest.requests.DeviceManager;
import br.com.lordetia.esmeralda.rest.requests.GCMAck;
import br.com.lordetia.esmeralda.rest.requests.JourneyCallList;
import br.com.lordetia.esmeralda.rest.requests.MessageBroadcast;
import br.com.lordetia.esmeralda.rest.requests.MobileProductionRelease;
import br.com.lordetia.esmeralda.rest.requests.UpdateFuelRequestInfo;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSInfo;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSList;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberParentActivity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Receives the server's pushes (FCM data messages) and hands each one to what the app has for it,
 * then acknowledges it with GCMAck (error text when handling failed).
 *
 * Data keys of every push:
 *   type       what to do (table below)
 *   messageId  the server's id of the push, sent back in GCMAck (no ack without it)
 *   body       JSON text, parsed with Gson into the model named below (absent when "-")
 *
 * type                     | body                                                  | handled by
 * -------------------------+-------------------------------------------------------+------------------------------------------
 * message                  | MessageBroadcastEntity {idBroadcast, message,         | TMMessageBroadcast.insert, MessageBroadcast
 *                          |   userSend, sendDate}                                 |   (received), MessageBroadcast.createNotification
 * sync_team                | -                                                     | event SyncTeamMembersEvent
 * extra_journey            | gcm.models.ExtraJourney {startDate, endDate (ms),     | event ExtraJourneyReceived
 *                          |   members: ["id", ...]}                               |
 * early_journey            | gcm.models.EarlyJourney {members: ["id", ...]}        | event EarlyJourneyReceived
 * clear_data               | events.ClearAppData {appUninstallAllowed} (optional)  | event ClearAppData
 * finish_service           | -                                                     | event FinishNavigationService
 * socket                   | events.CreateSocket {userId, roomId}                  | event CreateSocket (NavigationService)
 * install_app              | {url, packageName, version, versionCode, system,      | DownloadApk.download
 *                          |   title, description}                                 |
 * update_app               | -                                                     | request MobileProductionRelease
 * device_manager           | -                                                     | request DeviceManager
 * journey_call             | {employeeId}                                          | request JourneyCallList (notifies new calls)
 * journey_edition_request  | {id, journeyId, employeeId, status (1 approved,       | approved: event SyncTeamMembersEvent;
 *                          |   -1 refused), refusalReason}                         |   refused: notification opening
 *                          |                                                       |   TeamMemberParentActivity at request id
 * fuel_request             | {id} (server id of the request)                       | request UpdateFuelRequestInfo (it notifies)
 * os_list                  | -                                                     | request OSList
 * os_info                  | {id}                                                  | request OSInfo
 *
 * A new FCM token goes to GcmUtils.updateToken.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    public static final String KEY_TYPE = "type";
    public static final String KEY_MESSAGE_ID = "messageId";
    public static final String KEY_BODY = "body";

    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_SYNC_TEAM = "sync_team";
    public static final String TYPE_EXTRA_JOURNEY = "extra_journey";
    public static final String TYPE_EARLY_JOURNEY = "early_journey";
    public static final String TYPE_CLEAR_DATA = "clear_data";
    public static final String TYPE_FINISH_SERVICE = "finish_service";
    public static final String TYPE_SOCKET = "socket";
    public static final String TYPE_INSTALL_APP = "install_app";
    public static final String TYPE_UPDATE_APP = "update_app";
    public static final String TYPE_DEVICE_MANAGER = "device_manager";
    public static final String TYPE_JOURNEY_CALL = "journey_call";
    public static final String TYPE_JOURNEY_EDITION_REQUEST = "journey_edition_request";
    public static final String TYPE_FUEL_REQUEST = "fuel_request";
    public static final String TYPE_OS_LIST = "os_list";
    public static final String TYPE_OS_INFO = "os_info";

    private static final int EDITION_REQUEST_APPROVED = 1;
    private static final int EDITION_REQUEST_REFUSED = -1;

    @Override
    public void onNewToken(@NonNull String token) {
        Log.i(TAG, "[onNewToken]");
        GcmUtils.updateToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        handle(getApplicationContext(), remoteMessage.getData());
    }

    /**
     * Handles one push given as its data map, then acknowledges it. A failure is not thrown: its
     * text goes in the ack.
     */
    public static void handle(Context context, Map<String, String> data) {
        String type = data.get(KEY_TYPE);
        String messageId = data.get(KEY_MESSAGE_ID);
        String body = data.get(KEY_BODY);
        Log.i(TAG, "[handle] type=" + type + " messageId=" + messageId);

        String error = null;
        try {
            dispatch(context, type, messageId, body);
        } catch (Exception e) {
            Log.e(TAG, "[handle] " + type, e);
            error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }

        if (messageId != null) {
            RequestManager.getInstance(context).send(new GCMAck(messageId, error, null,
                    () -> Log.i(TAG, "[ack] " + messageId)), null);
        }
    }

    private static void dispatch(Context context, String type, String messageId, String body)
            throws Exception {
        if (type == null) {
            throw new IllegalArgumentException("Push sem tipo");
        }

        RequestManager requestManager = RequestManager.getInstance(context);
        switch (type) {
            case TYPE_MESSAGE:
                onBroadcastMessage(context, parse(body, MessageBroadcastEntity.class));
                break;
            case TYPE_SYNC_TEAM:
                post(new SyncTeamMembersEvent());
                break;
            case TYPE_EXTRA_JOURNEY:
                post(new ExtraJourneyReceived(parse(body, ExtraJourney.class)));
                break;
            case TYPE_EARLY_JOURNEY:
                post(new EarlyJourneyReceived(parse(body, EarlyJourney.class)));
                break;
            case TYPE_CLEAR_DATA:
                post(body == null ? new ClearAppData(false) : parse(body, ClearAppData.class));
                break;
            case TYPE_FINISH_SERVICE:
                post(new FinishNavigationService());
                break;
            case TYPE_SOCKET:
                post(parse(body, CreateSocket.class));
                break;
            case TYPE_INSTALL_APP: {
                InstallApp app = parse(body, InstallApp.class);
                DownloadApk.download(context, app.url, app.system, app.packageName, app.version,
                        app.versionCode, app.title != null ? app.title : "Instalação",
                        app.description != null ? app.description : "Lordetia");
                break;
            }
            case TYPE_UPDATE_APP:
                requestManager.enqueue(new MobileProductionRelease(context));
                break;
            case TYPE_DEVICE_MANAGER:
                requestManager.enqueue(new DeviceManager(context));
                break;
            case TYPE_JOURNEY_CALL:
                requestManager.enqueue(new JourneyCallList(context,
                        parse(body, Ids.class).employeeId, true));
                break;
            case TYPE_JOURNEY_EDITION_REQUEST:
                onEditionRequestDecided(context, messageId, parse(body, EditionRequest.class));
                break;
            case TYPE_FUEL_REQUEST:
                // Stores the decision and notifies it (FuelRequest.updateEntity).
                requestManager.enqueue(new UpdateFuelRequestInfo(context,
                        parse(body, Ids.class).id));
                break;
            case TYPE_OS_LIST:
                requestManager.enqueue(new OSList(context));
                break;
            case TYPE_OS_INFO:
                requestManager.enqueue(new OSInfo(context, parse(body, Ids.class).id));
                break;
            default:
                throw new IllegalArgumentException("Tipo de push desconhecido: " + type);
        }
    }

    private static <T> T parse(String body, Class<T> clazz) {
        if (body == null) {
            throw new IllegalArgumentException("Push sem body");
        }
        T model = new Gson().fromJson(body, clazz);
        if (model == null) {
            throw new IllegalArgumentException("Push com body vazio");
        }
        return model;
    }

    /**
     * Bus subscribers (activities among them) run on the main thread; FCM calls from a worker.
     */
    private static void post(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MyApplication.bus.post(event);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> MyApplication.bus.post(event));
        }
    }

    /**
     * Stores the message as unread, reports it received (MessageBroadcast also posts
     * MessageReceived to the open list) and notifies.
     */
    private static void onBroadcastMessage(Context context, MessageBroadcastEntity entity) {
        String received = DateTimeUtils.format(DateTimeUtils.now(context), "yyyy-MM-dd HH:mm:ss");
        entity.setReceivedDate(received);
        TMMessageBroadcast.insert(context, received, entity.getMessage(), entity.getUserSend(),
                entity.getIdBroadcast(), entity.getSendDate());
        RequestManager.getInstance(context).enqueue(new MessageBroadcast(context, entity));
        MessageBroadcast.createNotification(context, entity.getMessage());
    }

    /**
     * An approved request changed the member's journeys, so the team is synced again. A refused
     * one is notified, once per journey (or per push when no journey is given); the notification
     * opens the member's Solicitações tab at the request.
     */
    private static void onEditionRequestDecided(Context context, String messageId,
                                                EditionRequest request) {
        if (request.status == EDITION_REQUEST_APPROVED) {
            post(new SyncTeamMembersEvent());
            return;
        }
        if (request.status != EDITION_REQUEST_REFUSED) {
            return;
        }

        Integer pushId = JourneyEditionRequestNotificationUtils.parsePositiveInteger(messageId);
        Integer journeyId = JourneyEditionRequestNotificationUtils.parsePositiveInteger(
                request.journeyId);
        int notificationId = JourneyEditionRequestNotificationUtils.getNotificationId(
                pushId != null ? pushId : 0, journeyId);

        String text = context.getString(R.string.journey_edition_request_refused_notification_text);
        if (request.refusalReason != null && !request.refusalReason.isEmpty()) {
            text += "\nMotivo: " + request.refusalReason;
        }

        Intent intent = new Intent(context, TeamMemberParentActivity.class);
        intent.putExtra(TeamMemberParentActivity.EXTRA_MEMBER_ID, request.employeeId);
        intent.putExtra(TeamMemberParentActivity.EXTRA_JOURNEY_EDITION_REQUEST_ID, request.id);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationChannelManager.NotificationBuilder builder
                = new NotificationChannelManager.NotificationBuilder(context);
        builder.setSmallIcon(R.drawable.icone_lordetia_notification)
                .setContentTitle(context.getString(
                        R.string.journey_edition_request_refused_notification_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent);
        builder.send(notificationId);
    }

    /**
     * Body of install_app. Field names are the JSON keys.
     */
    private static class InstallApp {
        String url;
        String packageName;
        String version;
        int versionCode;
        boolean system;
        String title;
        String description;
    }

    /**
     * Body of journey_call ({employeeId}), fuel_request and os_info ({id}).
     */
    private static class Ids {
        int id;
        int employeeId;
    }

    /**
     * Body of journey_edition_request. journeyId and the request's id are kept as text, as the
     * notification id helper and TeamMemberParentActivity parse them.
     */
    private static class EditionRequest {
        String id;
        String journeyId;
        int employeeId;
        int status;
        String refusalReason;
    }
}
