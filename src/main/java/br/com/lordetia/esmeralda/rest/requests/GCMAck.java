/*
 * Acknowledges a push message to the server by posting its id, an optional error text and extra
 * data as the body of one call. It calls the listener after the post only when no error text was
 * sent.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;

import retrofit.http.Body;
import retrofit.http.POST;

public class GCMAck extends EsmeraldaWebRequest<GCMAck.Service> implements NormalRequest {
	private GCMInfo info;
	private OnAckSuccessfulListener callback;

	public GCMAck(String messageId, String errorMessage, Object additionalInfo, OnAckSuccessfulListener callback) {
		info = new GCMInfo(messageId, errorMessage, additionalInfo);
		this.callback = callback;
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest request) {
		Ack r = generateService(context).notify(this.info);
		// The request succeeds only when the server acks.
		return r.isAck();
	}

	@Override
	public void onPost(Context context, RequestManager.TaskInfo info) {
		// When errorMessage was null the callback is invoked here, so it must be non-null in that
		// case.
		if (this.info.getError() == null) {
			callback.onPost();
		}
	}

	@Override
	public String description() {
		return null;
	}

	protected interface Service {
		@POST("/gcm")
		Ack notify(@Body GCMInfo info);
	}

	@SuppressWarnings("unused")
	private class GCMInfo {
		private String messageId;
		private String error;
		private Object info;

		public GCMInfo(String messageId, String errorMessage, Object additionalInfo) {
			this.messageId = messageId;
			this.error = errorMessage;
			this.info = additionalInfo;
		}

		public String getError() {
			return error;
		}
	}

	public interface OnAckSuccessfulListener {
		void onPost();
	}
}
