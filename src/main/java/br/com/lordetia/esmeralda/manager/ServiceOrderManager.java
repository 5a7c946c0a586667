/*
 * Watches one executing, non-manual service order that has a geofence, and warns the user by voice
 * while the device stays outside it. The singleton created by initialize loads the running order
 * at startup and registers on the event bus. Bus events feed monitorRunningServiceOrder, which
 * starts or stops location updates and swaps runningOSData and checkinLocation. Each location fix
 * goes through onLocationChanged: leaving the area reports an out-of-bounds event once and starts
 * the repeating warning in run, and coming back cancels it. Status changes also produce toasts
 * and, for cancelled or changed orders, a refresh of the order list.
 */
package br.com.lordetia.esmeralda.manager;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.widget.Toast;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.events.OSAssociated;
import br.com.lordetia.esmeralda.events.OSInfoChanged;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSList;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSReportEvent;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.squareup.otto.Subscribe;

public class ServiceOrderManager implements LocationManager.AppLocationListener,Runnable {

    private static ServiceOrderManager mManager;

    private final Context context;

    /**
     * Non-null exactly while this object is a location listener for that order.
     */
    private MainData runningOSData;
    private Location checkinLocation;
    /**
     * Doubles as the flag that a warning loop is active; null means none is scheduled.
     */
    private Handler warningHandler;

    /**
     * Later calls are ignored, so the first context passed is the one kept.
     */
    public static synchronized void initialize(Context context) {
        if (mManager ==null)
            mManager = new ServiceOrderManager(context);
    }

    private ServiceOrderManager(Context context) {
        this.context = context;
        monitorRunningServiceOrder(TMOS.getRunningOS(context));
        MyApplication.bus.register(this);
    }

    private void monitorRunningServiceOrder(MainData runningOSData) {
        if (runningOSData==null)
            return;
        // Used to add the listener only once. Moving to another qualifying order just swaps the
        // data and keeps the existing listener.
        boolean wasMonitored = this.runningOSData!=null;
        if (!runningOSData.isManual() && runningOSData.getStatus()==MainData.STATUS_EXECUTING && runningOSData.getGeofenceRadius()!=0) {
            this.runningOSData = runningOSData;
            this.checkinLocation = TMOS.getCheckinLocation(context,runningOSData.getId());
            if (!wasMonitored)
                LocationManager.getInstance(this.context).addLocationListener(this,this.context);
        } else {
            // Monitoring only stops when the update is for the order being watched. A
            // non-qualifying update about another order leaves monitoring as it is.
            if (wasMonitored && this.runningOSData.getId()==runningOSData.getId()) {
                LocationManager.getInstance(this.context).removeLocationListener(this);
                cancelWarning();
                this.runningOSData = null;
            }
        }
    }

    private void sendOutOfBoundsLocation(Location location) {
        int osId = runningOSData.getId();
        RequestManager.getInstance(context).enqueue(RequestManager.OS_TYPE,osId, DateTimeUtils.now(context),
                new OSReportEvent(context,osId,Event.OUT_OF_BOUNDS,location.getLatitude(),location.getLongitude())
        );
        // Marked both through TMOS and in memory, so the check in onLocationChanged skips the
        // report for the rest of this order.
        TMOS.updateOutOfBoundsLocationSent(context, runningOSData.getId(), true);
        runningOSData.setOutOfBoundsLocationSent(true);
    }

    /**
     * Far means outside the radius of both the order position and the check-in point. With a 200 m
     * radius, a fix 250 m from the order but 50 m from the check-in point is not far.
     */
    private boolean locationIsFarFromOS(Location location) {
        if (this.runningOSData.getDistanceTo(location)<runningOSData.getGeofenceRadius())
            return false;
        return NavigationUtils.getDistanceBetween(location,checkinLocation)>=this.runningOSData.getGeofenceRadius();
    }

    private void cancelWarning() {
        if (warningHandler!=null) {
            warningHandler.removeCallbacks(this);
            warningHandler = null;
        }
    }

    @Override
    public void onLocationChanged(Location location)  {
        if (!locationIsFarFromOS(location)) {
            cancelWarning();
            return;
        }
        // A loop is already running, so further far fixes neither report again nor restart it.
        if (warningHandler!=null)
            return;
        // Bound to the looper of the thread delivering the fix, which is where run will execute.
        warningHandler = new Handler();
        if (!runningOSData.isOutOfBoundsLocationSent())
            sendOutOfBoundsLocation(location);
        // post makes the first warning immediate, and run then repeats itself.
        warningHandler.post(this);
    }

    @Override
    public void run() {
        NavigationService.speak(context, "ATENÇÃO: Você saiu da área da OS! Favor pendenciá-la ou finalizá-la!");
        // Reschedules every 30 seconds until cancelWarning removes the callback.
        warningHandler.postDelayed(this,30000);
    }

    @Subscribe
    public void onOSInfoChanged(OSInfoChanged event) {
        MainData data = event.getMainData();
        monitorRunningServiceOrder(data);
        // Only changes into a status other than executing get handled; a change into executing
        // shows nothing.
        if (event.getOldStatus()!= data.getStatus() && data.getStatus()!=MainData.STATUS_EXECUTING) {
            String message = null;
            int osId = data.getOSId();
            boolean update = false;
            // A zero order number skips both the message and the list refresh for cancelled or
            // changed orders.
            if (osId!=0 && data.getStatus()==MainData.STATUS_CANCELED ) {
                message = "A OS " + osId + " foi Cancelada!";
                update = true;
            } else if (osId!=0 && data.getStatus()==MainData.STATUS_HAS_CHANGED) {
                message = "A OS " + osId + " Mudou de Fase!";
                update = true;
            } else if (data.getStatus()==MainData.STATUS_FINISHED) {
                message = "OS Finalizada com Sucesso!";
            } else if (data.getStatus()==MainData.STATUS_PAUSED) {
                message = "Pendenciamento da OS feito com Sucesso!";
            } else if (data.getStatus()==MainData.STATUS_TRAVELING) {
                message = "O Início do Deslocamento foi Registrado!";
            } else if (event.getOldStatus()== MainData.STATUS_TRAVELING && data.getStatus()==MainData.STATUS_NEW) {
                message = "O Deslocamento foi Cancelado!";
            } else if (data.getStatus()==MainData.STATUS_NEW) {
                message = "OS Reaberta!";
            }
            if (message!=null)
                Toast.makeText(context,message,Toast.LENGTH_LONG).show();
            if (update)
                RequestManager.getInstance(this.context.getApplicationContext()).enqueue(new OSList(this.context.getApplicationContext(),true));
        }
    }

    @Subscribe
    public void onOSAssociated(OSAssociated event) {
        monitorRunningServiceOrder(TMOS.getMainData(context,event.getId()));
    }

}
