package br.com.lordetia.esmeralda.manager.observers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;

/**
 * Restriction 104: the date and time must come from the network.
 */
public class AutoTimeObserver extends SettingObserver {

    public AutoTimeObserver(Context context) {
        super(context);
    }

    @Override
    protected Uri getUri() {
        return Settings.Global.getUriFor(Settings.Global.AUTO_TIME);
    }

    @Override
    public SettingChangeListener getSettingChangeListener() {
        return new AutoTimeSetting(mContext);
    }

    static class AutoTimeSetting extends SettingChangeListener {

        AutoTimeSetting(Context context) {
            super(context);
        }

        @Override
        public int getRestrictionId() {
            return CustomRestrictions.AUTO_TIME_RESTRICTION;
        }

        @Override
        public boolean isSettingOk() {
            return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
        }

        /**
         * A device owner can turn automatic time on.
         */
        @Override
        protected boolean fixSetting() {
            if (!isDeviceOwner())
                return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                getDevicePolicyManager().setAutoTimeEnabled(getDeviceAdmin(), true);
            else
                getDevicePolicyManager().setGlobalSetting(getDeviceAdmin(), Settings.Global.AUTO_TIME, "1");
            return true;
        }

        @Override
        protected Intent getSettingsIntent() {
            return new Intent(Settings.ACTION_DATE_SETTINGS);
        }

        @Override
        protected String getInstruction() {
            return "Ative a data e hora automáticas do dispositivo.";
        }
    }
}
