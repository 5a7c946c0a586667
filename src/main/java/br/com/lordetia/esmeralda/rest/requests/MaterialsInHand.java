/*
 * Fetches the materials loaded on one team's stock, sending osTeamId as an integer query
 * parameter. The result is left in the protected response field; no getter exists here, so it is
 * read only through that field. send returns true whenever the call completes.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.MaterialsInHandEntity;

import retrofit.http.GET;
import retrofit.http.Query;

public class MaterialsInHand extends EsmeraldaWebserviceRequest<MaterialsInHand.Service> implements NormalRequest {

    private int osTeamId;
    protected MaterialsInHandEntity response;

    public MaterialsInHand(Context c, int osTeamId) {
        super(c);
        this.osTeamId = osTeamId;
    }

    @Override
    public String description() {
        return "Busca de materiais na carga da equipe.";
    }

    @Override
    public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
        response = generateService(c).get(osTeamId);

        return true;
    }

    protected interface Service {
        @GET("/materials-in-hand")
        MaterialsInHandEntity get(@Query("osTeamId") int osTeamId);
    }
}
