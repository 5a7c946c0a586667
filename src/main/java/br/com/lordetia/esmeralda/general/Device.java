package br.com.lordetia.esmeralda.general;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import br.com.lordetia.esmeralda.manager.DeviceAdmin;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers about the device the app runs on: its identity (IMEI, leasing), connectivity,
 * installed packages, battery, screen and the app's own state and rights on it.
 */
public class Device {
    private static final String TAG = Device.class.getSimpleName();

    private static final String PROPERTY_LEASING_ID = "leasingId";
    private static final String PROPERTY_ENCRYPTED_IMEI = "encryptedImei";

    /**
     * Callers group the IMEI digits in blocks of four up to the 14th character, so a shorter
     * identifier is padded with zeros to the IMEI length.
     */
    private static final int IMEI_MIN_LENGTH = 14;
    private static final int IMEI_LENGTH = 15;

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Device.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    //region Identity

    /**
     * The device identifier from the telephony service: the IMEI (or the MEID of CDMA phones,
     * 14 characters), or the device id on older systems. When the system does not give it to the
     * app, the result is padded with zeros, so it always has at least 14 characters.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telephonyManager.getImei();
                    if (StringUtils.isEmpty(imei)) {
                        imei = telephonyManager.getMeid();
                    }
                }
                if (StringUtils.isEmpty(imei)) {
                    imei = telephonyManager.getDeviceId();
                }
            } catch (SecurityException e) {
                Log.w(TAG, "IMEI não disponível para o aplicativo.", e);
            }
        }

        if (imei == null) {
            imei = "";
        }
        if (imei.length() < IMEI_MIN_LENGTH) {
            imei = StringUtils.leftPad(imei, IMEI_LENGTH, '0');
        }
        return imei;
    }

    /**
     * The encrypted IMEI last accepted by the webservice, or the current one encrypted when none
     * was stored yet.
     */
    public static String getEncryptedIMEI(Context context) {
        String encryptedImei = getPreferences(context).getString(PROPERTY_ENCRYPTED_IMEI, null);
        if (encryptedImei == null) {
            encryptedImei = Security.encrypt(getIMEI(context));
        }
        return encryptedImei;
    }

    public static void saveEncryptedIMEI(Context context, String encryptedImei) {
        getPreferences(context).edit().putString(PROPERTY_ENCRYPTED_IMEI, encryptedImei).apply();
    }

    /**
     * The leasing the device was logged in with, or -1 when logged out.
     */
    public static int getLeasingId(Context context) {
        return getPreferences(context).getInt(PROPERTY_LEASING_ID, -1);
    }

    public static void setLeasingId(Context context, int leasingId) {
        getPreferences(context).edit().putInt(PROPERTY_LEASING_ID, leasingId).apply();
    }

    //endregion

    //region Connectivity and location

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether the location setting of the device is on.
     */
    public static boolean isLocalEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.location.LocationManager locationManager =
                    (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isLocationEnabled();
        }
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }

    //endregion

    //region Packages

    public static int getAppVersionCode(Context context) {
        try {
            return getAppVersionCode(context, context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }

    public static int getAppVersionCode(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    /**
     * The package info of an APK file, with its application info pointing at the file so that
     * the label and icon can be loaded. Null when the file is not a valid APK.
     */
    public static PackageInfo getApkInfo(Context context, String apkPath) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            packageInfo.applicationInfo.sourceDir = apkPath;
            packageInfo.applicationInfo.publicSourceDir = apkPath;
        }
        return packageInfo;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether some installed activity handles the intent.
     */
    public static boolean canStartActivity(Context context, Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean hasInternetPermission(PackageInfo packageInfo) {
        if (packageInfo.requestedPermissions == null) {
            return false;
        }
        for (String permission : packageInfo.requestedPermissions) {
            if (android.Manifest.permission.INTERNET.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The activities shown in the app drawer of the launcher.
     */
    public static List<ResolveInfo> getLauncherActivities(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return new ArrayList<>(context.getPackageManager().queryIntentActivities(intent, 0));
    }

    /**
     * The launcher activities of one package; empty when it has none.
     */
    public static List<ResolveInfo> getPackageNameLauncherInfo(PackageManager packageManager, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageName);
        return new ArrayList<>(packageManager.queryIntentActivities(intent, 0));
    }

    /**
     * The labels of the activities, without repeats, joined as "A / B".
     */
    public static String getAppNames(PackageManager packageManager, List<ResolveInfo> resolveInfos) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo resolveInfo : resolveInfos) {
            String name = resolveInfo.loadLabel(packageManager).toString();
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return StringUtils.join(names, " / ");
    }

    /**
     * Removes from the list every activity of the package.
     */
    public static void removePackageFromList(List<ResolveInfo> resolveInfos, String packageName) {
        Iterator<ResolveInfo> iterator = resolveInfos.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().activityInfo.packageName.equals(packageName)) {
                iterator.remove();
            }
        }
    }

    /**
     * The home (launcher) activity the system would open.
     */
    public static ResolveInfo getLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * The package of the system settings app, or null if none handles the settings screen.
     */
    public static String getSettingsPackage(Context context) {
        ResolveInfo resolveInfo = context.getPackageManager()
                .resolveActivity(new Intent(Settings.ACTION_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo == null ? null : resolveInfo.activityInfo.packageName;
    }

    /**
     * The package that installs APK files, preferring a system one; null if there is none.
     */
    public static String getPackageInstallerPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(context.getCacheDir(), "app.apk")), APK_MIME_TYPE);
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        String installer = null;
        for (ResolveInfo resolveInfo : resolveInfos) {
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return resolveInfo.activityInfo.packageName;
            }
            if (installer == null) {
                installer = resolveInfo.activityInfo.packageName;
            }
        }
        return installer;
    }

    /**
     * Where the databases of a package live, e.g. /data/data/com.example/databases.
     */
    public static String getDatabasesDir(String packageName) {
        return new File(Environment.getDataDirectory(), "data/" + packageName + "/databases").getAbsolutePath();
    }

    //endregion

    //region The app on the device

    public static boolean isDeviceOwnerSet(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager != null && devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Stops the app from being the device owner and a device admin, so that it can be uninstalled.
     */
    public static void removeAdmin(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            return;
        }

        if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
            devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
        }

        ComponentName deviceAdmin = new ComponentName(context, DeviceAdmin.class);
        if (devicePolicyManager.isAdminActive(deviceAdmin)) {
            devicePolicyManager.removeActiveAdmin(deviceAdmin);
        }
    }

    /**
     * Whether the app is installed in (or updates an app of) the system partition.
     */
    public static boolean isSystemApp(Context context) {
        int flags = context.getApplicationInfo().flags;
        return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the system restricts the app in the background to save battery, i.e. the app is not
     * in the battery optimization whitelist.
     */
    public static boolean isBatteryOptimizationSettingEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The running process info of the app's own process, or null if the system does not list it.
     */
    public static ActivityManager.RunningAppProcessInfo getRunningAppProcessInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        ActivityManager.RunningAppProcessInfo byName = null;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                return process;
            }
            if (byName == null && context.getPackageName().equals(process.processName)) {
                byName = process;
            }
        }
        return byName;
    }

    /**
     * Whether the screen is on and the device ready for the user.
     */
    public static boolean isInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    //endregion

    //region Battery and screen

    private static Intent getBatteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * One of the BatteryManager.BATTERY_HEALTH_* values.
     */
    public static int getBatteryHealth(Context context) {
        Intent batteryStatus = getBatteryStatus(context);
        if (batteryStatus == null) {
            return BatteryManager.BATTERY_HEALTH_UNKNOWN;
        }
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
    }

    /**
     * The battery charge in percent.
     */
    public static int getCurrentBatteryLevel(Context context) {
        Intent batteryStatus = getBatteryStatus(context);
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                return level * 100 / scale;
            }
        }
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager == null ? -1 : batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * The real size of the display in pixels, system bars included.
     */
    public static DisplayMetrics getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE.
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    //endregion
}
