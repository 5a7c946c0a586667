/*
 * Downloads an employee's journey calls and replaces the local copy with them. send only stores
 * the reply. onPost, on an ack, rebuilds the local rows, schedules automatic refusal for calls not
 * held before, and can notify about new waiting calls. Calls seen earlier keep their local receipt
 * time.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.alarms.JourneyCallRefuseAutomatically;
import br.com.lordetia.esmeralda.data.TMJourneyCall;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.JourneyCallListEntity;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallDetailsActivity;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallItem;

import java.util.ArrayList;
import java.util.List;

import java9.util.stream.StreamSupport;

import retrofit.http.GET;
import retrofit.http.Query;

public class JourneyCallList extends EsmeraldaWebserviceRequest<JourneyCallList.Service> implements NormalRequest {
	private static final String TAG = JourneyCallList.class.getCanonicalName();
	/**
	 * Only the three-argument constructor turns this on.
	 */
	private boolean notifyNewItems = false;

	private int employeeId;

	private JourneyCallListEntity response;

	public JourneyCallList(Context context, int employeeId) {
		super(context);
		this.employeeId = employeeId;
	}

	public JourneyCallList(Context context, int employeeId, boolean notifyNewItems) {
		this(context, employeeId);
		this.notifyNewItems = notifyNewItems;
	}

	@Override
	public String description() {
		return "Listagem das convocações de jornada.";
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest request) {
		response = generateService(context).get(employeeId);
		// A reply without a body fails the request.
		return response != null;
	}

	@Override
	public void onPost(Context context, RequestManager.TaskInfo info) {
		// A reply that is not an ack leaves the local rows untouched.
		if (response != null && response.isAck()) {
			List <JourneyCallListEntity.JourneyCallEntity> list;
			List <JourneyCallItem> oldList;

			list = response.getList();
			// Must be read before the delete below. Read afterwards, it would be empty, so every
			// call would count as new and lose its earlier receipt time.
			oldList = TMJourneyCall.getList(context, employeeId);

			// Rows stored for this employee but absent from the reply are dropped, since only the
			// reply's items are inserted again.
			TMJourneyCall.delete(context, employeeId);

			// Tracks employees already notified in this pass. For two new waiting calls of
			// employee 7, the first notification gets true and the second gets false.
			List<Integer> notifiedEmployees = new ArrayList<>();

			for(JourneyCallListEntity.JourneyCallEntity item : list) {
				// A match needs both the call id and the employee id.
				JourneyCallItem existingItem = StreamSupport.stream(oldList)
					.filter(i -> i.getId() == item.getId() && i.getEmployeeId() == item.getEmployeeId())
					.findFirst()
					.orElse(null);

				if (existingItem == null) {
					/* "Nova" - convocação não armazenada anteriormente localmente, chegou pela lista de convocações. */
					TMJourneyCall.insert(context, item.getId(), item.getEmployeeId(), item.getDate(),
						item.getStatus(), item.getInsertTimeMillis());
					// The alarm is set only for calls not stored before.
					JourneyCallRefuseAutomatically.setAlarm(context, item.getId(), item.getEmployeeId());

					if (notifyNewItems
						&& item.getStatus() == JourneyCallItem.Status.WAITING.getValue()) {
						boolean alreadyNotified = StreamSupport.stream(notifiedEmployees).anyMatch(i -> i == item.getEmployeeId());
						if (!alreadyNotified) notifiedEmployees.add(item.getEmployeeId());
						JourneyCallDetailsActivity.createNotification(context, item.getId(), item.getEmployeeId(), !alreadyNotified);
					}
				} else {
					/* "Antiga" - veio pela lista de convocações mas eu já tinha recebido antes via GCM. Para não
					*  confundir, vou preservar o horário de recebimento da mensagem via GCM.
					 */
					TMJourneyCall.insert(context, item.getId(), item.getEmployeeId(), item.getDate(),
						item.getStatus(), existingItem.getReceiptTimestamp());
				}
			}
		}
	}


	protected interface Service {
		@GET("/journey_call_list")
		JourneyCallListEntity get(@Query("employee_id") int employeeId);
	}
}
