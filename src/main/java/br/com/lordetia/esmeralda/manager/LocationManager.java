package br.com.lordetia.esmeralda.manager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import br.com.lordetia.esmeralda.BuildConfig;
import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.events.FirstPositionAcquired;
import br.com.lordetia.esmeralda.events.NewPositionAcquired;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.KeepAlive;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's source of location. It asks Android's location service for GPS and network fixes,
 * keeps the last fix it accepted ("confirmed") and hands every accepted fix to its listeners and to
 * the bus (FirstPositionAcquired, NewPositionAcquired). Fixes from a mock provider, too imprecise
 * or older than the confirmed one are refused. It also sends the periodic KeepAlive report.
 */
public class LocationManager {

    private static final String TAG = LocationManager.class.getSimpleName();

    /** Minimum time between fixes asked of each provider. */
    private static final long MIN_UPDATE_TIME = 5000L;
    /** Fixes less precise than this, in meters, are refused. */
    private static final float MAX_ACCURACY = 200f;
    /** Time between two KeepAlive reports. */
    private static final long KEEP_ALIVE_INTERVAL = 5 * 60 * 1000L;

    private static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER,
            android.location.LocationManager.NETWORK_PROVIDER
    };

    private static LocationManager mInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<AppLocationListener> mListeners = new CopyOnWriteArrayList<>();

    private volatile Location mLastConfirmedLocation;
    private boolean mUpdatesRequested = false;
    private long mLastKeepAliveElapsed = -1;

    /**
     * Receives the app's location events. Only onLocationChanged must be implemented.
     */
    public interface AppLocationListener {
        void onLocationChanged(Location location);

        default void onLocationRefused(Location location, String message) {
        }

        default void onProviderEnabled(String provider) {
        }

        default void onProviderDisabled(String provider) {
        }

        default void onLocationUpdatesRequested() {
        }

        /** The app is not allowed to use the location. */
        default void onLocationDisabled() {
        }
    }

    private final LocationListener mSystemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            for (AppLocationListener listener : mListeners)
                listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (AppLocationListener listener : mListeners)
                listener.onProviderDisabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final Runnable mKeepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            sendKeepAlive();
            mMainHandler.postDelayed(this, KEEP_ALIVE_INTERVAL);
        }
    };

    public static synchronized LocationManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new LocationManager(context.getApplicationContext());
        return mInstance;
    }

    private LocationManager(Context context) {
        mContext = context;
    }

    //**********************************************************************************************
    //*     CONFIRMED LOCATION
    //**********************************************************************************************
    public static Location getLastConfirmedLocation(Context context) {
        return getInstance(context).getLastConfirmedLocation();
    }

    /**
     * The last fix accepted in this process, or null when none was yet.
     */
    public Location getLastConfirmedLocation() {
        return mLastConfirmedLocation;
    }

    /**
     * Restores a confirmed location (e.g. one saved with an activity's state). A null location, or
     * one older than the current confirmed one, changes nothing.
     */
    public void setLastConfirmedLocation(Location location) {
        if (location == null)
            return;

        Location current = mLastConfirmedLocation;
        if (current == null || location.getTime() >= current.getTime())
            mLastConfirmedLocation = location;
    }

    //**********************************************************************************************
    //*     LOCATION UPDATES
    //**********************************************************************************************

    /**
     * Asks Android's location service for GPS and network fixes, delivered on the main thread.
     * Listeners hear onLocationDisabled when the app lacks the location permission, otherwise
     * onLocationUpdatesRequested, and onProviderDisabled too when no provider is on.
     */
    public void requestLocationUpdates(Context context) {
        if (!hasLocationPermission(context)) {
            Log.w(TAG, "[requestLocationUpdates] location permission not granted");
            mUpdatesRequested = false;
            for (AppLocationListener listener : mListeners)
                listener.onLocationDisabled();
            return;
        }

        android.location.LocationManager lm = getSystemLocationManager(context);
        List<String> available = lm.getAllProviders();

        boolean requested = false;
        boolean denied = false;
        // Requesting again with the same listener only replaces the earlier request.
        for (String provider : PROVIDERS) {
            if (!available.contains(provider))
                continue;
            try {
                lm.requestLocationUpdates(provider, MIN_UPDATE_TIME, 0, mSystemListener, Looper.getMainLooper());
                requested = true;
            } catch (SecurityException e) {
                Log.e(TAG, "[requestLocationUpdates] " + provider + ": " + e.getMessage());
                denied = true;
            }
        }
        if (denied && !requested) {
            mUpdatesRequested = false;
            for (AppLocationListener listener : mListeners)
                listener.onLocationDisabled();
            return;
        }

        mUpdatesRequested = true;
        Log.i(TAG, "[requestLocationUpdates] location updates requested");

        for (AppLocationListener listener : mListeners)
            listener.onLocationUpdatesRequested();

        if (!isAnyProviderEnabled(lm)) {
            for (AppLocationListener listener : mListeners)
                listener.onProviderDisabled(android.location.LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * True when the app may use the location and at least one provider (GPS or network) is on.
     */
    public boolean isAbleToRequestLocation(Context context) {
        return hasLocationPermission(context) && isAnyProviderEnabled(getSystemLocationManager(context));
    }

    /**
     * Adds the listener (once) and makes sure location updates were requested.
     */
    public void addLocationListener(AppLocationListener listener, Context context) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);

        if (!mUpdatesRequested)
            requestLocationUpdates(context);
    }

    public void removeLocationListener(AppLocationListener listener) {
        mListeners.remove(listener);
    }

    private void onNewLocation(Location location) {
        String refusal = getRefusalReason(location);

        if (refusal != null) {
            Log.i(TAG, "[onNewLocation] refused: " + refusal);
            for (AppLocationListener listener : mListeners)
                listener.onLocationRefused(location, refusal);
            return;
        }

        boolean first = mLastConfirmedLocation == null;
        mLastConfirmedLocation = location;

        if (first)
            postOnMainThread(new FirstPositionAcquired());
        postOnMainThread(new NewPositionAcquired(location));

        for (AppLocationListener listener : mListeners)
            listener.onLocationChanged(location);
    }

    /**
     * Why a fix is refused, in the words shown to the user; null when it is accepted.
     */
    @SuppressWarnings("deprecation")
    private String getRefusalReason(Location location) {
        boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
        if (mock)
            return "Localização falsa detectada!";

        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY)
            return "Localização imprecisa (" + Math.round(location.getAccuracy()) + " m).";

        Location current = mLastConfirmedLocation;
        if (current != null && location.getTime() < current.getTime())
            return "Localização desatualizada.";

        return null;
    }

    private void postOnMainThread(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper())
            MyApplication.bus.post(event);
        else
            mMainHandler.post(() -> MyApplication.bus.post(event));
    }

    private static android.location.LocationManager getSystemLocationManager(Context context) {
        return (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean hasLocationPermission(Context context) {
        return Device.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || Device.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean isAnyProviderEnabled(android.location.LocationManager lm) {
        for (String provider : PROVIDERS) {
            if (lm.isProviderEnabled(provider))
                return true;
        }
        return false;
    }

    //**********************************************************************************************
    //*     KEEP ALIVE
    //**********************************************************************************************

    /**
     * Sends a KeepAlive now (or when KEEP_ALIVE_INTERVAL has passed since the last one) and then
     * every KEEP_ALIVE_INTERVAL. Calling it again does not start a second loop. The server's
     * answer syncs the app's clock (see KeepAlive.send).
     */
    public void scheduleKeepAlive(Context context) {
        mMainHandler.removeCallbacks(mKeepAliveRunnable);

        long delay = 0;
        if (mLastKeepAliveElapsed != -1)
            delay = Math.max(0, KEEP_ALIVE_INTERVAL - (SystemClock.elapsedRealtime() - mLastKeepAliveElapsed));

        mMainHandler.postDelayed(mKeepAliveRunnable, delay);
    }

    private void sendKeepAlive() {
        mLastKeepAliveElapsed = SystemClock.elapsedRealtime();
        try {
            RequestManager.getInstance(mContext).enqueue(createKeepAlive());
        } catch (RuntimeException e) {
            Log.e(TAG, "[sendKeepAlive] " + e.getMessage(), e);
        }
    }

    /**
     * A live report (not history) of the device, its battery and network, the confirmed location
     * (zeros and no provider while there is none) and the running service order.
     */
    private KeepAlive createKeepAlive() {
        Location location = mLastConfirmedLocation;

        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryStatus = battery == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
                : battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

        MobileNetworkManager.NetworkSignalStrength signal =
                MobileNetworkManager.getInstance(mContext).getSignalStrength(mContext);

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = tm == null ? null : tm.getNetworkOperatorName();

        MainData runningOS = TMOS.getRunningOS(mContext);
        Integer osId = runningOS != null && runningOS.getOSId() != 0 ? runningOS.getOSId() : null;

        return new KeepAlive(mContext,
                null,
                Build.MODEL,
                Build.VERSION.RELEASE,
                BuildConfig.VERSION_CODE,
                BuildConfig.VERSION_NAME,
                Device.getCurrentBatteryLevel(mContext),
                location == null ? 0 : location.getLatitude(),
                location == null ? 0 : location.getLongitude(),
                location == null ? null : location.getProvider(),
                location == null ? 0 : location.getAccuracy(),
                location == null ? 0 : location.getSpeed(),
                location == null ? 0 : location.getTime(),
                false,
                signal == null ? 0 : signal.dBm,
                operatorName,
                getNetworkClass(),
                batteryStatus,
                Device.isBatteryOptimizationSettingEnabled(mContext),
                osId);
    }

    @SuppressWarnings("deprecation")
    private String getNetworkClass() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();

        if (info == null || !info.isConnected())
            return "Sem conexão";

        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return "Wi-Fi";

        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
            return "Desconhecido";

        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "Desconhecido";
        }
    }
}
