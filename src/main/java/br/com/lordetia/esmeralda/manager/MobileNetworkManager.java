package br.com.lordetia.esmeralda.manager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the mobile network's signal strength once listen has been called, and hands every change
 * to its listeners on the main thread.
 */
public class MobileNetworkManager {

    private static final String TAG = MobileNetworkManager.class.getSimpleName();

    private static MobileNetworkManager mInstance;

    private final Context mContext;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private SignalStrength mLastSignalStrength;
    private boolean mListening = false;
    // Kept so the telephony service holds a live reference while listening.
    private Object mTelephonyListener;

    public interface Listener {
        void onSignalStrengthChanged(NetworkSignalStrength signalStrength);
    }

    /**
     * Signal in dBm and in bars (level 0 to 4).
     */
    public static class NetworkSignalStrength {
        public int dBm;
        public int level;
    }

    public static synchronized MobileNetworkManager getInstance(Context context) {
        if (mInstance == null)
            mInstance = new MobileNetworkManager(context.getApplicationContext());
        return mInstance;
    }

    private MobileNetworkManager(Context context) {
        mContext = context;
    }

    /**
     * Starts following the signal. Later calls do nothing.
     */
    public synchronized void listen() {
        if (mListening)
            return;

        TelephonyManager tm = getTelephonyManager();
        if (tm == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SignalCallback callback = new SignalCallback();
            tm.registerTelephonyCallback(mContext.getMainExecutor(), callback);
            mTelephonyListener = callback;
        } else {
            // PhoneStateListener delivers on the looper of the thread that creates it.
            mMainHandler.post(() -> {
                PhoneStateListener listener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        onSignalChanged(signalStrength);
                    }
                };
                tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                mTelephonyListener = listener;
            });
        }
        mListening = true;
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * The last signal reported, or the one the system knows now (Android P and later). Null when
     * none is known yet.
     */
    public NetworkSignalStrength getSignalStrength(Context context) {
        SignalStrength signalStrength = mLastSignalStrength;

        if (signalStrength == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelephonyManager tm = getTelephonyManager();
            if (tm != null)
                signalStrength = tm.getSignalStrength();
        }

        return convert(signalStrength);
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void onSignalChanged(SignalStrength signalStrength) {
        mLastSignalStrength = signalStrength;
        NetworkSignalStrength converted = convert(signalStrength);
        if (converted == null)
            return;

        Log.d(TAG, "[onSignalChanged] " + converted.dBm + " dBm, level " + converted.level);
        for (Listener listener : mListeners) {
            listener.onSignalStrengthChanged(converted);
        }
    }

    private static NetworkSignalStrength convert(SignalStrength signalStrength) {
        if (signalStrength == null)
            return null;

        NetworkSignalStrength result = new NetworkSignalStrength();
        result.level = signalStrength.getLevel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // No cell measurement means no mobile signal is known.
            List<CellSignalStrength> cells = signalStrength.getCellSignalStrengths();
            if (cells.isEmpty())
                return null;
            result.dBm = cells.get(0).getDbm();
        } else {
            // GSM reports the ASU (0 to 31, 99 when unknown); dBm = 2 * ASU - 113.
            int asu = signalStrength.getGsmSignalStrength();
            if (asu == 99)
                return null;
            result.dBm = 2 * asu - 113;
        }

        return result;
    }

    private class SignalCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            onSignalChanged(signalStrength);
        }
    }
}
