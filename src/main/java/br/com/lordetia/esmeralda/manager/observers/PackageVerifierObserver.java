package br.com.lordetia.esmeralda.manager.observers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import br.com.lordetia.esmeralda.manager.Constants;
import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;

/**
 * Restriction 106, always watched: the package verifier (global package_verifier_enable, on when
 * absent) is kept off so that the apps the manager installs are not held up by verification. Only
 * an app allowed to write secure settings can switch it, so without that permission there is
 * nothing to enforce.
 */
public class PackageVerifierObserver extends SettingObserver {

    public PackageVerifierObserver(Context context) {
        super(context);
    }

    @Override
    protected Uri getUri() {
        return Settings.Global.getUriFor(Constants.Settings.PACKAGE_VERIFIER_ENABLE);
    }

    @Override
    public SettingChangeListener getSettingChangeListener() {
        return new PackageVerifierSetting(mContext);
    }

    static class PackageVerifierSetting extends SettingChangeListener {

        PackageVerifierSetting(Context context) {
            super(context);
        }

        @Override
        public int getRestrictionId() {
            return CustomRestrictions.PACKAGE_VERIFIER_RESTRICTION;
        }

        private boolean canWrite() {
            return isPermissionGranted(Manifest.permission.WRITE_SECURE_SETTINGS);
        }

        @Override
        public boolean isSettingOk() {
            return !canWrite() || Settings.Global.getInt(mContext.getContentResolver(),
                    Constants.Settings.PACKAGE_VERIFIER_ENABLE, 1) == 0;
        }

        @Override
        protected boolean fixSetting() {
            if (!canWrite())
                return false;

            return Settings.Global.putInt(mContext.getContentResolver(), Constants.Settings.PACKAGE_VERIFIER_ENABLE, 0);
        }

        @Override
        protected Intent getSettingsIntent() {
            return new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        @Override
        protected String getInstruction() {
            return "Desative a verificação de aplicativos do dispositivo.";
        }
    }
}
