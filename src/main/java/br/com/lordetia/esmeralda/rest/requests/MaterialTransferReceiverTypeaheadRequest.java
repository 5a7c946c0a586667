/*
 * Looks up possible receivers of a material transfer by name. send passes searchName as the name
 * query parameter and stores the decoded Response, which carries an ack flag and a list of
 * suggestions. The result is reachable both through the public response field and through
 * getResponse, and is null until send runs. send returns true whenever the call completes.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.MaterialTransferReceiver;

import java.util.ArrayList;
import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Cria uma requisicao para obter uma lista de colaboradores de acordo com o nome buscado.
 */
public class MaterialTransferReceiverTypeaheadRequest extends EsmeraldaWebserviceRequest<MaterialTransferReceiverTypeaheadRequest.Service> implements NormalRequest {

    private String searchName;

    /**
     * Public as well as returned by getResponse; both give the same object.
     */
    public Response response;

    public MaterialTransferReceiverTypeaheadRequest(Context c, String searchName) {
        super(c);
        this.searchName = searchName;
    }

    @Override
    public String description() {
        return "Busca de colaboradores para repasse de materiais.";
    }

    @Override
    public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
        response = generateService(c).get(searchName);

        return true;
    }

    public Response getResponse() {
        return response;
    }

    protected interface Service {
        @GET("/material-transfer/receiver-employee-typeahead")
        Response get(@Query("name") String searchName);
    }

    /**
     * Reply model filled from the server's answer: ack tells whether the lookup succeeded and
     * suggestions holds the matching receivers.
     */
    public static class Response {
        public boolean ack;
        /**
         * A Response built by its default constructor starts with an empty list rather than null.
         */
        public List<MaterialTransferReceiver> suggestions = new ArrayList<>();
    }
}
