package br.com.lordetia.esmeralda.manager.observers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;

/**
 * Restriction 103: apps from unknown sources must not be installable. Up to Android N this is the
 * secure setting install_non_market_apps. From O on it is a per-app permission, so the only global
 * switch is the user restriction no_install_unknown_sources, which only a device owner can set;
 * without a device owner there is nothing to enforce.
 */
public class UnknownSourcesObserver extends SettingObserver {

    public UnknownSourcesObserver(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Uri getUri() {
        return Settings.Secure.getUriFor(Settings.Secure.INSTALL_NON_MARKET_APPS);
    }

    @Override
    public SettingChangeListener getSettingChangeListener() {
        return new UnknownSourcesSetting(mContext);
    }

    static class UnknownSourcesSetting extends SettingChangeListener {

        UnknownSourcesSetting(Context context) {
            super(context);
        }

        @Override
        public int getRestrictionId() {
            return CustomRestrictions.UNKNOWN_SOURCES_RESTRICTION;
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean isSettingOk() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!isDeviceOwner())
                    return true;
                UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                return um.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
            return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0;
        }

        @Override
        @SuppressWarnings("deprecation")
        protected boolean fixSetting() {
            if (!isDeviceOwner())
                return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getDevicePolicyManager().addUserRestriction(getDeviceAdmin(), UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            else
                getDevicePolicyManager().setSecureSetting(getDeviceAdmin(), Settings.Secure.INSTALL_NON_MARKET_APPS, "0");
            return true;
        }

        @Override
        protected Intent getSettingsIntent() {
            return new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        @Override
        protected String getInstruction() {
            return "Desative a instalação de aplicativos de fontes desconhecidas.";
        }
    }
}
