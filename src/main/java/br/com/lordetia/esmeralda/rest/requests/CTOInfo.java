/*
 * Fetches CTO details for an OS id and a CTO id through GET /cto-info, sending both as query
 * parameters. The Info result goes into the public response field for the caller to read. send
 * returns true whenever the call returns without throwing, so an empty result shows up only in
 * response.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;

import com.squareup.okhttp.OkHttpClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.http.GET;
import retrofit.http.Query;

public class CTOInfo extends EsmeraldaWebserviceRequest<CTOInfo.Service> implements NormalRequest {
    public Info response;

    private int osId;

    private int ctoId;

    public CTOInfo(Context context, int osId, int ctoId) {
        super(context);
        this.osId = osId;
        this.ctoId = ctoId;
    }

    @Override
    public String description() {
        return "Busca das informações da CTO.";
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        response = generateService(context).get(osId, ctoId);
        return true;
    }

    /**
     * Takes the base client and raises its read timeout to 30 seconds.
     */
    @Override
    protected OkHttpClient createClient(Context context) {
        OkHttpClient client = super.createClient(context);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        return client;
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    protected interface Service {
        @GET("/cto-info")
        Info get(
                @Query("osId") int osId,
                @Query("ctoId") int ctoId
        );
    }

    /**
     * Response body holding manufacturer, defaultModel and the onuModels list.
     */
    public static class Info {
        public String manufacturer;
        public String defaultModel;
        public List<String> onuModels;
    }
}
