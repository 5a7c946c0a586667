/*
 * Matches a locally created manual order with its server counterpart. The constructor takes the
 * local id, and send maps it to the external id that OSManual.onPost stored, then fetches that
 * order's info. onPost waits for current coordinates. If the server returned no order, it reports
 * the manual order as canceled. Otherwise it enqueues a MANUAL_ASSOCIATED event and saves the
 * server's order locally, then notifies the user and the bus.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;
import android.widget.Toast;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.events.OSAssociated;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.OSItemsEntity;
import br.com.lordetia.esmeralda.rest.requests.EsmeraldaWebserviceRequest;
import br.com.lordetia.esmeralda.rest.requests.NormalRequest;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;

import java.sql.SQLException;

import retrofit.http.GET;
import retrofit.http.Path;

public class OSManualInfo extends EsmeraldaWebserviceRequest<OSManualInfo.Service> implements NormalRequest {
    private static final String TAG = OSManualInfo.class.getName();

    private int id;
    private OSItemsEntity response;

    public OSManualInfo(Context context, int id) {
        super(context);
        this.id = id;
    }

    @Override
    public String description() {
        return "Recuperação dos detalhes da OS manual aberta.";
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest task) {
        // An external id must already be stored for this local id, so this request runs only after
        // the manual order was registered.
        response = generateService(context).get(TMOS.getExternalId(context, id));

        return response.isAck();
    }

    @Override
    public void onPost(Context context, RequestManager.TaskInfo info) {
        NavigationUtils.getCoordinates(context, (coordinates, reportInfo) -> {
            if (response.getOS() == null) {
                Utils.reportStatus(context, id, Event.CANCELED, reportInfo, coordinates);
            } else {
                // Altera status da OS manual para associada
                RequestManager.getInstance(context).enqueue(RequestManager.OS_TYPE, id, reportInfo, new OSReportEvent(context, id, Event.MANUAL_ASSOCIATED, coordinates.getLatitude(), coordinates.getLongitude()));

                // Atualiza o estado
                response.getOS().getMainData().setId(id);
                try {
                    // Atualiza os dados no banco.
                    TMOS.save(context, response.getOS(), false);

                    Toast.makeText(context, "OS manual foi associada a OS normal!", Toast.LENGTH_LONG).show();

                    // Sincroniza com a Camada de Apresenção
                    MyApplication.bus.post(new OSAssociated(id));
                } catch (SQLException e) {
                    // A failed save is rethrown unchecked after the association event has already
                    // been enqueued.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    protected interface Service {
        @GET("/os_manual_info/{id}")
        OSItemsEntity get(
                @Path("id") int id
        );
    }
}
