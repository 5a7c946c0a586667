package br.com.lordetia.esmeralda.temp_rory;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lordetia.esmeralda.BuildConfig;
import br.com.lordetia.esmeralda.MainActivity;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.manager.AskForPermissions;
import br.com.lordetia.esmeralda.manager.Constants;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.manager.VersionExpired;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

/**
 * Base of the app's screens. Every time a screen comes to the front it checks, in this order:
 * that this version has not expired (VersionExpired), that no mandatory permission is missing
 * (AskForPermissions), and that the device admin is active when the logged-in user needs it.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * True from the activation request until its result, so onResume does not ask twice.
     */
    private boolean isActivationRequested = false;
    /**
     * True while the refusal dialog is shown; its button closes the app.
     */
    private boolean isActivationRefused = false;

    @Override
    protected void onResume() {
        super.onResume();

        if (isVersionExpired(this)) {
            Log.i(TAG, "[onResume] version " + BuildConfig.VERSION_CODE + " expired");
            startActivity(new Intent(this, VersionExpired.class));
            return;
        }

        if (AskForPermissions.permissionsAreMissing(this)) {
            startActivity(new Intent(this, AskForPermissions.class));
            return;
        }

        requestDeviceAdminIfNeeded();
    }

    /**
     * MobileProductionRelease stores the minimum version and the moment older versions expire
     * (server-synced time, in ms). This build is expired when it is below that minimum and that
     * moment has passed. With nothing stored the minimum is 0, so nothing expires.
     */
    private static boolean isVersionExpired(Context context) {
        SharedPreferences preferences = ManagerUtils.getSharedPreferences(context);
        int minAppVersion = preferences.getInt(MainActivity.PROPERTY_MIN_APP_VERSION, 0);
        long expirationMillis = preferences.getLong(
                MainActivity.PROPERTY_APP_VERSION_EXPIRATION_MILLIS, 0);
        return BuildConfig.VERSION_CODE < minAppVersion
                && DateTimeUtils.now(context) >= expirationMillis;
    }

    /**
     * Only a logged-in user whose credentials do not carry noDeviceAdmin needs the device admin.
     */
    private void requestDeviceAdminIfNeeded() {
        if (isActivationRequested || isActivationRefused) {
            return;
        }

        AuthEntity credentials = TMCredentials.get(this);
        if (credentials == null || credentials.isNoDeviceAdmin()) {
            return;
        }

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(this, DeviceAdmin.class);
        if (dpm.isAdminActive(deviceAdmin)) {
            return;
        }

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, Constants.EXPLANATION);
        isActivationRequested = true;
        startActivityForResult(intent, Constants.ACTIVATION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != Constants.ACTIVATION_REQUEST) {
            return;
        }

        isActivationRequested = false;
        if (resultCode == RESULT_OK) {
            return;
        }

        // The app cannot be used without the admin: the dialog's button closes it, and the next
        // start asks again.
        isActivationRefused = true;
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        builder.setTitle(Constants.ERROR_TITLE)
                .setMessage(Constants.ERROR_MESSAGE)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> finishAffinity());
        builder.create().show();
    }
}
