/*
 * Registers the device's push registration id with the server in a form-encoded POST, together
 * with a timestamp taken when the request is built; the request succeeds only when the server
 * acks.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class GcmRegister extends EsmeraldaWebserviceRequest<GcmRegister.Service> implements NormalRequest {
	private String dateTime;
	private String regId;

	private static final String TAG = GcmRegister.class.getCanonicalName();

	public GcmRegister(Context context, String regId) {
		super(context);

		long gmtMillis = DateTimeUtils.now(context);
		// The time is sent in whole seconds, truncated, so 12345 ms becomes "12". It is fixed at
		// construction, so every send of this object reports the same time.
		long gmtSeconds = gmtMillis / 1000;

		dateTime = String.valueOf(gmtSeconds);
		this.regId = regId;
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest request) {
		Log.e(TAG, "Iniciando REQUEST");
		Ack ack = generateService(context).insert(dateTime, regId);
		Log.e(TAG, "RESULTADO=" + ack.isAck());
		return ack.isAck();
	}

	@Override
	public String description() {
		return null;
	}

	protected interface Service {
		@FormUrlEncoded
		@POST("/reg_id")
		Ack insert(@Field("dateTime") String dateTime, @Field("regId") String regId);
	}
}
