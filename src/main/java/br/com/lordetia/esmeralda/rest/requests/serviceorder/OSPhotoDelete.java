/*
 * Asks the server to delete an extra media item, identified by its time, the same value OSPhoto
 * sends with the upload.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;

import retrofit.http.DELETE;
import retrofit.http.Query;

/**
 * Deleta uma mídia extra.
 */
public class OSPhotoDelete extends ServiceOrderRequest<OSPhotoDelete.Service> implements TimedRequest {
	private long time;
	private Ack response;

	public OSPhotoDelete(Context context, long time) {
		super(context);
		this.time = time;
	}

	@Override
	public String description() {
		return "Remoção de mídia extra.";
	}

	@Override
	Ack send(Context context, RequestManager.TimedTaskInfo task, Service service) {
		// The base send adds the service-order path and turns this Ack into the task result,
		// handling the INVALID error.
		return response = service.insert(time);
	}

	protected interface Service {
		@DELETE("/photo")
		Ack insert(
				@Query("time") long time
		);
	}
}
