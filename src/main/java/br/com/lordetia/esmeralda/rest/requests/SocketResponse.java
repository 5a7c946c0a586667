/*
 * Forwards a JSON object to the server's socket_response endpoint as a raw JSON body and returns
 * the server's ack as the result. The object is turned into text when the request is built, so
 * later changes to it are not sent.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;

import org.json.JSONObject;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedString;

@SuppressWarnings("unused")
public class SocketResponse extends EsmeraldaWebserviceRequest<SocketResponse.Service> implements NormalRequest {

    private static final String TAG = SocketResponse.class.getName();

    private String request;

    public SocketResponse(Context context, JSONObject obj) {
        super(context);
        this.request = obj.toString();
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {

        Log.i(TAG, "[send] " + request);

        // The stored text is wrapped so Retrofit sends it as is, without a converter encoding it
        // again.
        TypedJsonString body = new TypedJsonString(request);

        Ack response = generateService(context).insert(body);

        return response.isAck();
    }

    protected interface Service {
        @POST("/socket_response")
        Ack insert(@Body TypedInput obj);
    }

    public static class TypedJsonString extends TypedString {

        public TypedJsonString(String body) {
            super(body);
        }

        /**
         * Replaces TypedString's plain-text type so the body is declared as JSON.
         */
        @Override public String mimeType() {
            return "application/json";
        }
    }
}
