/*
 * Sends one equipment provisioning order to the webservice as a form POST of osId, tag, ctoId, MAC
 * address and ONU model. It keeps the returned VLAN and PPPoE credentials for the caller to read
 * through getResponse after send. Its client waits up to ten minutes for a reply, and it reports
 * itself as unique to the request manager.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

@SuppressWarnings("unused")
public class Provision extends EsmeraldaWebserviceRequest<Provision.Service> implements NormalRequest {

    private int osId;
    private String tag;
    private int ctoId;
    private String macAddress;
    private String onuModel;

    private PPoE response;

    public Provision(Context context, int osId, String tag, int ctoId, String macAddress, String onuModel) {
        super(context);
        this.osId = osId;
        this.tag = tag;
        this.ctoId = ctoId;
        this.macAddress = macAddress;
        this.onuModel = onuModel;
    }

    @Override
    public String description() {
        return "Provisionamento de equipamento.";
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        // The call is synchronous, and failures come back as exceptions from the error handler
        // that Request installs, so reaching the return means the reply was parsed into response.
        response = generateService(context).provision(osId, tag, ctoId, macAddress, onuModel);
        return true;
    }

    @Override
    protected OkHttpClient createClient(Context context) {
        OkHttpClient client = super.createClient(context);
        // Only the read timeout of the shared client setup changes, so a reply that takes up to
        // ten minutes is still read.
        client.setReadTimeout(10, TimeUnit.MINUTES);
        return client;
    }

    public PPoE getResponse() {
        return response;
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    protected interface Service {

        @FormUrlEncoded
        @POST("/provision")
        PPoE provision(@Field("osId") int osId,
                       @Field("tag") String tag,
                       @Field("ctoId") int ctoId,
                       @Field("macAddress") String macAddress,
                       @Field("onuModel") String onuModel);
    }

    /**
     * Filled from the reply by field name: vLan, user and password.
     */
    public static class PPoE {
        public int vLan;
        public String user;
        public String password;
    }
}
