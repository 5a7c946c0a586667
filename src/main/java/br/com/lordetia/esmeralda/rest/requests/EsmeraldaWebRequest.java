/*
 * Base for requests that use EsmeraldaWebClient. The constructor supplies one, and createClient
 * rebuilds it if the inherited client field is null before delegating to Request.createClient.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.EsmeraldaWebClient;

import com.squareup.okhttp.OkHttpClient;

public abstract class EsmeraldaWebRequest<S> extends Request<S, EsmeraldaWebClient> {
    public EsmeraldaWebRequest() {
        super(new EsmeraldaWebClient());
    }

    @Override
    protected OkHttpClient createClient(Context context) {
        if (client == null) {
            client = new EsmeraldaWebClient();
        }

        return super.createClient(context);
    }
}
