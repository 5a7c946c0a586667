/*
 * Authentication request that calls GET /auth through the webservice client and keeps the
 * AuthEntity on the instance. The RequestManager-facing send treats success as a non-null response
 * without an error. onPost reads the stored response, so send must have run first. It saves
 * credentials, then posts a ManualOSOptionChanged event carrying the manual option flag on the
 * application bus.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.events.ManualOSOptionChanged;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;

import retrofit.http.GET;

public class Auth extends EsmeraldaWebserviceRequest<Auth.Service> implements NormalRequest
{
	protected AuthEntity response;

	public Auth(Context context)
	{
		super(context);
	}

	/**
	 * Returns the entity directly and also stores it, so that onPost and getResponse can see it
	 * later.
	 */
	public AuthEntity send(Context context)
	{
		Service service = generateService(context);

		response = service.get();

		return response;
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo info, RequestManager.DirectRequest directRequest)
	{
		AuthEntity response = send(context);

		return (response != null && response.getError() == null);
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

	@Override
	public void onPost(Context context, RequestManager.TaskInfo info)
	{
		TMCredentials.save(context, response, false);

		MyApplication.bus.post(new ManualOSOptionChanged(response.isManualOptionEnabled()));
	}

	public AuthEntity getResponse()
	{
		return response;
	}

	protected interface Service
	{
		@GET("/auth")
		AuthEntity get();
	}
}
