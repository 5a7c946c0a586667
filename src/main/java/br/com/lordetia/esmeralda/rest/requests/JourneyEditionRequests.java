/*
 * Loads an employee's journey edition requests from the server and reports the reply or an
 * exception to a callback held through a weak reference. send turns an empty or non-ack reply into
 * an IOException in the task info and returns false, so onFailure can pass that exception on. send
 * returns true only on an ack, and onPost then hands the reply over.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.JourneyEditionRequestsEntity;

import java.io.IOException;
import java.lang.ref.WeakReference;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Busca de solicitações de edição de um funcionário.
 *
 */
public class JourneyEditionRequests extends EsmeraldaWebserviceRequest<JourneyEditionRequests.Service>
	implements NormalRequest {

	/**
	 * Identificador de funcionário.
	 */
	private final int employeeId;

	/**
	 * Resposta.
	 */
	private JourneyEditionRequestsEntity response;

	/**
	 * Receptor de resultado.
	 */
	private final WeakReference<Callback> callback;

	/**
	 * Cria uma nova requisição.
	 *
	 * @param context Contexto.
	 * @param employeeId Identificador de funcionário.
	 * @param callback Receptor de resultado.
	 */
	public JourneyEditionRequests(final Context context,
								  final int employeeId,
								  final Callback callback) {
		super(context);
		this.employeeId = employeeId;
		// A weak reference, so this request does not keep the caller alive; once the caller is
		// collected, results are silently dropped.
		this.callback = new WeakReference<>(callback);
	}

	@Override
	public String description() {
		return "Busca de solicitações de edição de jornada.";
	}

	@Override
	public boolean send(final Context context,
						final RequestManager.TaskInfo taskInfo,
						final RequestManager.DirectRequest directRequest) {
		response = generateService(context).get(employeeId);
		if (response == null) {
			taskInfo.error = new IOException("Resposta vazia do WebService.");
			return false;
		}

		if (!response.isAck()) {
			final String error = response.getError();
			// A blank server message, such as one made only of spaces, is replaced by the fixed
			// text.
			taskInfo.error = new IOException(error == null || error.trim().isEmpty()?
				"Não foi possível carregar as solicitações." : error);
			return false;
		}
		return true;
	}

	@Override
	public void onPost(final Context context, final RequestManager.TaskInfo taskInfo) {
		final Callback callbackObj = callback.get();
		if (callbackObj != null) {
			callbackObj.onSuccess(response);
		}
	}

	@Override
	public void onFailure(final Context context, final RequestManager.TaskInfo taskInfo) {
		final Callback callbackObj = callback.get();
		if (callbackObj != null) {
			// Passes the exception set in send, or whatever the task info holds otherwise;
			// taskInfo must be non-null here.
			callbackObj.onFailure(taskInfo.error);
		}
	}

	@Override
	public boolean isUnique() {
		return false;
	}

	/**
	 * Serviço REST.
	 */
	protected interface Service {
		@GET("/journey-edition-requests")
		JourneyEditionRequestsEntity get(@Query("employeeId") int employeeId);
	}

	public interface Callback {
		void onSuccess(final JourneyEditionRequestsEntity response);
		void onFailure(final Exception ex);
	}
}
