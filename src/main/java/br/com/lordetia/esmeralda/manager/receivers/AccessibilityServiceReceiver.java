/*
 * Watches for the accessibility-changed broadcast that ManagerAccessibilityService defines and, on
 * each one, lets SettingReceiver hand its listener a new AccessibilityServiceSetting to judge the
 * accessibility restriction.
 */
package br.com.lordetia.esmeralda.manager.receivers;

import android.content.Context;
import android.content.IntentFilter;

import br.com.lordetia.esmeralda.manager.ManagerAccessibilityService;
import br.com.lordetia.esmeralda.manager.listeners.AccessibilityServiceSetting;
import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;

public class AccessibilityServiceReceiver extends SettingReceiver {

    public AccessibilityServiceReceiver(Context context) {
        super(context);
    }

    @Override
    public SettingChangeListener getSettingChangeListener() {
        // A new instance is built on every call, once after registering and once per broadcast.
        return new AccessibilityServiceSetting(mContext);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(ManagerAccessibilityService.ACTION_ACCESSIBILITY_CHANGED);
    }
}
