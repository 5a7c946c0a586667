/*
 * Looks up an address for a latitude and longitude with a GET on the reverse-geocode service and
 * hands the outcome to optional callbacks. send only stores the reply. onPost then calls the
 * success callback with the address when the reply is acked, and the error callback otherwise.
 * onFailure also calls the error callback, and a null callback is skipped.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.ReverseGeocodeEntity;

import retrofit.http.GET;
import retrofit.http.Query;

@SuppressWarnings("unused")
public class ReverseGeocode extends EsmeraldaWebserviceRequest<ReverseGeocode.Service> implements NormalRequest {

    private static final String TAG = ReverseGeocode.class.getName();

    private double latitude;
    private double longitude;

    private OnSuccessCallBack onSuccessCallBack;
    private OnErrorCallBack onErrorCallBack;

    private ReverseGeocodeEntity response;

    public ReverseGeocode(Context context, double latitude, double longitude, OnSuccessCallBack onSuccessCallBack, OnErrorCallBack onErrorCallBack) {
        super(context);

        this.latitude = latitude;
        this.longitude = longitude;

        this.onSuccessCallBack = onSuccessCallBack;
        this.onErrorCallBack = onErrorCallBack;
    }

    @Override
    public String description() {
        return null;
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        // The reply is stored unchecked and send returns true, because success is decided later in
        // onPost.
        response = generateService(context).get(latitude, longitude);
        return true;
    }

    @Override
    public void onPost(Context context, RequestManager.TaskInfo taskInfo) {
        // An acked response with no success callback, or a reply without a body, falls through to
        // the error callback.
        if (response != null && response.isAck() && onSuccessCallBack != null) {
            // Only the address string is passed on, and the rest of the entity is not used.
            onSuccessCallBack.execute(response.getAddress());
        } else if (onErrorCallBack != null) {
            onErrorCallBack.execute();
        }
    }

    @Override
    public void onFailure(Context context, RequestManager.TaskInfo taskInfo) {
        // This is the same error path as a reply that is not acked, so callers get one error
        // signal for both.
        if (onErrorCallBack != null)
            onErrorCallBack.execute();
    }

    public interface OnSuccessCallBack {
        void execute(String address);
    }

    public interface OnErrorCallBack {
        void execute();
    }

    protected interface Service {
        @GET("/reverse-geocode")
        ReverseGeocodeEntity get(@Query("latitude") double latitude, @Query("longitude") double longitude);
    }
}
