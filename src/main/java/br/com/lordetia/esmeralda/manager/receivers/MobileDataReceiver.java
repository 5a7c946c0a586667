/*
 * Reports a new MobileDataSetting through SettingReceiver on each connectivity broadcast;
 * CustomRestrictions uses this receiver for the mobile-data restriction only on Android O and
 * later.
 */
package br.com.lordetia.esmeralda.manager.receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import br.com.lordetia.esmeralda.manager.listeners.MobileDataSetting;
import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;

public class MobileDataReceiver extends SettingReceiver {

    public MobileDataReceiver(Context context) {
        super(context);
    }

    @Override
    public SettingChangeListener getSettingChangeListener() {
        return new MobileDataSetting(mContext);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // Connectivity broadcasts come for any network change, not only mobile data, so the
        // reported setting object decides whether mobile data is as required.
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

}
