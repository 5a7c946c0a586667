/*
 * Reacts to the platform airplane-mode broadcast by letting SettingReceiver report a new
 * AirplaneModeSetting, which CustomRestrictions uses for the airplane-mode restriction.
 */
package br.com.lordetia.esmeralda.manager.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import br.com.lordetia.esmeralda.manager.listeners.AirplaneModeSetting;
import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;

public class AirplaneModeReceiver extends SettingReceiver {

    public AirplaneModeReceiver(Context context) {
        super(context);
    }

    @Override
    public SettingChangeListener getSettingChangeListener() {
        // Built new for each check, once after registering and once per broadcast.
        return new AirplaneModeSetting(mContext);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }
}
