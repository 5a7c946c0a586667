package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.data.TMOSEvents;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.models.OSReportEventEntity;
import br.com.lordetia.esmeralda.rest.models.OSTeamEventEntity;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Reporta um evento de sistema para ordem de serviço.
 */
public class OSReportEvent extends ServiceOrderRequest<OSReportEvent.Service> implements TimedRequest {
	/**
	 * Evento e coordenadas.
	 */
	class ReportEvent {
		public Event event;
		public double latitude;
		public double longitude;
	}

	private ReportEvent reportEvent;


	@Override
	public String description() {
		return "Envio evento de OS.";
	}

	public OSReportEvent(Context context, int id, int event, double latitude, double longitude) {
		this(context, id, event, DateTimeUtils.now(context), latitude, longitude);
	}

	/**
	 * The local event row is written as soon as the object is built, before any send, so it exists
	 * even if the remote call never succeeds.
	 */
	public OSReportEvent(Context context, int id, int event, long time, double latitude, double longitude) {
		super(context);

		// Prepara objeto a ser enviado.
		reportEvent = new ReportEvent();
		// The remote payload carries no time. time only goes into the local row.
		reportEvent.event = new Event(event);
		reportEvent.latitude = latitude;
		reportEvent.longitude = longitude;

		// Insere no banco local também.
		TMOSEvents.insert(context, id, new OSTeamEventEntity(event, time, latitude, longitude));
	}

	/**
	 * Reporta evento para o serviço remoto.
	 *
	 * @return Resposta do serviço remoto.
	 */
	@Override
	Ack send(Context context, RequestManager.TimedTaskInfo info, Service service) {

		// The id used below is the field set from info.subtype by ServiceOrderRequest.send, which
		// runs before this method.
		OSReportEventEntity response = service.insert(reportEvent);

		if (response.isAck()) {
			if (reportEvent.event.getId() == Event.DELETED) {
				Utils.deleteOS(context, id, MainData.STATUS_CANCELED);
			}
		}

		// Canceled is checked independently of ack. Local info is deleted first, then the status
		// is set to 5 (cancelled) with the client's timestamp. id is already the internal id.
		if (response.isCanceled()) {
			TMOS.deleteAllInfo(context, id);
			long timestamp = client.getTimestamp();

			TMOS.updateStatus(context, id, MainData.STATUS_CANCELED, timestamp);

		}

		// The response is returned in every case, and ServiceOrderRequest decides the outcome from
		// its ack and error.
		return response;
	}

	protected interface Service {
		@POST("/report-event")
		OSReportEventEntity insert(@Body ReportEvent event);
	}
}
