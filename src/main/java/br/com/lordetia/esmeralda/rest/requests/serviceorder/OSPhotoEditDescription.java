/*
 * Changes the description of an extra media item on the server, identifying the item by the time
 * that OSPhoto used for its upload.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Edita a descrição de uma mídia extra.
 */
public class OSPhotoEditDescription extends ServiceOrderRequest<OSPhotoEditDescription.Service> implements TimedRequest {
	private long time;
	private String description;
	private Ack response;

	public OSPhotoEditDescription(Context context, long time, String description) {
		super(context);
		this.time = time;
		this.description = description;
	}

	@Override
	public String description() {
		return "Edição de descrição da mídia extra.";
	}

	@Override
	Ack send(Context context, RequestManager.TimedTaskInfo task, Service service) {
		// The base send turns this Ack into the task result: true on ack or on the INVALID error,
		// false otherwise.
		return response = service.insert(time, description);
	}

	protected interface Service {
		@FormUrlEncoded
		@POST("/photo-edit-description")
		Ack insert(
				@Field("time") long time,
				@Field("description") String description
		);
	}
}
