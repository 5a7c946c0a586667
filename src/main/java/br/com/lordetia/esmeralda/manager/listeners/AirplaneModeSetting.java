package br.com.lordetia.esmeralda.manager.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import br.com.lordetia.esmeralda.manager.Constants;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;

import java.lang.reflect.Method;

/**
 * Restriction 102: airplane mode must stay off.
 */
public class AirplaneModeSetting extends SettingChangeListener {

    public AirplaneModeSetting(Context context) {
        super(context);
    }

    @Override
    public int getRestrictionId() {
        return CustomRestrictions.AIRPLANE_MODE_RESTRICTION;
    }

    @Override
    public boolean isSettingOk() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
    }

    /**
     * ConnectivityManager.setAirplaneMode is hidden and needs CONNECTIVITY_INTERNAL, which only a
     * system app holds; it is reached by reflection.
     */
    @Override
    protected boolean fixSetting() {
        if (!isPermissionGranted(Constants.Permissions.CONNECTIVITY_INTERNAL))
            return false;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method method = ConnectivityManager.class.getMethod(Constants.Methods.SET_AIRPLANE_MODE, boolean.class);
            method.invoke(cm, false);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    protected Intent getSettingsIntent() {
        return new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
    }

    @Override
    protected String getInstruction() {
        return "Desative o modo avião do dispositivo.";
    }
}
