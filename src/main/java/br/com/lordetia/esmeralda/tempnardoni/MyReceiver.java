/*
 * Handles system and app broadcasts, switching on the intent action. At boot it starts
 * NavigationService, reapplies device-owner setup, logs the startup, checks the SIM and looks for
 * updates. After the app's own package is replaced it runs version migrations against the stored
 * previous version, records the new one, reports the installation and reopens the main activity.
 * Download-complete and session-install broadcasts are forwarded, and charger connect and
 * disconnect are logged with the battery level. A static timestamp is shared between the two power
 * actions so a disconnect can report how long charging lasted.
 */
package br.com.lordetia.esmeralda.tempnardoni;

import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import br.com.lordetia.esmeralda.MainActivity;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMInstallApp;
import br.com.lordetia.esmeralda.data.TMProfileList;
import br.com.lordetia.esmeralda.gcm.actions.DownloadApk;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.DefaultSettings;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.InstallAppManager;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.CustomRestrictionInfo;
import br.com.lordetia.esmeralda.rest.models.DeviceManagerInfo;
import br.com.lordetia.esmeralda.rest.models.InstallAppInfo;
import br.com.lordetia.esmeralda.rest.models.LockInfo;
import br.com.lordetia.esmeralda.rest.models.UserRestrictionInfo;
import br.com.lordetia.esmeralda.rest.requests.DeviceManager;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = MyReceiver.class.getCanonicalName();
    private static final String SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    public static final String EXTRA_CLASS_NAME = "EXTRA_CLASS_NAME";
    /**
     * Static because a new receiver instance handles each broadcast; -1 means no power-connected
     * broadcast has been seen since the class was loaded in this process.
     */
    private static long elapsedTimeActionPowerConnected = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, intent.getAction());
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED: {
                NavigationService.startServiceIfNotRunning(context);
                if (Device.isDeviceOwnerSet(context))
                    ManagerUtils.configureDeviceOwner(context);
                ManagerUtils.sendMobileLog(context, "device", "Usuário inicializou celular.");
                ManagerUtils.checkSIMCardChanged(context);
                DownloadApk.checkForUpdate(context);
                break;
            }
            case Intent.ACTION_MY_PACKAGE_REPLACED: {
                SharedPreferences prefs = MainActivity.getUpdatePreferences(context);
                // A missing stored version reads as -1, which is below every threshold in
                // onAppUpdated, so all migrations run.
                onAppUpdated(context, prefs.getInt("appVersion", -1));
                // Written after the migrations so they compare against the old value; commit
                // writes synchronously, and the next update is compared against 242.
                prefs.edit().putInt("appVersion", 242).commit();

                InstallAppInfo appInfo = TMInstallApp.getAppInfoByPackageName(context, context.getPackageName());
                // Reports success only if the app's own package has an install record.
                if (appInfo != null) {
                    InstallAppManager.getInstance(context).onInstallationFinished("Nova versão instalada com sucesso", appInfo, false);
                }
                // Reopen the app after the update
                Intent it = new Intent(context, br.com.lordetia.esmeralda.manager.Constants.MAIN_CLASS);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
                break;
            }
            case DownloadManager.ACTION_DOWNLOAD_COMPLETE: {
                // The default of -1 means the extra was absent; it is then only logged.
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadID != -1) DownloadApk.onDownloadComplete(context, downloadID);
                else Log.e(TAG, "[Error] Invalid download id!");
                break;
            }
            case "br.com.multilig.esmeralda.SESSION_API_PACKAGE_INSTALLED": {
                // Re-targets the received intent, extras included, to the class named in
                // EXTRA_CLASS_NAME and starts it as an activity in a new task.
                intent.setComponent(new ComponentName(context, intent.getStringExtra(EXTRA_CLASS_NAME)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            }
            case SIM_STATE_CHANGED: {
                ManagerUtils.checkSIMCardChanged(context);
                break;
            }
            case Intent.ACTION_POWER_CONNECTED: {
                // elapsedRealtime is monotonic and counts sleep, so wall-clock changes don't
                // distort the charging duration.
                elapsedTimeActionPowerConnected = SystemClock.elapsedRealtime();
                sendBatteryChargingInfo(context, "começou a carregar");
                break;
            }
            case Intent.ACTION_POWER_DISCONNECTED: {
                // Example: connected at 1,000,000 ms and disconnected at 4,600,000 ms gives
                // 3,600,000 ms to formatElapsedTime; the timestamp is not reset here, so a later
                // disconnect without a new connect measures from the same start.
                sendBatteryChargingInfo(context, elapsedTimeActionPowerConnected != -1 ?
                        "parou de carregar após " + DateTimeUtils.formatElapsedTime(SystemClock.elapsedRealtime() - elapsedTimeActionPowerConnected) :
                        "parou de carregar");
                break;
            }
        }
    }

    private void sendBatteryChargingInfo(Context context, String action) {
        // The action phrase and the current battery percentage are joined into one device log
        // entry.
        ManagerUtils.sendMobileLog(context, "device", "O dispositivo " + action + ". O estado da bateria é " + Device.getCurrentBatteryLevel(context) + "%.");
    }

    private void onAppUpdated(Context context, int previousVersion) {
        // For versions below 84, builds a profile from a lock entry per launcher app, a fixed set
        // of user restrictions and seven custom restrictions, all set to true, and applies it
        // against the active or default profile.
        if (previousVersion < 84) {
            List<ResolveInfo> resolveInfos = Device.getLauncherActivities(context);
            List<LockInfo> lockInfos = new ArrayList<>();
            for (ResolveInfo resolveInfo : resolveInfos) {
                // One entry per launcher activity, so a package with several launcher activities
                // is added more than once.
                lockInfos.add(new LockInfo(resolveInfo.activityInfo.applicationInfo.packageName));
            }

            // Double-brace initialisation creates an anonymous ArrayList subclass; "no_root" is a
            // custom key, not a UserManager constant.
            List<UserRestrictionInfo> userRestrictions = new ArrayList<UserRestrictionInfo>() {{
                add(new UserRestrictionInfo(UserManager.DISALLOW_APPS_CONTROL));
                add(new UserRestrictionInfo(UserManager.DISALLOW_CONFIG_BLUETOOTH));
                add(new UserRestrictionInfo(UserManager.DISALLOW_CONFIG_WIFI));
                add(new UserRestrictionInfo(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
                add(new UserRestrictionInfo(UserManager.DISALLOW_UNINSTALL_APPS));
                add(new UserRestrictionInfo("no_root"));
                add(new UserRestrictionInfo(UserManager.DISALLOW_INSTALL_APPS));
                add(new UserRestrictionInfo(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA));
                add(new UserRestrictionInfo(UserManager.DISALLOW_OUTGOING_CALLS));
                add(new UserRestrictionInfo(UserManager.DISALLOW_SMS));
                add(new UserRestrictionInfo(UserManager.DISALLOW_USB_FILE_TRANSFER));
                add(new UserRestrictionInfo(UserManager.DISALLOW_DEBUGGING_FEATURES));
                add(new UserRestrictionInfo(UserManager.DISALLOW_FACTORY_RESET));
                add(new UserRestrictionInfo(UserManager.DISALLOW_CONFIG_TETHERING));
                add(new UserRestrictionInfo(UserManager.DISALLOW_CONFIG_VPN));
                add(new UserRestrictionInfo(UserManager.DISALLOW_MODIFY_ACCOUNTS));
                add(new UserRestrictionInfo(UserManager.DISALLOW_ADD_USER));
            }};

            List<CustomRestrictionInfo> customRestrictions = new ArrayList<CustomRestrictionInfo>() {{
                add(new CustomRestrictionInfo(CustomRestrictions.LOCAL_RESTRICTION, true));
                add(new CustomRestrictionInfo(CustomRestrictions.AIRPLANE_MODE_RESTRICTION, true));
                add(new CustomRestrictionInfo(CustomRestrictions.MOBILE_DATA_RESTRICTION, true));
                add(new CustomRestrictionInfo(CustomRestrictions.UNKNOWN_SOURCES_RESTRICTION, true));
                add(new CustomRestrictionInfo(CustomRestrictions.AUTO_TIME_RESTRICTION, true));
                add(new CustomRestrictionInfo(CustomRestrictions.DEVICE_ADMIN_RESTRICTION, true));
                add(new CustomRestrictionInfo(CustomRestrictions.PACKAGE_VERIFIER_RESTRICTION, true));
            }};

            DeviceManagerInfo dmi = new DeviceManagerInfo(lockInfos, userRestrictions, customRestrictions);

            SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
            DeviceManagerInfo deviceManagerDefault = TMProfileList.getActiveProfileInfo(context, db);
            // Falls back to DefaultSettings when no profile is active.
            if (deviceManagerDefault == null)
                deviceManagerDefault = new DefaultSettings().getDefaultDeviceManagerInfo(context, db);
            // updateDeviceManager is called twice against the same default, first with the new
            // profile and then with null, before the server request is queued.
            ManagerUtils.updateDeviceManager(context.getApplicationContext(), db, dmi, deviceManagerDefault);
            ManagerUtils.updateDeviceManager(context.getApplicationContext(), db, null, deviceManagerDefault);
            // Queues a DeviceManager request through RequestManager after the local database
            // update.
            RequestManager.getInstance(context).enqueue(new DeviceManager(context));
        }

        // Runs independently of the first block, so a version below 84 gets both;
        // setAutoTimeRequired needs the admin component to be device owner, hence the
        // isDeviceOwnerSet check first.
        if (previousVersion < 86 && Device.isDeviceOwnerSet(context))
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setAutoTimeRequired(new ComponentName(context, DeviceAdmin.class), false);
    }
}
