/*
 * Fetches a team's score for one month and year with a GET that also sends the device's time zone
 * id. The reply is kept for getResponse.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.TeamScoreResponse;

import java.util.TimeZone;

import retrofit.http.GET;
import retrofit.http.Query;

public class TeamScoreRequest extends EsmeraldaWebserviceRequest<TeamScoreRequest.Service> implements NormalRequest {

    private final int month;
    private final int year;
    private final String timezone;
    private TeamScoreResponse response;

    public TeamScoreRequest(Context context, int month, int year) {
        super(context);
        this.month = month;
        this.year = year;
        // The zone is the device default at construction, such as "America/Sao_Paulo", so a zone
        // change before send is not picked up.
        timezone = TimeZone.getDefault().getID();
    }

    @Override
    public String description() {
        return "Busca de pontuação mensal da equipe.";
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        response = generateService(context).get(month, year, timezone);
        // Success needs a reply, an ack and a non-null employee list, so an acked reply without
        // employees still counts as failure.
        return response != null && response.isAck() && response.getEmployees() != null;
    }

    public TeamScoreResponse getResponse() {
        // Holds the last reply even when send returned false.
        return response;
    }

    protected interface Service {

        @GET("/team-score")
        TeamScoreResponse get(
                @Query("month") int month,
                @Query("year") int year,
                @Query("timezone") String timezone);
    }
}
