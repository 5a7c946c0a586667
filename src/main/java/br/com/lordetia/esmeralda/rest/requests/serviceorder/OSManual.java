/*
 * Registers a manual service order with the server as a timed request, then starts matching it to
 * a server order. send loads the local main data for info.subtype and holds the request back while
 * that order is manual and not finished. Otherwise it posts a MANUAL_CREATED event with the stored
 * position, type and ticket. onPost records the returned server id as the order's external id and
 * then enqueues OSManualInfo for the same local id. OSManualInfo reads that external id back, so
 * the order of these two steps matters.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;
import android.location.Location;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.OSManualEntity;
import br.com.lordetia.esmeralda.rest.requests.EsmeraldaWebserviceRequest;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class OSManual extends EsmeraldaWebserviceRequest<OSManual.Service> implements TimedRequest {
	private static final String TAG = OSManual.class.getName();

	private String type;
	private String ticket;
	private double latitude;
	private double longitude;

	private OSManualEntity response;

	public OSManual(Context context, String type, String ticket, Location coordinates) {
		super(context);
		this.type = type;
		this.ticket = ticket;
		// Coordinates are copied out of the Location when the request is built, so coordinates
		// must not be null, and later changes to that Location are not sent.
		this.latitude = coordinates.getLatitude();
		this.longitude = coordinates.getLongitude();
	}

	@Override
	public String description() {
		return "Abertura de OS manual.";
	}

	@Override
	public boolean send(Context context, RequestManager.TimedTaskInfo info, RequestManager.DirectRequest task) {
		MainData mainData = TMOS.getMainData(context, info.subtype);

		// Uma OS manual só segue se o seu status for 4
		if (mainData.isManual() && mainData.getStatus() != MainData.STATUS_FINISHED)
			return false;

		// The event time is info.time, the same value handed to generateService for this task.
		response = generateService(context, info.time).insert(Event.MANUAL_CREATED, info.time, latitude, longitude, type, ticket);

		return response.isAck();
	}

	@Override
	public void onPost(Context context, RequestManager.TimedTaskInfo info) {
		TMOS.setExternalId(context, info.subtype, response.getId());

		//Faz a reconcialição de uma OS manual com uma definitiva que chegou
		RequestManager.getInstance(context).enqueue(new OSManualInfo(context, info.subtype));
	}

	protected interface Service {
		@FormUrlEncoded
		@POST("/os_manual")
		OSManualEntity insert(
				@Field("event") int event,
				@Field("time") long time,
				@Field("latitude") double latitude,
				@Field("longitude") double longitude,
				@Field("type") String type,
				@Field("ticket") String ticket
		);
	}

}
