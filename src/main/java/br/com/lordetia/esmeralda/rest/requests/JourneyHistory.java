/*
 * Fetches an employee's journey history for the device's current time zone and announces the
 * outcome on the application bus as JourneyHistoryReceived or JourneyHistoryFailed. send always
 * returns true, so onPost decides the outcome from the reply, and onFailure posts the same failure
 * event.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.events.JourneyHistoryFailed;
import br.com.lordetia.esmeralda.events.JourneyHistoryReceived;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.JourneyHistoryEntity;

import java.util.TimeZone;

import retrofit.http.GET;
import retrofit.http.Query;

public class JourneyHistory extends EsmeraldaWebserviceRequest<JourneyHistory.Service> implements NormalRequest {
	private static final String TAG = JourneyHistory.class.getCanonicalName();

    private JourneyHistoryEntity response;
	private String timezone;

	private int employeeId;

	public JourneyHistory(Context context, int employeeId) {
        super(context);

		this.employeeId = employeeId;

        // Captured at construction as the default zone's ID and sent with every call this object
        // makes.
        this.timezone = TimeZone.getDefault().getID();
	}

	@Override
	public String description() {
		return "Busca de histórico de jornadas registradas.";
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest request) {
		response = generateService(context).get(employeeId, timezone);
		// Always true; a null body is reported as a failure in onPost.
		return true;
	}

	@Override
    public void onPost(Context context, RequestManager.TaskInfo info) {
        // A response that is missing or not an ack is reported as a failure.
        if (response != null && response.isAck()) {
            // The event carries both the history and the employee's time zone from the reply.
            MyApplication.bus.post(new JourneyHistoryReceived(
				response.getHistory(),
				response.getEmployeeTimezone()
			));
        } else {
            MyApplication.bus.post(new JourneyHistoryFailed());
        }
    }

    @Override
    public void onFailure(Context context, RequestManager.TaskInfo info) {
        // Posts the same event as a bad reply, so subscribers need only one failure handler.
        MyApplication.bus.post(new JourneyHistoryFailed());
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    protected interface Service {
        @GET("/journey-history")
		JourneyHistoryEntity get(@Query("employee-id") int employeeId,
								 @Query("timezone") String timezone);
    }
}
