package br.com.lordetia.esmeralda.rest;

public class EsmeraldaWebClient extends Client {
    @Override
    protected String getUrl() {
        return "https://portal.fleet.example";
    }

    @Override
    protected String getArg() {
        // With an empty arg, endpoints become the base URL, a slash, then the path.
        return "";
    }
}
