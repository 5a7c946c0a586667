/*
 * Base for the broadcast-driven setting watchers: a subclass supplies the broadcast to listen for
 * and the setting object to build. This class registers itself and then, on every matching
 * broadcast, passes a new setting object to the one OnSettingChangedListener given to register.
 * unregister has effect only after register, since it relies on the stored listener.
 */
package br.com.lordetia.esmeralda.manager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import br.com.lordetia.esmeralda.manager.interfaces.SettingInterface;

public abstract class SettingReceiver extends BroadcastReceiver implements SettingInterface {

    /**
     * Set by register and cleared by unregister, which uses it to know whether the receiver is
     * registered.
     */
    private SettingInterface.OnSettingChangedListener mListener;
    protected Context mContext;

    public SettingReceiver(Context context) {
        mContext = context;
    }

    @Override
    public void register(OnSettingChangedListener listener) {
        mListener = listener;
        // Checks once right after registering, so a setting that is already out of place is
        // reported without waiting for a broadcast.
        // The flag-taking overload exists from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mContext.registerReceiver(this, getIntentFilter(), Context.RECEIVER_EXPORTED);
        else
            mContext.registerReceiver(this, getIntentFilter());
        checkSetting();
    }

    @Override
    public void unregister() {
        // Guarding on the listener keeps a second unregister call from passing an already
        // unregistered receiver to unregisterReceiver, which throws.
        if (mListener != null) {
            mListener = null;
            mContext.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkSetting();
    }

    protected abstract IntentFilter getIntentFilter();

    private void checkSetting() {
        mListener.onSettingChanged(getSettingChangeListener());
    }
}
