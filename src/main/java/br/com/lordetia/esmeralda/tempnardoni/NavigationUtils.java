/*
 * Offers static location helpers for screens and services: fetching the current position, turning
 * coordinates into an address, blocking actions when the last fix is stale, and measuring
 * distance. Each helper reads LocationManager's last confirmed location or listener API. Results
 * arrive through the two callback interfaces declared here, because a position or address may not
 * be ready right away. Reverse geocoding first tries the platform Geocoder and falls back to a
 * REST request through RequestManager.
 */
package br.com.lordetia.esmeralda.tempnardoni;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;

import androidx.activity.ComponentActivity;

import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.ReverseGeocode;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.List;

public class NavigationUtils {

    public interface OnPositionAcquiredListener {
        void onSuccess(Location location, long requestTime);
    }

    public interface ReverseGeocodeCallback {
        void onSuccess(String address);
        void onError();
    }

    public static void getCoordinates(Context context, final OnPositionAcquiredListener listener) {
        // The time is taken before any waiting, so listeners receive the request time, not the
        // time the fix arrived.
        long requestTime = DateTimeUtils.now(context);
        Location location = LocationManager.getLastConfirmedLocation(context);
        if (location != null) {
            listener.onSuccess(location, requestTime);
        } else {
            final LocationManager manager = LocationManager.getInstance(context);
            // One-shot listener: it removes itself after the first update, so the caller is
            // notified exactly once.
            manager.addLocationListener(new LocationManager.AppLocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onSuccess(location, requestTime);
                    manager.removeLocationListener(this);
                }
            }, context);
        }
    }

    public static void reverseGeocode(Context context, double latitude, double longitude, ReverseGeocodeCallback callback) {
        try {
            Geocoder geocoder = new Geocoder(context);
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            // An empty result is turned into an exception so it takes the same REST fallback path
            // as a Geocoder failure.
            if (list.isEmpty()) {
                throw new Exception("Nenhum resultado retornado pelo Geocoder");
            }

            callback.onSuccess(list.get(0).getAddressLine(0));
        } catch (Exception e) {
            e.printStackTrace();
            ReverseGeocode reverseGeocode = new ReverseGeocode(context,
                    latitude,
                    longitude,
                    callback::onSuccess,
                    callback::onError);
            // The network request reports back through the same callback, using onError when the
            // server lookup also fails.
            RequestManager.getInstance(context).send(reverseGeocode, null);
        }
    }

    public static boolean isLocationTooOld(ComponentActivity activity) {
        Location location = LocationManager.getLastConfirmedLocation(activity);
        boolean isLocationRecent = location != null
                && Math.abs(DateTimeUtils.now(activity) - location.getTime()) < 30 * 60 * 1000;
        // When restriction 107 is present, the check is skipped and the method always returns
        // false.
        if (!CustomRestrictions.getInstance(activity).hasRestriction(107)
                && !isLocationRecent) {
            Spanned spanned = Html.fromHtml("Não é possível realizar essa ação pois a última localização do seu dispositivo está desatualizada.<br><br>" +
                    "Para resolver esse problema, <b>vá a um local a céu aberto</b>, aguarde alguns segundos e tente novamente.<br><br>" +
                    "<b>Caso o problema persista</b>, verifique os seguintes pontos:<br>" +
                    "- A configuração de <b>Localização</b> do seu dispositivo deve estar <b>Ativada</b>;<br>" +
                    "- Alguns modelos de dispositivos possuem configuração de <b>Economia de Bateria</b> para cada app instalado. Certifique-se de que essa configuração esteja <b>Desativada</b> para o app <b>Esmeralda</b>.");

            new CustomDialogBuilder(activity)
                    .create("Localização Desatualizada",
                            spanned,
                            "Fechar",
                            null,
                            null,
                            null);
            // True means the caller should abort the action; the explanatory dialog has already
            // been shown.
            return true;
        }
        return false;
    }

    /**
     * Returns the distance in meters as computed by Location.distanceBetween. It returns 0 when
     * either location is null, which looks the same as two identical points.
     */
    public static float getDistanceBetween(Location loc1, Location loc2) {
        float[] results = new float[1];

        double lat1, lng1, lat2, lng2;

        if (loc1 != null && loc2 != null) {
            lat1 = loc1.getLatitude();
            lng1 = loc1.getLongitude();

            lat2 = loc2.getLatitude();
            lng2 = loc2.getLongitude();

            android.location.Location.distanceBetween(lat1, lng1, lat2, lng2,
                    results);
            return results[0];
        }
        return 0;
    }
}
