/*
 * Sends one log entry with a category to the log endpoint. Its timestamp is taken when the object
 * is built, not when send runs. The timestamp is DateTimeUtils.now divided by 1000 and turned into
 * a string, so 123456789 becomes "123456". Codes supplies the category strings for install and
 * update events.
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

public class MobileLog extends EsmeraldaWebserviceRequest<MobileLog.Service> implements NormalRequest {
	private static final String TAG = MobileLog.class.getName();

	public static class Codes {
		public static final String INSTALL = "INSTALL";
		public static final String UPDATE = "UPDATE";
	}

	private String log, generatedMsgDate, category;

	public MobileLog(Context context, String category, String log) {
		super(context);
		// Integer division drops the remainder, so the timestamp is truncated rather than rounded.
		this.generatedMsgDate = String.valueOf(DateTimeUtils.now(context)/1000);
		this.category = category;
		this.log = log;
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
		Log.e(TAG, "Iniciando REQUEST");
		Ack e = generateService(context).insert(generatedMsgDate, category, log);
		Log.e(TAG, "RESULTADO=" + e.isAck());

		// As in KeepAlive, the exact error "Authentication failed" also yields true; any other
		// failure gives false.
		return (e.isAck() || "Authentication failed".equals(e.getError()));
	}

	@Override
	public String description() {
		return null;
	}

	protected interface Service {
		@FormUrlEncoded
		@POST("/log")
		Ack insert(@Field("generatedMsgDate") String generatedMsgDate,
				   @Field("category") String category, 		@Field("log") String log);

	}

}
