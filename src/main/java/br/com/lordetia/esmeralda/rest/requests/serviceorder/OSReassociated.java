/*
 * Tells the server to undo the association of a manual order by sending a DELETE for the order
 * tied to the task's subtype.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.requests.EsmeraldaWebserviceRequest;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;

import retrofit.http.DELETE;
import retrofit.http.Path;

public class OSReassociated extends EsmeraldaWebserviceRequest<OSReassociated.Service> implements TimedRequest {

	public OSReassociated(Context context) {
		super(context);
	}

	@Override
	public String description() {
		return "Reassociação de OS manual.";
	}

	@Override
	public boolean send(Context context, RequestManager.TimedTaskInfo task, RequestManager.DirectRequest direct) {
		int id = TMOS.getExternalId(context, task.subtype);
		// getExternalId returns -1 when no external id is stored, and the local id is then sent in
		// its place; for example, subtype 7 with no mapping deletes /os_reassociated/7.
		if (id == -1) {
			id = task.subtype;
		}

		Ack response = generateService(context, task.time).delete(id);

		return response.isAck();
	}

	protected interface Service {
		@DELETE("/os_reassociated/{id}")
		Ack delete(@Path("id") int id);
	}

}
