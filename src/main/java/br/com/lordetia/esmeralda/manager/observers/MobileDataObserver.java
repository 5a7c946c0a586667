package br.com.lordetia.esmeralda.manager.observers;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import br.com.lordetia.esmeralda.manager.Constants;
import br.com.lordetia.esmeralda.manager.listeners.MobileDataSetting;
import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;

/**
 * Restriction 100 before Android O: follows the global mobile_data setting.
 */
public class MobileDataObserver extends SettingObserver {

    public MobileDataObserver(Context context) {
        super(context);
    }

    @Override
    protected Uri getUri() {
        return Settings.Global.getUriFor(Constants.Settings.MOBILE_DATA);
    }

    @Override
    public SettingChangeListener getSettingChangeListener() {
        return new MobileDataSetting(mContext);
    }
}
