/*
 * Tells the server how many days a member has gone without a journey, together with the time of
 * this notice and of the member's last local journey. Both times are captured when the object is
 * built and formatted as UTC text. They are sent as a form POST with memberId under the employeeId
 * field, and the server's ack is the result.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.data.TMJourney;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

@SuppressWarnings("unused")
public class SendUnrealizedJourneys extends EsmeraldaWebserviceRequest<SendUnrealizedJourneys.Service> implements NormalRequest {

    private static final String TAG = SendUnrealizedJourneys.class.getName();

    private int memberId;
    private int missingJourneyDays;
    private String dateNotification;
    private String dateLastJourney;

    public SendUnrealizedJourneys(Context context, int memberId, int missingJourneyDays) {
        super(context);

        this.memberId = memberId;
        this.missingJourneyDays = missingJourneyDays;
        // Timestamps are taken at construction, so a request sent later still carries its creation
        // time.
        this.dateNotification  = getDateNotification(new Date(DateTimeUtils.now(context)));
        // The last journey comes from local data for this member.
        this.dateLastJourney  = getDateNotification(TMJourney.getLastJourney(context, memberId));
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        Ack response = generateService(context).update(memberId, missingJourneyDays, dateNotification, dateLastJourney);
        // The ack result is logged at error level on every call.
        Log.e(TAG, "RESULTADO=" + response.isAck());
        return response.isAck();
    }

    private String getDateNotification(Date date) {
        // Formatting is in UTC whatever the device zone, so 21:00:00 on a UTC−3 clock becomes
        // 00:00:00 of the next day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try{
            return dateFormat.format(date);
        }catch (Exception err){
            Log.i("Error format", err.getMessage());
            return null;
        }
    }

    protected interface Service {
        @FormUrlEncoded
        @POST("/unrealized_journeys")
        Ack update(@Field("employeeId") int employeeId,
                   @Field("missingJourneyDays") int missingJourneyDays,
                   @Field("dateNotification") String dateNotification,
                   @Field("dateLastJourney") String dateLastJourney);
    }
}
