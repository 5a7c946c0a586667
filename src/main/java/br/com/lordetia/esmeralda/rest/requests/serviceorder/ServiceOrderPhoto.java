/*
 * Base for uploads of service order media. send builds the parameter map from the position and the
 * attached flag, and the subclass adds its own entries through put. UploadFile then sends the file
 * to the subclass path, inside the service-order routing of ServiceOrderRequest.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.rest.requests.UploadFile;

import java.io.File;
import java.util.HashMap;

/**
 * Envio de fotos da ordem de serviço.
 */
public abstract class ServiceOrderPhoto extends ServiceOrderRequest<UploadFile.Service> implements TimedRequest {
	protected double latitude;
	protected double longitude;
	protected boolean attached;

	protected UploadFile<Ack> upload;

	public ServiceOrderPhoto(Context context, File source, double latitude, double longitude, boolean attached) {
		super(context);
		this.latitude = latitude;
		this.longitude = longitude;
		this.attached = attached;
		// source must not be null; only its absolute path is passed to UploadFile.
		upload = new UploadFile<>(context, source.getAbsolutePath());
	}

	@Override
	Ack send(Context context, RequestManager.TimedTaskInfo info, UploadFile.Service service) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		params.put("attached", attached);
		// put runs after the common keys, so a subclass key with the same name replaces one of
		// them.
		put(params);

		Ack response = upload.send(context, info.asyncTask, service, getUri(), params, Ack.class);

		if (response == null) {
			// Sem resposta do envio, marca como enviado.
			return new Ack(true);
		}

		return response;
	}

	protected abstract String getUri();

	protected abstract void put(HashMap<String, Object> params);

	public String getSourcePath() {
		return upload.getSourcePath();
	}
}
