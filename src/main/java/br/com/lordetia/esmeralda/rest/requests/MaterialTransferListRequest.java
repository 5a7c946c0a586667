/*
 * Fetches the materials available for transfer with a parameterless GET and keeps the entity in a
 * protected field. getResponse returns that field, which is null before send runs. send returns
 * true whenever the call completes.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.MaterialTransferListEntity;

import retrofit.http.GET;

/**
 * Cria uma requisicao para obter uma lista de materiais que sejam entregaveis a outros colaboradores.
 */
public class MaterialTransferListRequest extends EsmeraldaWebserviceRequest<MaterialTransferListRequest.Service> implements NormalRequest {

    protected MaterialTransferListEntity response;

    public MaterialTransferListRequest(Context c) {
        super(c);
    }

    @Override
    public String description() {
        return "Busca de materiais para repasse entre colaboradores.";
    }

    @Override
    public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
        response = generateService(c).get();

        return true;
    }

    public MaterialTransferListEntity getResponse() {
        return response;
    }

    protected interface Service {
        @GET("/material-transfer/available-material-list")
        MaterialTransferListEntity get();
    }
}
