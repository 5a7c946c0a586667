/*
 * Handles device admin lifecycle events with short toasts. When the admin is enabled and the app
 * is also device owner, it applies the device owner configuration, then opens the main screen in a
 * new task; otherwise it only reports that admin mode is on. A disable request returns a warning
 * for the system to show, and the final disable shows a confirmation toast.
 */
package br.com.lordetia.esmeralda.manager;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import br.com.lordetia.esmeralda.general.Device;

/**
 * Device Admin Receiver that configures Device Owner mode after the admin is enabled.
 */
public class DeviceAdmin extends DeviceAdminReceiver
{
    private final String TAG = DeviceAdmin.class.getSimpleName();

    /**
     * Shows a toast.
     * @param context
     * @param message
     */
    void showToast(Context context, String message)
    {
        Toast.makeText(context, message,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent)
    {
        // Test if device owner was set.
        if(Device.isDeviceOwnerSet(context))
        {
            // The device owner configuration is applied before the main screen starts.
            ManagerUtils.configureDeviceOwner(context);

            Intent i = new Intent(context, Constants.MAIN_CLASS);
            // A receiver context is not an activity, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            showToast(context, "Modo dono do dispositivo ativado com sucesso!");
        }
        else
        {
            showToast(context, "Modo administrador ativado com sucesso!");
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent)
    {
        // The system shows this text in the confirmation prompt before it lets the user deactivate
        // the admin.
        return "Ao desativar essa opção, sua ação será informada à diretoria. Deseja continuar?";
    }

    @Override
    public void onDisabled(Context context, Intent intent)
    {
        showToast(context, "Sua ação foi registrada.");
    }
}
