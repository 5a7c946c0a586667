/*
 * Refreshes one fuel request from the server. send fetches its info by id. When the reply is
 * acked, onPost writes the status, approved value, refused reason and status date into the local
 * entity through FuelRequest. It reports itself as unique to the request manager.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;

import retrofit.http.GET;
import retrofit.http.Query;

@SuppressWarnings("unused")
public class UpdateFuelRequestInfo extends EsmeraldaWebserviceRequest<UpdateFuelRequestInfo.Service> implements NormalRequest {

    private static final String TAG = UpdateFuelRequestInfo.class.getName();

    private int id;

    private Response response;

    public UpdateFuelRequestInfo(Context context, int id) {
        super(context);
        this.id = id;
    }

    @Override
    public String description() {
        return "Busca dos dados da solicitação de combustível.";
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        response = generateService(context).get(id);
        return response.isAck();
    }

    @Override
    public void onPost(Context context, RequestManager.TaskInfo taskInfo) {
        // The ack is checked again here, and only an acked reply changes local data.
        if(response.isAck()) {
            ResponseData data = response.getRequest();
            // Values are passed as received, and status_date stays the int parsed from the reply.
            FuelRequest.updateEntity(context, id, data.status, data.approved_value, data.refused_reason, data.status_date);
        }
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    protected interface Service {
        @GET("/fuel_request_info")
        Response get(@Query("id") int id);
    }

    private class Response extends Ack {

        /**
         * Filled from the reply's "info" field by name and returned by getRequest.
         */
        private ResponseData info;

        public ResponseData getRequest() {
            return info;
        }
    }

    private class ResponseData {
        public int id;
        public int status;
        public int status_date;
        public String refused_reason;
        public float approved_value;
    }
}
