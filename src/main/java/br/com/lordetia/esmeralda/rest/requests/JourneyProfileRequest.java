/*
 * Fetches the journey profile list from the web service with a blocking Retrofit GET and hands it
 * to TMJourneyProfile.save. Journey alarms are reset only when save returns true. onPost then
 * posts a ProfileChangedEvent on the application bus. send returns true on every path, including
 * when no credentials are stored and nothing is fetched.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.alarms.AlarmUtils;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMJourneyProfile;
import br.com.lordetia.esmeralda.events.ProfileChangedEvent;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.JourneyProfileInfo;

import java.util.List;

import retrofit.http.GET;

public class JourneyProfileRequest extends EsmeraldaWebserviceRequest<JourneyProfileRequest.Service> implements NormalRequest {
	private final static String TAG = JourneyProfileRequest.class.getName();

	public JourneyProfileRequest(Context context) {
		super(context);
	}

	@Override
	public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
		// With no stored credentials the fetch is skipped entirely, yet the result is the same
		// true as after a successful save.
		if (!TMCredentials.isSet(c)) {
			return true;
		}

		List<JourneyProfileInfo> list = generateService(c).get();

		if (TMJourneyProfile.save(c, list)) {
			AlarmUtils.resetJourneyAlarms(c);
		}

		return true;
	}

	@Override
	public void onPost(Context context, RequestManager.TaskInfo state) {
		MyApplication.bus.post(new ProfileChangedEvent());
	}

	@Override
	public boolean isUnique() {
		return true;
	}

	@Override
	public String description() {
		return null;
	}

	/**
	 * Retrofit interface whose get() performs the GET synchronously and converts the response body
	 * into the list that send passes to save.
	 */
	protected interface Service {
		@GET("/journey_profile.v2")
		List<JourneyProfileInfo> get();
	}
}
