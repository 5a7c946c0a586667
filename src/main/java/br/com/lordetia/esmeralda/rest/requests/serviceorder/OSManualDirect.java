/*
 * Opens a definitive manual service order on the server as a timed request. The constructor keeps
 * the project, position, address and type. send adds the start time read from the local main data
 * of info.subtype and posts all six values as a form. When the answer is acknowledged, onPost
 * stores the returned team id as the external id of that local order. Later requests find it
 * through the same subtype.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.OSManualDirectEntity;
import br.com.lordetia.esmeralda.rest.requests.EsmeraldaWebserviceRequest;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class OSManualDirect extends EsmeraldaWebserviceRequest<OSManualDirect.Service> implements TimedRequest {
	private static final String TAG = OSManualDirect.class.getName();

	private int projectId;
	private double latitude;
	private double longitude;
	private String address;
	private String type;

	private OSManualDirectEntity response;

	/**
	 * @param projectId Projeto da OS definitiva.
	 * @param latitude Latitude da OS manual definitiva.
	 * @param longitude Longitude da OS manual definitiva.
	 * @param address Endereço da OS manual definitiva.
	 * @param type Tipo da OS manual definitiva.
	 */
	public OSManualDirect(Context context, int projectId, double latitude, double longitude, String address, String type) {
		super(context);
		this.projectId = projectId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.type = type;
	}

	@Override
	public String description() {
		return "Abertura de OS manual definitiva.";
	}

	@Override
	public boolean send(Context context, RequestManager.TimedTaskInfo info, RequestManager.DirectRequest task) {
		MainData mainData = TMOS.getMainData(context, info.subtype);
		// Only the start time is read from local storage at send time; the other fields were fixed
		// when the request was built, so every send repeats them unchanged.
		response = generateService(context, info.time).insert(projectId, mainData.getStartTime(), latitude, longitude, address, type);
		return response.isAck();
	}

	@Override
	public void onPost(Context context, RequestManager.TimedTaskInfo info) {
		// The external id saved here is getOsTeamId from the answer, not a plain id field.
		TMOS.setExternalId(context, info.subtype, response.getOsTeamId());
	}

	protected interface Service {
		@FormUrlEncoded
		@POST("/os_manual_direct")
		OSManualDirectEntity insert(
				@Field("projectId") int projectId,
				@Field("startDate") long startDate,
				@Field("latitude") double latitude,
				@Field("longitude") double longitude,
				@Field("address") String address,
				@Field("type") String type
		);
	}
}
