/*
 * Client for BuildConfig.WEB_URL with an empty argument, so endpoints read WEB_URL + "/" + path.
 */
package br.com.lordetia.esmeralda.rest;

import br.com.lordetia.esmeralda.BuildConfig;

public class EsmeraldaWebClient extends Client {
    @Override
    protected String getUrl() {
        return BuildConfig.WEB_URL;
    }

    @Override
    protected String getArg() {
        return "";
    }
}
