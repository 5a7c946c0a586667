/*
 * Wraps a material transfer id in a CancelMaterialTransferEntity at construction, then in send
 * POSTs it as the request body to the cancel endpoint. The server's Ack is stored for callers to
 * read through getResponse once send has run. send returns true whatever the Ack contains, so the
 * outcome must be read from the stored Ack.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.models.CancelMaterialTransferEntity;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Cria uma requisicao para cancelar uma transferencia de materiais.
 * Recebendo como parametro o Id da transferencia que deseja ser cancelada.
 */
public class MaterialTransferCancelRequest extends EsmeraldaWebserviceRequest<MaterialTransferCancelRequest.Service> implements NormalRequest {

    /**
     * Null until send has completed; holds the Ack of the last cancel call.
     */
    private Ack response;
    private CancelMaterialTransferEntity cancelRequest;

    public MaterialTransferCancelRequest(Context c, int materialTransferId) {
        super(c);
        this.cancelRequest = new CancelMaterialTransferEntity(materialTransferId);
    }

    @Override
    public String description() {
        return "Cancelamento de repasse de materiais entre colaboradores.";
    }

    @Override
    public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
        response = generateService(c).cancel(cancelRequest);

        // True even when the Ack is negative; only an exception from the call ends send
        // differently.
        return true;
    }

    public Ack getResponse() {
        return response;
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    protected interface Service {
        @POST("/material-transfer/cancel")
        Ack cancel(@Body CancelMaterialTransferEntity cancelRequest);
    }
}
