package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.JourneyEditionRequestBody;
import br.com.lordetia.esmeralda.rest.models.JourneyEditionRequestEntity;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_history.JourneyEditDraft;

import java.lang.ref.WeakReference;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Envia solicitação de edição para o servidor.
 *
 */
public final class JourneyEditionRequest extends EsmeraldaWebserviceRequest<JourneyEditionRequest.Service>
	implements NormalRequest {

	/**
	 * Dados da solicitação.
	 */
	private final JourneyEditionRequestBody body;

	/**
	 * Resposta recebida. Pode ser nula, se a solicitação não foi recebida pelo servidor.
	 */
	private JourneyEditionRequestEntity response;

	/**
	 * Referência para o receptor de resultado, se houver.
	 */
	private final WeakReference<Callback> callback;

	/**
	 * Cria um novo pedido.
	 *
	 * @param context Contexto.
	 * @param journeyDraft Jornada que foi editada.
	 * @param callback Receptor de resultado.
	 */
	public JourneyEditionRequest(final Context context,
								 final JourneyEditDraft journeyDraft,
								 final Callback callback) {
		super(context);
		// The body is built from the draft now, so edits made to the draft afterwards are not
		// sent.
		this.body = JourneyEditionRequestBody.fromDraft(journeyDraft);
		// The weak reference does not keep the callback alive. If it is collected, results are
		// dropped silently.
		this.callback = new WeakReference<>(callback);
	}

	@Override
	public String description() {
		return "Solicitação de edição de jornada.";
	}

	@Override
	public boolean send(final Context context,
						final RequestManager.TaskInfo taskInfo,
						final RequestManager.DirectRequest directRequest) {
		response = generateService(context).create(body);

		// The response is null when the server sent no body.
		if (response != null && response.isAck()) {
			return true;
		}

		// The server's error text is used when present. A null or blank text becomes the fixed
		// message. taskInfo must be non-null here.
		final String error = response == null? null
			: response.getError();

		//Se não foi possível efetuar a solicitação, converte o erro em uma exceção.
		taskInfo.error = new IllegalStateException(error == null || error.trim().isEmpty()?
			"O servidor não confirmou a solicitação de edição." : error);
		return false;
	}

	@Override
	public void onPost(final Context context, final RequestManager.TaskInfo taskInfo) {
		final Callback callbackObj = callback.get();

		// Ack is checked again, so a missing or rejected response never reaches onSuccess.
		if (callbackObj != null && response != null && response.isAck()) {
			callbackObj.onSuccess(response);
		}
	}

	@Override
	public void onFailure(final Context context, final RequestManager.TaskInfo taskInfo) {
		final Callback callbackObj = callback.get();
		if (callbackObj != null) {
			// Unlike send, this tolerates a null taskInfo. The message passed on may still be null
			// when the exception has none.
			final Exception ex = taskInfo == null? null : taskInfo.error;
			callbackObj.onFailure(ex == null? "Não foi possível enviar a solicitação." : ex.getMessage());
		}
	}

	/**
	 * Serviço REST.
	 */
	protected interface Service {
		@POST("/journey-edition-requests")
		JourneyEditionRequestEntity create(@Body JourneyEditionRequestBody requestBody);
	}

	public interface Callback {
		void onSuccess(final JourneyEditionRequestEntity response);
		void onFailure(final String error);
	}
}
