/*
 * On a shutdown or reboot broadcast, saves the current battery health, runs
 * ManagerUtils.insertData and sends a device log whose message depends on whether the action was a
 * reboot. register must be called with a Context before any broadcast arrives.
 */
package br.com.lordetia.esmeralda.manager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.ManagerUtils;

public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String text = "desligou";

        // Only the platform reboot action picks the second message; shutdown and the third action
        // keep the first.
        if (Intent.ACTION_REBOOT.equals(action))
            text = "reiniciou";

        SharedPreferences sharedPreferences = ManagerUtils.getSharedPreferences(context);
        // commit writes synchronously, so the value is stored before the handler returns while the
        // device is going down.
        sharedPreferences.edit().putInt("BatteryHealth", Device.getBatteryHealth(context)).commit();

        ManagerUtils.insertData(context);
        ManagerUtils.sendMobileLog(context, "device", "Usuário " + text + " celular.");
    }

    public void register(Context context) {
        String[] actions = new String[] {
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_REBOOT,
            "android.intent.action.QUICKBOOT_POWEROFF"
        };

        IntentFilter filter = new IntentFilter();

        for (String action : actions) {
            filter.addAction(action);
        }

        context.registerReceiver(this, filter);
    }
}
