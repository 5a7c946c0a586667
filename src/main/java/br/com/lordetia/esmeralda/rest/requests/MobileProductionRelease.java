/*
 * Fetches the current production release and derives the minimum app version this installation
 * must meet. It stores that minimum and the expiry time for older versions in shared preferences,
 * then starts an APK update when a download URL is present. send returns true only when a URL was
 * received. Errors from preparing the download are printed and reported through ACRA without
 * changing that result.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.lordetia.esmeralda.gcm.actions.DownloadApk;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.MobileProductionReleaseEntity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import org.acra.ACRA;

import retrofit.http.GET;

public class MobileProductionRelease extends EsmeraldaWebserviceRequest<MobileProductionRelease.Service> implements NormalRequest {
	private final static String TAG = MobileProductionRelease.class.getName();

	public MobileProductionRelease(Context context) {
		super(context);
	}

	@Override
	public boolean send(Context context, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
		Log.e(TAG, "Iniciando REQUEST");
		MobileProductionReleaseEntity prodRelease = generateService(context).get();
		Log.e(TAG, "URL=" + prodRelease.getUrl());

		int minAppVersion;

		// 242 is the version code of this build
		if (prodRelease.getTimeToExpireOlderVersions() == 0) {
			// With a zero expiry time the server's version becomes the minimum immediately;
			// otherwise the minimum stays at 242 unless the check below raises it.
			minAppVersion = prodRelease.getAppVersionCode();
		} else {
			minAppVersion = 242;
		}

		// Raises the minimum when the server's version is more than one above 242, even with a
		// nonzero expiry. For example, a server version of 244 gives 242 < 243, so the minimum
		// becomes 244, while 243 leaves it at 242.
		if (242 < prodRelease.getAppVersionCode()-1) {
			minAppVersion = prodRelease.getAppVersionCode();
		}

		SharedPreferences.Editor editor = ManagerUtils.getSharedPreferences(context).edit();
		editor.putInt("minAppVersion", minAppVersion);
		// The expiry is stored as the current time plus the expiry seconds times 1000. For
		// example, 3600 gives now plus 3600000, and 0 stores the current time.
		editor.putLong("appVersionExpirationMilis", DateTimeUtils.now(context) + (prodRelease.getTimeToExpireOlderVersions()*1000));
		editor.apply();

		// A null URL skips the download and returns false, though the preferences above have
		// already been written.
		if (prodRelease.getUrl() != null) {
			try {
				DownloadApk.updateApk(context, prodRelease);
			} catch (MalformedURLException | URISyntaxException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleException(e);
			}

			return true;
		}
		
		return false;
	}

	@Override
	public boolean isUnique() {
		return true;
	}

	@Override
	public String description() {
		return null;
	}

	protected interface Service {
		@GET("/production_release")
		MobileProductionReleaseEntity get();
	}
}
