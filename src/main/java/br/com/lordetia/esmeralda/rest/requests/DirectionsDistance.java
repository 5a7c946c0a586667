/*
 * Asks the webservice for the distance between origin and destination through GET
 * /directions-distance, passing both strings unchanged as query values. The result lands in the
 * protected response field. send returns true whenever the call does not throw. isUnique returns
 * true.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.DirectionsDistanceEntity;

import retrofit.http.GET;
import retrofit.http.Query;

public class DirectionsDistance extends EsmeraldaWebserviceRequest<DirectionsDistance.Service> implements
        NormalRequest
{
	protected DirectionsDistanceEntity response;
	private final static String TAG = DirectionsDistance.class.getName();

	private String origin;
	private String destination;

	public DirectionsDistance(Context context, String origin, String destination)
	{
		super(context);
		this.origin = origin;
		this.destination = destination;
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest directRequest)
	{
		Service service = generateService(context);
		response = service.get(origin, destination);
		return true;
	}

	@Override
	public String description()
	{
		return null;
	}

	@Override
	public boolean isUnique()
	{
		return true;
	}

	protected interface Service
	{
		@GET("/directions-distance")
		DirectionsDistanceEntity get(@Query("origin") String sourceLatLong,
									 @Query("destination") String destinationLatLong);
	}
}
