/*
 * Fetches the data used to pre-fill a fuel request, with a short timeout, and hands the result or
 * a readable error message to a listener. The data is the member's vehicles, whether manual entry
 * is allowed, and route events. The default timeout is 5000 ms. send only stores the reply; onPost
 * or onFailure then report it.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.throwable.HttpErrorException;

import com.squareup.okhttp.OkHttpClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.http.GET;

public class FuelRequestAutoFillDataRequest extends EsmeraldaWebserviceRequest<FuelRequestAutoFillDataRequest.Service>
	implements NormalRequest {

	private final long timeoutMs;

	/**
	 * Marked transient, so default Java serialization of the request leaves the listener out.
	 */
	transient private Listener listener;
	private Response response;

	public FuelRequestAutoFillDataRequest(Context context, Listener listener) {
		this(context, listener, 5000L);
	}

	public FuelRequestAutoFillDataRequest(Context context, Listener listener, long timeoutMs) {
		super(context);

		this.listener = listener;
		this.timeoutMs = timeoutMs;
	}

	@Override
	public String description() {
		return "Busca dados para preenchimento automático da solicitação de combustível.";
	}

	@Override
	protected OkHttpClient createClient(Context context) {
		OkHttpClient client = super.createClient(context);
		// The same timeout applies separately to connecting, reading and writing; with the
		// default, each phase may take up to 5000 ms.
		client.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		client.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		client.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);
		return client;
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest request) {
		response = generateService(context).get();
		// Always true, so a null reply still reaches onPost and the listener receives null.
		return true;
	}

	@Override
	public void onPost(Context context, RequestManager.TaskInfo info) {
		if (listener != null) {
			listener.onSuccess(response);
		}
	}

	@Override
	public void onFailure(Context context, RequestManager.TaskInfo info) {
		if (listener == null) return;

		String s = null;
		if (info != null && info.error != null) {
			// An HttpErrorException message is passed on as it is. Any other error whose message
			// is null or empty gets the fixed text, and so does a missing info or error.
			if (info.error instanceof HttpErrorException) {
				s = ((HttpErrorException)info.error).getMessage();
			} else if (info.error.getMessage() == null || info.error.getMessage().isEmpty()) {
				s = "Não foi possível carregar a lista de veículos.";
			} else {
				s = info.error.getMessage();
			}
		} else {
			s = "Não foi possível carregar a lista de veículos.";
		}
		listener.onFailure(s);
	}

	public interface Listener {
		void onSuccess(Response response);
		void onFailure(String error);
	}

	protected interface Service {
		@GET("/fuel-request-auto-fill-data")
		Response get();
	}

	public static class Response {
		public List<MemberVehicle> vehicles;
		public boolean allowManual;
		public List<RouteEvent> routeEvents;
	}

	public static class RouteEvent {
		public int typeId;
		public long time;
		public double latitude;
		public double longitude;
		public int osTeamId;
		public int osTeamEventId;
		public long osId;
	}

	public static class MemberVehicle {
		public int veicodigo;
		public String veiplaca;
		public int veiproprio;
	}
}
