package br.com.lordetia.esmeralda.manager.listeners;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import br.com.lordetia.esmeralda.manager.ManagerAccessibilityService;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;

/**
 * Restriction 108: the app's accessibility service (ManagerAccessibilityService) must stay on.
 */
public class AccessibilityServiceSetting extends SettingChangeListener {

    public AccessibilityServiceSetting(Context context) {
        super(context);
    }

    @Override
    public int getRestrictionId() {
        return CustomRestrictions.FORCE_ACCESSIBILITY_SERVICE;
    }

    @Override
    public boolean isSettingOk() {
        return ManagerAccessibilityService.getInstance() != null || isServiceEnabled();
    }

    private String getServiceName() {
        return new ComponentName(mContext, ManagerAccessibilityService.class).flattenToString();
    }

    private String getEnabledServices() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    private boolean isServiceEnabled() {
        String enabled = getEnabledServices();
        if (enabled == null)
            return false;

        for (String service : enabled.split(":")) {
            if (service.equalsIgnoreCase(getServiceName()))
                return true;
        }
        return false;
    }

    /**
     * Only an app allowed to write secure settings can add its own service to the enabled list.
     */
    @Override
    protected boolean fixSetting() {
        if (!isPermissionGranted(Manifest.permission.WRITE_SECURE_SETTINGS))
            return false;

        String enabled = getEnabledServices();
        String value = TextUtils.isEmpty(enabled) ? getServiceName() : enabled + ":" + getServiceName();

        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value);
        Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        return true;
    }

    @Override
    protected Intent getSettingsIntent() {
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    }

    @Override
    protected String getInstruction() {
        return "Ative o serviço de acessibilidade do aplicativo Esmeralda.";
    }
}
