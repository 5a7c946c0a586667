/*
 * Wraps a material transfer id in a SignMaterialTransferEntity at construction and POSTs it as the
 * body to the sign endpoint in send. The Ack is stored for getResponse. Like the cancel request it
 * reports itself unique, and send returns true whatever the Ack says, so the outcome must be read
 * from the stored Ack.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.models.SignMaterialTransferEntity;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Cria uma requisicao para assinar uma transferencia de materiais.
 * Recebendo como parametro o Id da transferencia que deseja ser assinada.
 */
public class MaterialTransferSignRequest extends EsmeraldaWebserviceRequest<MaterialTransferSignRequest.Service> implements NormalRequest {

    private SignMaterialTransferEntity signRequest;
    private Ack response;

    public MaterialTransferSignRequest(Context c, int materialTransferId) {
        super(c);
        // The id is wrapped once here, so repeated sends post the same entity.
        this.signRequest = new SignMaterialTransferEntity(materialTransferId);
    }

    @Override
    public String description() {
        return "Assinatura de repasse de materiais entre colaboradores.";
    }

    @Override
    public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
        response = generateService(c).sign(signRequest);

        // True even on a negative Ack; the server's verdict is only in the stored response.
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
        @POST("/material-transfer/sign")
        Ack sign(@Body SignMaterialTransferEntity cancelRequest);
    }
}
