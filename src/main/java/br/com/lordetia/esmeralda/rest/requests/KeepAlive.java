/*
 * Sends a status report to the keep_alive endpoint and processes the server's acknowledgement. The
 * report covers device model, app version, battery, network and one location fix. The constructor
 * only captures values; all network and preference work happens in send. send compares the fix
 * against a persisted location time to set the updateLocation flag. On ack it stores the encrypted
 * device identifier, advances that time, and records the server clock in NavigationService's
 * static fields and in preferences. It may also start a Login when no credentials are set but the
 * server reports a leasing.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import br.com.lordetia.esmeralda.Login;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.general.Security;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.ErrorHandler;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.KeepAliveEntity;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.PUT;

public class KeepAlive extends EsmeraldaWebserviceRequest<KeepAlive.Service> implements NormalRequest {
	/**
	 * Preference key holding the locationTime of the last fix accepted on an acknowledged report;
	 * send uses it to tell newer fixes from repeated or older ones.
	 */
	private static final String LATEST_LOCATION_TIME = "LATEST_LOCATION_TIME";
	private final static String TAG = KeepAlive.class.getName();

	private boolean history;
	private Integer group;
	private String model, androidVersion;
	private float accuracy, speed;
	private long locationTime;
	private int appVersionCode, battery, signalStrength, batteryStatus;
	private String appVersionName, provider, operatorName, networkClass;
	private double latitude, longitude;
	private boolean batteryOptimization;
	private Integer osId;

	public KeepAlive(Context context, Integer group, String model, String androidVersion, int appVersionCode, String appVersionName, int battery,
					 double latitude, double longitude, String provider, float accuracy, float speed, long locationTime, boolean history,
					 int signalStrength, String operatorName, String networkClass, int batteryStatus, boolean batteryOptimization, Integer osId) {
		super(context);
		this.group = group;
		this.model = model;
		this.androidVersion = androidVersion;
		this.appVersionCode = appVersionCode;
		this.appVersionName = appVersionName;
		this.battery = battery;
		this.latitude = latitude;
		this.longitude = longitude;
		this.provider = provider;
		this.accuracy = accuracy;
		this.speed = speed;
		this.locationTime = locationTime;
		this.history = history;
		this.signalStrength = signalStrength;
		this.operatorName = operatorName;
		this.networkClass = networkClass;
		this.batteryStatus = batteryStatus;
		this.batteryOptimization = batteryOptimization;
		this.osId = osId;
	}

	@Override
	public boolean send(Context c, RequestManager.TaskInfo state, RequestManager.DirectRequest directRequest) {
		SharedPreferences preferences = ManagerUtils.getSharedPreferences(c);
		// Defaults to 0 when never stored, so on the first report any positive locationTime yields
		// updateLocation true.
		long latestLocationTime = preferences.getLong(LATEST_LOCATION_TIME, 0);

		// updateLocation is true only when this fix is newer than the stored one. For example, a
		// stored 1000 and a locationTime of 1500 gives true, while a replayed older fix of 900
		// gives false.
		KeepAliveEntity e = generateService(c).update(group, model, androidVersion, appVersionCode, appVersionName, battery, latitude, longitude, provider,
													  accuracy, speed, locationTime, history, latestLocationTime < locationTime, signalStrength,
													  operatorName, networkClass, batteryStatus, batteryOptimization, osId);

		if (e.isAck()) {
			// The encrypted IMEI is saved again on every acknowledged report, not only the first.
			Device.saveEncryptedIMEI(c, Security.encrypt(Device.getIMEI(c)));

			SharedPreferences.Editor editor = preferences.edit();

			// The second test resets a stored time lying more than 300000 beyond
			// DateTimeUtils.now. Without it, such a future value would make every later fix
			// compare as not newer and updateLocation would stay false.
			if (latestLocationTime < locationTime || latestLocationTime > DateTimeUtils.now(c) + 300000L) {
				editor.putLong(LATEST_LOCATION_TIME, locationTime);
			}

			long now = e.getNow();

			// The server time is multiplied by 1000 before use. Any value not above 1590000000,
			// including 0, leaves both the static sync fields and the stored sync values
			// unchanged.
			if (now > 1590000000) {
				NavigationService.syncTime = now * 1000;
				// syncTime and syncElapsed are set together, pairing the server time with the
				// monotonic elapsedRealtime reading taken when the reply arrived.
				NavigationService.syncElapsed = SystemClock.elapsedRealtime();
				editor.putLong("syncRemoteMillis", NavigationService.syncTime);
				// The persisted copy pairs the server time with System.currentTimeMillis instead
				// of elapsedRealtime, which restarts from zero at boot.
				editor.putLong("syncLocalMillis", System.currentTimeMillis());
			}

			// All edits from this block, including the location time, are applied together in one
			// asynchronous write.
			editor.apply();

			// Login is started with a single empty string argument, only when credentials are
			// missing and the reply reports a leasing.
			if (!TMCredentials.isSet(c) && e.hasLeasing()) {
				new Login(c).execute(new String[]{""});
			}
		}

		// The reply's error is handed to ErrorHandler on both acknowledged and rejected replies.
		ErrorHandler.AckError(c, e.getError());

		// True on ack and also on the exact error text "Authentication failed"; any other error
		// gives false.
		return (e.isAck() || "Authentication failed".equals(e.getError()));
	}

	@Override
	public boolean isUnique() {
		// Negation of history: a live report answers true and a history report answers false.
		return !history;
	}

	@Override
	public String description() {
		return null;
	}


	protected interface Service {
		@FormUrlEncoded
		@PUT("/keep_alive")
		KeepAliveEntity update(@Field("group") Integer group, @Field("model") String model, @Field("androidVersion") String androidVersion,
							   @Field("appVersionCode") int appVersionCode, @Field("appVersionName") String appVersionName,
							   @Field("battery") int battery, @Field("latitude") double latitude, @Field("longitude") double longitude,
							   @Field("provider") String provider, @Field("accuracy") float accuracy, @Field("speed") float speed,
							   @Field("locationTime") long locationTime, @Field("history") boolean history,
							   @Field("updateLocation") boolean updateLocation, @Field("signalStrength") int signalStrength,
							   @Field("operatorName") String operatorName, @Field("networkClass") String networkClass,
							   @Field("batteryStatus") int batteryStatus, @Field("batteryOptimization") boolean batteryOptimization,
							   @Field("osId") Integer osId);
	}
}
