/*
 * Base for REST clients: subclasses supply a base URL and a path argument, and get endpoint
 * strings and OkHttp clients with fixed timeouts.
 */
package br.com.lordetia.esmeralda.rest;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public abstract class Client {
    protected abstract String getUrl();
    protected abstract String getArg();

    /**
     * With argument "mobile/" and path "x", this yields url + "/mobile/x"; nothing is inserted
     * before path, so path must bring its own separator.
     */
    public String createEndpoint(String path) {
        return getUrl() + "/" + getArg() + path;
    }

    public OkHttpClient createClient(final Context context) {
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(20000, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(60000, TimeUnit.MILLISECONDS);
        httpClient.setWriteTimeout(60000, TimeUnit.MILLISECONDS);
        return httpClient;
    }
}
