/*
 * Sends a caller-built CreateMaterialTransferEntity as the POST body to the create endpoint and
 * stores the resulting Ack for getResponse. isUnique is not overridden here, unlike in the cancel
 * and sign requests, so the inherited value applies.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.models.CreateMaterialTransferEntity;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Cria uma requisicao para criar uma transferencia de materiais.
 */
public class MaterialTransferCreateRequest extends EsmeraldaWebserviceRequest<MaterialTransferCreateRequest.Service> implements NormalRequest {

    private CreateMaterialTransferEntity transferRequest;
    private Ack response;

    public MaterialTransferCreateRequest(Context c, CreateMaterialTransferEntity request) {
        super(c);
        // The entity is held by reference, so changes the caller makes to it before send runs are
        // what gets sent.
        this.transferRequest = request;
    }

    @Override
    public String description() {
        return "Criação de repasse de materiais entre colaboradores.";
    }

    @Override
    public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
        response = generateService(c).create(transferRequest);

        // Returns true regardless of the Ack; callers check getResponse for the server's verdict.
        return true;
    }

    public Ack getResponse() {
        return response;
    }

    protected interface Service {
        @POST("/material-transfer/create")
        Ack create(@Body CreateMaterialTransferEntity request);
    }
}
