/*
 * Fetches the employee's material transfers. It picks between two Retrofit methods on the same
 * path: with a non-empty status filter it adds a status query parameter, otherwise it requests the
 * whole list. The result is kept in the protected response field, which getResponse returns once
 * send has run. send always returns true when the call completes.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.MaterialTransferListResponse;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Cria uma requisicao para obter uma lista de transferencias de material do colaborador, podendo ter um filtro opcional de status.
 */
public class MaterialTransferGetListRequest extends EsmeraldaWebserviceRequest<MaterialTransferGetListRequest.Service> implements NormalRequest {

    /**
     * Stays null when the single-argument constructor is used, which leads send to the unfiltered
     * call.
     */
    private String statusFilter;

    protected MaterialTransferListResponse response;

    public MaterialTransferGetListRequest(Context c) {
        super(c);
    }

    public MaterialTransferGetListRequest(Context c, String statusFilter) {
        super(c);
        this.statusFilter = statusFilter;
    }

    @Override
    public String description() {
        return "Busca de repasses de materiais filtrados por status.";
    }

    @Override
    public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
        // Both null and an empty string select getAll, so an empty status parameter is never sent.
        if (this.statusFilter != null && !this.statusFilter.isEmpty()) {
            response = generateService(c).get(this.statusFilter);
        } else {
            response = generateService(c).getAll();
        }

        return true;
    }

    public MaterialTransferListResponse getResponse() {
        return response;
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    protected interface Service {
        /**
         * Same path as getAll; the only difference is the status query parameter.
         */
        @GET("/material-transfer/list")
        MaterialTransferListResponse get(@Query("status") String statusFilter);

        @GET("/material-transfer/list")
        MaterialTransferListResponse getAll();
    }
}
