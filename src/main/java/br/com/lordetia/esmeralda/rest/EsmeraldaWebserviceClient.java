/*
 * Webservice client under the "mobile/" argument whose OkHttp clients add imei, leasing_id and
 * timestamp headers to each request. Leasing id and time are read once in the constructor. The
 * interceptor reads the fields at each request, so setTimestamp changes the value later requests
 * carry, even on clients already built.
 */
package br.com.lordetia.esmeralda.rest;

import android.content.Context;

import br.com.lordetia.esmeralda.BuildConfig;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.general.Security;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class EsmeraldaWebserviceClient extends Client {
    protected int leasingId;
    protected long timestamp;

    public EsmeraldaWebserviceClient(final Context context) {
        leasingId = Device.getLeasingId(context);
        timestamp = DateTimeUtils.now(context);
    }

    @Override
    public OkHttpClient createClient(final Context context) {
        OkHttpClient httpClient = super.createClient(context);

        // As a network interceptor it runs for each network attempt, including redirects and
        // retries, so each attempt gets the headers.
        httpClient.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // header() replaces any header of the same name; the IMEI is passed through
                // Security.encrypt again for every request.
                Request.Builder requestBuilder = original.newBuilder()
                    .header("imei", Security.encrypt(Device.getIMEI(context)))
                    .header("leasing_id", Integer.toString(leasingId))
                    .header("timestamp", Long.toString(timestamp));

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        return httpClient;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    protected String getUrl() {
        return BuildConfig.WEBSERVICE_URL;
    }

    @Override
    protected String getArg() {
        return "mobile/";
    }
}
