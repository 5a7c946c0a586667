package br.com.lordetia.esmeralda.manager.listeners;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import br.com.lordetia.esmeralda.manager.Constants;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;

/**
 * Restriction 100: mobile data must stay on. Without a ready SIM card there is no mobile data to
 * turn on, so the setting counts as in place.
 */
public class MobileDataSetting extends SettingChangeListener {

    private static final String MODIFY_PHONE_STATE = "android.permission.MODIFY_PHONE_STATE";

    public MobileDataSetting(Context context) {
        super(context);
    }

    @Override
    public int getRestrictionId() {
        return CustomRestrictions.MOBILE_DATA_RESTRICTION;
    }

    @Override
    public boolean isSettingOk() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY)
            return true;

        return Settings.Global.getInt(mContext.getContentResolver(), Constants.Settings.MOBILE_DATA, 1) == 1;
    }

    /**
     * Only an app holding MODIFY_PHONE_STATE (a system app) can switch mobile data itself.
     */
    @Override
    protected boolean fixSetting() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isPermissionGranted(MODIFY_PHONE_STATE))
            return false;

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        tm.setDataEnabled(true);
        return true;
    }

    @Override
    protected Intent getSettingsIntent() {
        return new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
    }

    @Override
    protected String getInstruction() {
        return "Ative os dados móveis do dispositivo.";
    }
}
