/*
 * Reports a broadcast message's received and viewed dates to the server, and announces the message
 * locally first when it has not been viewed. send posts a MessageReceived event on the application
 * bus before the network call, so listeners hear of the message even if the call then throws. The
 * method's result is the server's ack. The static createNotification needs no request instance: it
 * speaks an alert through NavigationService and shows a notification that opens HomeActivity on
 * the broadcast message fragment.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.events.MessageReceived;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSInfo;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class MessageBroadcast extends EsmeraldaWebserviceRequest<MessageBroadcast.Service> implements NormalRequest {
    private MessageBroadcastEntity messageBroadcastEntity;
    private Ack response;
    private final static String TAG = OSInfo.class.getName();

    public MessageBroadcast(Context c, MessageBroadcastEntity messageBroadcast){
        super(c);
        this.messageBroadcastEntity = messageBroadcast;
    }

    @Override
    public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
        // A null viewed date and the string "0" both count as not yet viewed and trigger the local
        // event.
        if(this.messageBroadcastEntity.getViewedDate() == null || this.messageBroadcastEntity.getViewedDate().equals("0")){
            MyApplication.bus.post(new MessageReceived(this.messageBroadcastEntity));
        }

        // The dates are sent as the strings held by the entity, including a null or "0" viewed
        // date.
        response = generateService(c).update(this.messageBroadcastEntity.getIdBroadcast(), this.messageBroadcastEntity.getReceivedDate(), this.messageBroadcastEntity.getViewedDate());

        // Unlike the material transfer requests, the result is the ack flag itself, so a negative
        // ack makes send return false.
        return response.isAck();
    }

    protected interface Service {
        @FormUrlEncoded
        @POST("/broadcast_message")
        Ack update(@Field("id_broadcast") int idBroadcast,
                   @Field("received_date") String receivedDate,
                   @Field("viewed_date") String viewedDate);
    }

    @Override
    public String description() {
        return null;
    }

    public static void createNotification(Context c, String message) {
        NavigationService.speak(c, "Nova mensagem recebida!");

        Intent intent = new Intent(c, HomeActivity.class);
        intent.putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.MESSAGE_BROADCAST_FRAGMENT_ID);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // the fragment extra always comes from this call. Recent Android releases require a
        // mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pIntent = PendingIntent.getActivity(c, PIConstants.MESSAGE_BROADCAST_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationChannelManager.ErrorNotificationBuilder notificationBuilder = new NotificationChannelManager.ErrorNotificationBuilder(c);
        notificationBuilder.setContentTitle("Nova mensagem recebida!")
                .setContentText(message).setContentIntent(pIntent);
        // A fixed notification id means a newer message replaces the previous notification instead
        // of adding another.
        notificationBuilder.send(PIConstants.MESSAGE_BROADCAST_NOTIFICATION_ID);
    }
}
