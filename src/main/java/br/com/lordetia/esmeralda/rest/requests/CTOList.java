/*
 * Lists CTOs through GET /cto-list, sending the search string as a query parameter and keeping the
 * ReturnedList in the public response field. The client's read timeout is raised to 30 seconds.
 * send returns true whenever the call does not throw.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.CTO;

import com.squareup.okhttp.OkHttpClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.http.GET;
import retrofit.http.Query;

public class CTOList extends EsmeraldaWebserviceRequest<CTOList.Service> implements NormalRequest {
    public ReturnedList response;

    private String search;

    public CTOList(Context context, String search) {
        super(context);
        this.search = search;
    }

    @Override
    public String description() {
        return "Listagem das CTO.";
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        response = generateService(context).get(search);
        return true;
    }

    @Override
    protected OkHttpClient createClient(Context context) {
        OkHttpClient client = super.createClient(context);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        return client;
    }

    protected interface Service {
        @GET("/cto-list")
        ReturnedList get(
                @Query("search") String search
        );
    }

    /**
     * Wrapper needed because the body is read as an object whose ctos field holds the list, not as
     * a bare array.
     */
    public static class ReturnedList {
        public List<CTO> ctos;
    }
}
