/*
 * Fetches the projects available for definitive manual orders of the logged-in member and stores
 * them locally. The member id is read from the credentials when the request is built. send
 * performs the GET, and onPost decides whether it succeeded. onPost replaces the stored projects
 * only on an acknowledged answer, then tells the optional callback whether it succeeded. onFailure
 * also reports an error to the callback.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMOSManualDirectProjects;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.OSManualDirectDetailsEntity;
import br.com.lordetia.esmeralda.rest.requests.EsmeraldaWebserviceRequest;
import br.com.lordetia.esmeralda.rest.requests.NormalRequest;

import retrofit.http.GET;
import retrofit.http.Query;

public class OSManualDirectDetails extends EsmeraldaWebserviceRequest<OSManualDirectDetails.Service> implements NormalRequest {
	private static final String TAG = OSManualDirectDetails.class.getName();

	public static abstract class Callback {
		public abstract void onSuccess();

		public abstract void onError();
	}

	private Callback callback;
	private int employeeId;

	private OSManualDirectDetailsEntity response;

	public OSManualDirectDetails(Context context, Callback callback) {
		super(context);
		employeeId = TMCredentials.getAsMember(context).getId();
		this.callback = callback;
	}

	@Override
	public String description() {
		return "Recuperação dos detalhes da OS manual definitiva aberta.";
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest task) {
		response = generateService(context).get(employeeId);
		// Returns true whatever the answer holds; a null or unacknowledged response becomes
		// onError in onPost instead.
		return true;
	}

	@Override
	public void onPost(Context context, RequestManager.TaskInfo info) {
		if (response != null && response.isAck()) {
			TMOSManualDirectProjects.update(context, response.getProjects());
		}

		if (callback != null) {
			if (response != null && response.isAck()) {
				callback.onSuccess();
			} else {
				callback.onError();
			}
		}

	}

	@Override
	public void onFailure(Context context, RequestManager.TaskInfo info) {
		if (callback != null) {
			callback.onError();
		}
	}

	@Override
	public boolean isUnique() {
		return true;
	}

	protected interface Service {
		@GET("/os_manual_direct_details")
		OSManualDirectDetailsEntity get(
				@Query("employeeId") int employeeId
		);
	}

}
