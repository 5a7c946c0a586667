/*
 * Sends an employee's answer to a journey call, with the chosen status and the answer time, as a
 * form-encoded POST. The request succeeds only when the server acks.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class JourneyCallAnswer extends EsmeraldaWebserviceRequest<JourneyCallAnswer.Service> implements NormalRequest {
	private static final String TAG = JourneyCallAnswer.class.getCanonicalName();

	private int journeyCallId;
	private int employeeId;
	private int status;

	private Ack response;

	public JourneyCallAnswer(Context context, int journeyCallId, int employeeId, int status) {
		super(context);
		this.journeyCallId = journeyCallId;
		this.employeeId = employeeId;
		this.status = status;
	}

	@Override
	public String description() {
		return "Resposta a convocação de jornada.";
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest request) {
		Service s = generateService(context);
		// The answer date is taken at send time, not at construction. It is sent in whole seconds:
		// the current time in milliseconds divided by 1000, truncated.
		response = s.update(journeyCallId, employeeId, status, DateTimeUtils.now(context) / 1000);
		return response.isAck();
	}

	protected interface Service {
		@FormUrlEncoded
		@POST("/journey_call_answer")
		Ack update(@Field("journeyCallId") int journeyCallId, @Field("employeeId") int employeeId,
				   @Field("status") int status, @Field("answerDate") long answerDate);
	}
}
