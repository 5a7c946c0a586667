package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.requests.EsmeraldaWebserviceRequest;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;

import com.squareup.okhttp.OkHttpClient;

/**
 * Base for requests tied to one order. It adds the "service-order/{externalId}/" path prefix and a
 * phase_time header to every call.
 */
public abstract class ServiceOrderRequest<S> extends EsmeraldaWebserviceRequest<S> implements TimedRequest {
	protected int id;

	public ServiceOrderRequest(Context context) {
		super(context);
	}

	@Override
	protected OkHttpClient createClient(final Context context) {
		OkHttpClient client = super.createClient(context);
		client.networkInterceptors().add(chain -> {
			// The phase time is read on each call, using the id set in send, so a retried request
			// sends the current value.
			long time = TMOS.getPhaseTime(context, id);

			com.squareup.okhttp.Request original = chain.request();

			// Request customization: add request headers
			com.squareup.okhttp.Request.Builder request = original.newBuilder()
					.header("phase_time", Long.toString(time));

			return chain.proceed(request.build());
		});

		return client;
	}

	@Override
	public final boolean send(Context context, RequestManager.TimedTaskInfo info, RequestManager.DirectRequest task) {
		// id must be set before generateService and the subclass send, because the interceptor and
		// the subclasses read it.
		id = info.subtype;
		int idExterno = TMOS.getExternalId(context, id);

		// Sem identificador externo, o evento é tratado como concluído sem envio.
		if (idExterno == -1) {
			return true;
		}

		// For example, external id 42 gives "service-order/42/".
		String uriPosfix = "service-order/" + idExterno + "/";

		Ack response = send(context, info, generateService(context, info.time, uriPosfix));

		// Nenhum problema ocorreu durante o envio.
		if (response.isAck()) {
			return true;
		}

		String error = response.getError();

		// Erro INVALID: a OS está desatualizada, então ela é buscada novamente do servidor.
		if (error != null && error.equals("INVALID")) {
			RequestManager manager = RequestManager.getInstance(context);
			manager.enqueue(new OSInfo(context, idExterno));

			// Se a requisição é direta, deve ser interrompida
			if (task.getClass().equals(RequestManager.DirectRequest.class)) {
				throw new RuntimeException("A OS está desatualizada em relação ao servidor.");
			}

			// For non-direct requests the task ends as done, and the OSInfo queued above refreshes
			// the order.
			return true;
		}

		// Any other error returns false.
		return false;
	}

	abstract Ack send(Context context, RequestManager.TimedTaskInfo info, S service);
}
