package br.com.lordetia.esmeralda.manager.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import br.com.lordetia.esmeralda.manager.interfaces.SettingInterface;

/**
 * Watches one key of Android's settings database, the way SettingReceiver watches a broadcast:
 * the setting is checked right after registering and again on every change of the key.
 */
public abstract class SettingObserver extends ContentObserver implements SettingInterface {

    private SettingInterface.OnSettingChangedListener mListener;
    protected Context mContext;

    public SettingObserver(Context context) {
        super(new Handler(Looper.getMainLooper()));
        mContext = context;
    }

    protected abstract Uri getUri();

    @Override
    public void register(OnSettingChangedListener listener) {
        // A second register only replaces the listener; the observer is added once.
        if (mListener == null)
            mContext.getContentResolver().registerContentObserver(getUri(), false, this);
        mListener = listener;
        checkSetting();
    }

    @Override
    public void unregister() {
        if (mListener != null) {
            mListener = null;
            mContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        checkSetting();
    }

    private void checkSetting() {
        OnSettingChangedListener listener = mListener;
        if (listener != null)
            listener.onSettingChanged(getSettingChangeListener());
    }
}
