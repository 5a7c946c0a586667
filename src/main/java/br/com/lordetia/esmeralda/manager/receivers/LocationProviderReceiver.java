/*
 * Listens for location-provider changes and, through SettingReceiver, reports a new LocalSetting
 * each time, which is how CustomRestrictions checks the location restriction (id 101).
 */
package br.com.lordetia.esmeralda.manager.receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;

import br.com.lordetia.esmeralda.manager.listeners.LocalSetting;
import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;

public class LocationProviderReceiver extends SettingReceiver {

    public LocationProviderReceiver(Context context) {
        super(context);
    }

    @Override
    public SettingChangeListener getSettingChangeListener() {
        return new LocalSetting(mContext);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // Fires whenever a location provider is enabled or disabled.
        return new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
    }
}
