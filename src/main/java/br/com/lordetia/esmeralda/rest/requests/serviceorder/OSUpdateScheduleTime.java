/*
 * Sends a new scheduled start and end for a service order as a timed form post, through the
 * service-order path and error handling of ServiceOrderRequest.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class OSUpdateScheduleTime extends ServiceOrderRequest<OSUpdateScheduleTime.Service> implements TimedRequest {
    /**
     * osId is sent as a form field and is separate from the base id, which the base send takes
     * from the task subtype.
     */
    private int osId;
    private long startScheduleTime;
    private long endScheduleTime;
    private long generatedMsgDate;
    private Ack response;

    public OSUpdateScheduleTime(Context context, int osId, long startScheduleTime, long endScheduleTime) {
        super(context);
        this.osId = osId;
        this.startScheduleTime = startScheduleTime;
        this.endScheduleTime = endScheduleTime;
        // The message date is taken once at construction, so every send of this request reports
        // when the change was made, not when it was delivered.
        this.generatedMsgDate = DateTimeUtils.now(context);
    }

    @Override
    public String description() {
        return "Atualização de agendamento da OS.";
    }

    @Override
    Ack send(Context context, RequestManager.TimedTaskInfo info, Service service) {
        return response = service.insert(osId, startScheduleTime, endScheduleTime, generatedMsgDate);
    }

    protected interface Service {
        @FormUrlEncoded
        @POST("/os_update_schedule_time")
        Ack insert(
                @Field("osId") int osId,
                @Field("startScheduleTime") long startScheduleTime,
                @Field("endScheduleTime") long endScheduleTime,
                @Field("generatedMsgDate") long generatedMsgDate
        );
    }
}
