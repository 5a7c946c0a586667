/*
 * Sends a locally stored fuel request, with its odometer photo, to the server as a timed upload
 * and records the server's reply in local storage. send turns the entity and the position into
 * upload parameters and posts them through the UploadFile built in the constructor. On an ack it
 * marks the row as waiting for approval and saves the server id as the row's external id.
 * updateEntity handles later status changes keyed by that external id: it saves them, then raises
 * a spoken alert and a notification through createNotification.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.gson.GsonUtils;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.temp_rory.FuelFragment;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FuelRequest extends EsmeraldaWebserviceRequest<UploadFile.Service> implements TimedRequest {
	private FuelEntity fuelEntity;

	private double latitude;
	private double longitude;

	private UploadFile<Response> upload;

	public FuelRequest(Context context, FuelEntity fr, double latitude, double longitude) {
		super(context);

		fuelEntity = fr;
		this.latitude = latitude;
		this.longitude = longitude;

		// The upload is bound to the odometer photo once, here; send only adds the parameters and
		// the service.
		upload = new UploadFile<Response>(context, fr.getOdometerPhoto());
	}

	@Override
	public String description() {
		return "Envio de solicitação de combustível.";
	}

	@Override
	public boolean send(Context context, RequestManager.TimedTaskInfo info, RequestManager.DirectRequest request) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		try {
			// The entity goes through Gson to a JSON string and then into a JSONObject, so it is
			// sent as a nested object rather than as quoted text; a malformed string is rethrown
			// unchecked.
			params.put("fuelEntity", new JSONObject(GsonUtils.object2json(fuelEntity)));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		params.put("latitude", latitude);
		params.put("longitude", longitude);

		// The service is generated for the time carried by the timed task info.
		UploadFile.Service s = generateService(context, info.time);

		Response response = upload.send(context, info.asyncTask, s, "fuel_request", params, Response.class);

		// A null reply returns true with no local change; only a non-null reply that is not an ack
		// returns false.
		if (response == null) {
			return true;
		} else if (response.isAck()) {
			TMFuel.updateStatus(context, fuelEntity.getId(), FuelEntity.WAITING_APPROVAL);
			TMFuel.updateExternalId(context, fuelEntity.getId(), response.id);
			return true;
		} else {
			return false;
		}
	}

	public static void updateEntity(Context context, int id, int status, float approvedValue, String refusalReason, long statusDate) {
		// The id here is the server-side external id, not the local row id.
		FuelEntity entity = TMFuel.getItemExternalId(context, id);

		if (entity == null) {
			Log.i(FuelFragment.class.getName(), "Fuel Request " + id + " not found.");
			return;
		} else {
			entity.setExternalId(id);
			entity.setStatus(status);
			entity.setApproved_value(approvedValue);
			entity.setRefusal_reason(refusalReason);
			entity.setStatus_date(statusDate);
			TMFuel.update(context, entity);
		}

		// Reached only when the entity was found and saved.
		createNotification(context, id, status);
	}

	private static void createNotification(Context context, int id, int status) {
		// Waiting-approval updates are saved without any alert; any status other than approved or
		// refused still speaks and notifies, with an empty title.
		if (status == FuelEntity.WAITING_APPROVAL) {
			return;
		}

		String title;
		if (status == FuelEntity.APPROVED) {
			title = "Combustível aprovado";
		} else if (status == FuelEntity.REFUSED) {
			title = "Combustível reprovado";
		} else {
			title = "";
		}

		NavigationService.speak(context, title);

		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.putExtra(HomeActivity.FRAGMENT_ID_EXTRA, HomeActivity.FUEL_FRAGMENT_ID);
		notificationIntent.putExtra("fuel_id", id);

		// FLAG_CANCEL_CURRENT cancels an earlier pending intent with the same request code, so the
		// notification opens the fuel id passed in this call.
		PendingIntent pending = PendingIntent.getActivity(context, PIConstants.FUEL_REQUEST_ID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationChannelManager.ErrorNotificationBuilder builder = new NotificationChannelManager.ErrorNotificationBuilder(context);
		builder.setSmallIcon(R.drawable.ic_local_gas_station_white_24dp)
			.setContentTitle(title)
			.setContentIntent(pending);
		// Every fuel status notification is sent under this same id.
		builder.send(PIConstants.FUEL_REQUEST_NOTIFICATION_ID);
	}

	/**
	 * Reply shape: the Ack fields plus id, the server's id for the request, which send stores as
	 * the external id.
	 */
	private class Response extends Ack {
		public int id;
	}
}
