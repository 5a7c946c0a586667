package br.com.lordetia.esmeralda.manager.listeners;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;

/**
 * Restriction 101: location (the GPS provider) must stay on.
 */
public class LocalSetting extends SettingChangeListener {

    public LocalSetting(Context context) {
        super(context);
    }

    @Override
    public int getRestrictionId() {
        return CustomRestrictions.LOCAL_RESTRICTION;
    }

    @Override
    public boolean isSettingOk() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * From Android R a device owner can turn location on.
     */
    @Override
    protected boolean fixSetting() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !isDeviceOwner())
            return false;

        getDevicePolicyManager().setLocationEnabled(getDeviceAdmin(), true);
        return true;
    }

    @Override
    protected Intent getSettingsIntent() {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    @Override
    protected String getInstruction() {
        return "Ative a localização do dispositivo.";
    }
}
