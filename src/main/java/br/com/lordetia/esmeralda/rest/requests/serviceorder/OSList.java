/*
 * Fetches the list of service orders from GET /os_list and reconciles it with the local database.
 * send passes the number of open manual OS and the update flag ("true" or "false") as headers.
 * Unless in update mode, onPost walks the server list in priority order. It queues an OSInfo fetch
 * for each new or phase-changed OS and rewrites local priorities. Last, it queues fetches for the
 * ids that TMOS.getNotFound returns.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.OSListEntity;
import br.com.lordetia.esmeralda.rest.requests.EsmeraldaWebserviceRequest;
import br.com.lordetia.esmeralda.rest.requests.NormalRequest;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.utils.ListUtils;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Header;

public class OSList extends EsmeraldaWebserviceRequest<OSList.Service> implements NormalRequest {
    private static final String TAG = OSList.class.getName();

    private OSListEntity response;
    private boolean update;

    public OSList(Context context) {
        this(context, false);
    }

    public OSList(Context context, boolean update) {
        super(context);
        this.update = update;
    }

    @Override
    public String description() {
        return "Listagem das OS.";
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        response = generateService(context).get(TMOS.getCountManualOSOpen(context), Boolean.toString(update));
        return response.isAck();
    }

    @Override
    public void onPost(Context context, RequestManager.TaskInfo taskInfo) {
        if(!TMCredentials.isSet(context)) {
            return;
        }

        // ignore counts orders open on the server whose local copy is closed; each one shifts the
        // priorities of later orders down by one.
        int ignore = 0;

        // In update mode, or with a null list, onPost changes nothing locally.
        if (response.getOSList() != null && !update) {
            // ordena as os pela propriedade prioridade
            List<MainData> ordered = ListUtils.sort(response.getOSList(), (o1, o2) -> o1.getPriority() - o2.getPriority());

            for(MainData mainData : ordered){
                // Example: server priorities 1, 2 and 3, where the first is open on the server but
                // closed locally. It increments ignore, so the next two are stored as 1 and 2.
                int priority = mainData.getPriority() - ignore;

                MainData oldData = TMOS.getMainDataFromExternalId(context, mainData.getId());
                boolean request = true;

                boolean sync = false;

                // A known OS is fetched again only on a phase change. Otherwise an open local copy
                // only gets its priority updated when it differs from the adjusted value.
                if(oldData != null) {
                    request = false;
                    if (oldData.isPhaseChanged(mainData)) {
                        request = true;
                        sync = true;
                    } else if (oldData.isOpen()) {
                        // prioridades diferentes
                        if (oldData.getPriority() != priority) {
                            sync = true;
                        }
                    } else if (mainData.isOpen()) {
                        ignore++;
                    }
                }

                if (request) {
                    OSInfo osInfo = new OSInfo(context, mainData.getId());
                    RequestManager.getInstance(context).enqueue(osInfo);
                }

                if (sync) {
                    TMOS.updatePriority(context, oldData.getId(), priority);
                }
            }

            for(int id : TMOS.getNotFound(context, response.getOSList())) {
                OSInfo osInfo = new OSInfo(context, id);
                RequestManager.getInstance(context).enqueue(osInfo);
            }

        }
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    protected interface Service {
        @GET("/os_list")
        OSListEntity get(@Header("count_manual_os") int countManualOS, @Header("update") String update);
    }
}
