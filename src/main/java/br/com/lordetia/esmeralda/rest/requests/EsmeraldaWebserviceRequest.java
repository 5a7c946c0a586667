/*
 * Base for requests that use EsmeraldaWebserviceClient and adds an optional timestamp. The
 * timestamp overloads of generateService store the value before delegating to
 * generateService(context, path). createClient rebuilds a null client, then copies any stored
 * timestamp other than -1 onto it.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.EsmeraldaWebserviceClient;

import com.squareup.okhttp.OkHttpClient;

public abstract class EsmeraldaWebserviceRequest<S> extends Request<S, EsmeraldaWebserviceClient> {
    /**
     * -1 means no timestamp. Once set, the value stays for every later createClient call on this
     * request.
     */
    private long timestamp = -1;

    public EsmeraldaWebserviceRequest(Context context) {
        super(new EsmeraldaWebserviceClient(context));
    }

    protected S generateService(Context context, long timestamp) {
        // Uses an empty path when the caller supplies only a timestamp.
        return generateService(context, timestamp, "");
    }

    protected S generateService(Context context, long timestamp, String path) {
        this.timestamp = timestamp;
        return generateService(context, path);
    }

    @Override
    protected OkHttpClient createClient(Context context) {
        if (this.client == null) {
            client = new EsmeraldaWebserviceClient(context);
        }

        if (timestamp != -1) {
            client.setTimestamp(timestamp);
        }

        return super.createClient(context);
    }
}
