package br.com.lordetia.esmeralda.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.lordetia.esmeralda.alarms.ProfileChanger;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMBlockedAppList;
import br.com.lordetia.esmeralda.data.TMProfileList;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.receivers.ShutdownReceiver;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.CustomRestrictionInfo;
import br.com.lordetia.esmeralda.rest.models.DeviceManagerInfo;
import br.com.lordetia.esmeralda.rest.models.LockInfo;
import br.com.lordetia.esmeralda.rest.models.RestrictionInfo;
import br.com.lordetia.esmeralda.rest.models.UserRestrictionInfo;
import br.com.lordetia.esmeralda.rest.requests.DeviceManager;
import br.com.lordetia.esmeralda.rest.requests.MobileLog;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Device-management helpers: the manager's shared preferences, applying device-manager profiles
 * (blocked packages, user restrictions and custom restrictions), block mode and device logs.
 */
public final class ManagerUtils {

    private static final String TAG = ManagerUtils.class.getSimpleName();

    /** Active profile id while the default settings (DefaultSettings) are applied. */
    private static final int DEFAULT_PROFILE = -1;

    private static ShutdownReceiver mShutdownReceiver;

    private ManagerUtils() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    //**********************************************************************************************
    //*     SETUP
    //**********************************************************************************************

    /**
     * Starts the device management of this process: reports of shutdowns, the user and custom
     * restrictions of the active profile and the data usage monitor.
     */
    public static void initializeManager(Context context) {
        Context app = context.getApplicationContext();

        registerShutdownReceiver(app);

        UserRestrictions.getInstance(app).setUserRestrictions();
        CustomRestrictions.getInstance(app).initializeCustomRestrictions();

        DataUsageManager.getInstance(app).monitor();
    }

    private static synchronized void registerShutdownReceiver(Context app) {
        if (mShutdownReceiver != null)
            return;

        ShutdownReceiver receiver = new ShutdownReceiver();
        try {
            receiver.register(app);
            mShutdownReceiver = receiver;
        } catch (SecurityException e) {
            Log.e(TAG, "[registerShutdownReceiver] " + e.getMessage());
        }
    }

    /**
     * Applies, from scratch, the profile active now (the default settings when there is none) and
     * schedules the next profile change. Run when the app becomes device owner, at boot and after
     * installations, which lift restrictions for a while.
     */
    public static void configureDeviceOwner(Context context) {
        Log.i(TAG, "[configureDeviceOwner]");
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        DeviceManagerInfo info = TMProfileList.getActiveProfileInfo(context, db);

        updateDeviceManager(context, db, null, info);

        if (info != null)
            ProfileChanger.setNextAlarm(context, db, info);
    }

    /**
     * Applies the default settings in place of the active profile.
     */
    public static void setDefaultSettings(Context context, SQLiteDatabase db) {
        DeviceManagerInfo defaultInfo = new DefaultSettings().getDefaultDeviceManagerInfo(context, db);
        updateDeviceManager(context, db, getAppliedProfileInfo(context, db), defaultInfo);
    }

    //**********************************************************************************************
    //*     PROFILES
    //**********************************************************************************************

    /**
     * Fetches the device-manager profiles from the webservice (blocking; not on the main thread),
     * stores them, applies the one active now and takes the server's block mode.
     *
     * @return false when the server did not acknowledge the request.
     */
    public static boolean updateDeviceManagerTables(Context context) {
        DeviceManager request = new DeviceManager(context);

        if (!request.send(context, null, null))
            return false;

        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        // Read before updateProfiles replaces the stored profiles.
        DeviceManagerInfo oldActiveProfileInfo = TMProfileList.getProfileInfo(db, getActiveProfile(context));

        request.updateProfiles(context, db, oldActiveProfileInfo);
        setBlockEnabled(context, request.isBlockEnabled());

        return true;
    }

    /**
     * Moves from the profile applied now to info.
     */
    public static void updateDeviceManager(Context context, SQLiteDatabase db, DeviceManagerInfo info) {
        updateDeviceManager(context, db, getAppliedProfileInfo(context, db), info);
    }

    /**
     * Moves from oldInfo to newInfo: packages and restrictions only in newInfo are blocked or
     * switched on, and those only in oldInfo are released. A null newInfo stands for the default
     * settings. A null oldInfo means nothing is known to be applied: every restriction of newInfo
     * is switched on, and the blocked packages are compared with those stored as blocked.
     */
    public static void updateDeviceManager(Context context, SQLiteDatabase db, DeviceManagerInfo oldInfo,
                                           DeviceManagerInfo newInfo) {
        Context app = context.getApplicationContext();

        if (newInfo == null)
            newInfo = new DefaultSettings().getDefaultDeviceManagerInfo(context, db);

        Log.i(TAG, "[updateDeviceManager] " + (oldInfo == null ? "-" : oldInfo.getId()) + " -> " + newInfo.getId());

        getSharedPreferences(context).edit().putInt(Constants.DEVICE_ACTIVE_PROFILE, newInfo.getId()).apply();

        List<LockInfo> currentLocks = oldInfo != null && oldInfo.getBlockedPackageList() != null
                ? new ArrayList<>(oldInfo.getBlockedPackageList())
                : getStoredLocks(db);
        TMBlockedAppList.updateProfile(context, db, currentLocks, orEmpty(newInfo.getBlockedPackageList()));

        List<UserRestrictionInfo> currentUserRestrictions = oldInfo != null
                ? new ArrayList<>(orEmpty(oldInfo.getUserRestrictionsList())) : new ArrayList<>();
        UserRestrictions.getInstance(app).updateRestrictions(currentUserRestrictions, orEmpty(newInfo.getUserRestrictionsList()));

        List<CustomRestrictionInfo> currentCustomRestrictions = oldInfo != null
                ? new ArrayList<>(orEmpty(oldInfo.getCustomRestrictionsList())) : new ArrayList<>();
        CustomRestrictions.getInstance(app).updateRestrictions(currentCustomRestrictions, orEmpty(newInfo.getCustomRestrictionsList()));
    }

    /**
     * Id of the profile applied now (DEFAULT_PROFILE, -1, for the default settings or none).
     */
    public static int getActiveProfile(Context context) {
        return getSharedPreferences(context).getInt(Constants.DEVICE_ACTIVE_PROFILE, DEFAULT_PROFILE);
    }

    /**
     * The profile that applies now: the first scheduled profile whose days include today and
     * whose start (inclusive) and end (exclusive) times, in seconds of the day, hold the current
     * time; otherwise the first profile without days (the fallback); otherwise null.
     * Bit n of the days stands for Calendar.DAY_OF_WEEK n + 1.
     */
    public static DeviceManagerInfo getActiveProfile(Context context, List<DeviceManagerInfo> profiles) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(DateTimeUtils.now(context));
        int dayBit = 1 << (cal.get(Calendar.DAY_OF_WEEK) - 1);
        int seconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
                + cal.get(Calendar.SECOND);

        DeviceManagerInfo fallback = null;

        for (DeviceManagerInfo profile : profiles) {
            if (profile.getDays() == 0) {
                if (fallback == null)
                    fallback = profile;
            } else if ((profile.getDays() & dayBit) != 0
                    && profile.getStartTime() <= seconds && seconds < profile.getEndTime()) {
                return profile;
            }
        }

        return fallback;
    }

    /**
     * The stored profile applied now with its lists; for the default settings, their restrictions
     * (their blocked packages are left out, so the stored blocked apps are compared instead).
     */
    private static DeviceManagerInfo getAppliedProfileInfo(Context context, SQLiteDatabase db) {
        int id = getActiveProfile(context);
        DeviceManagerInfo info = TMProfileList.getProfileInfo(db, id);

        if (info == null && id == DEFAULT_PROFILE) {
            info = new DefaultSettings().getDefaultDeviceManagerInfo(context, db);
            info.setBlockedPackagesList(null);
        }

        return info;
    }

    /**
     * The packages stored as blocked (blocked_app), once each.
     */
    private static List<LockInfo> getStoredLocks(SQLiteDatabase db) {
        List<LockInfo> locks = new ArrayList<>();
        Cursor cursor = TMBlockedAppList.getBlockedApps(db);

        while (cursor.moveToNext()) {
            // Column 1 holds the package name.
            String packageName = cursor.getString(1);
            if (indexOf(locks, packageName) == -1)
                locks.add(new LockInfo(packageName));
        }

        cursor.close();
        return locks;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    //**********************************************************************************************
    //*     BLOCK MODE
    //**********************************************************************************************
    public static boolean isBlockDisabled(Context context) {
        return getSharedPreferences(context).getBoolean(Constants.BLOCK_DISABLED, false);
    }

    /**
     * Switches block mode. On a change, and with the app as device owner, the blocked apps are
     * hidden (enabled) or shown again (disabled).
     */
    public static void setBlockEnabled(Context context, boolean enabled) {
        boolean wasEnabled = !isBlockDisabled(context);
        getSharedPreferences(context).edit().putBoolean(Constants.BLOCK_DISABLED, !enabled).apply();

        if (wasEnabled == enabled)
            return;

        Log.i(TAG, "[setBlockEnabled] " + enabled);

        if (Device.isDeviceOwnerSet(context))
            TMBlockedAppList.setAppsHidden(context, enabled);
    }

    /**
     * Blocked packages that are never hidden, because the system needs them (the package
     * installer); ManagerAccessibilityService keeps the user out of them instead.
     */
    public static List<String> getAppLockOnlyPackages(Context context) {
        List<String> packages = new ArrayList<>();
        String packageInstaller = Device.getPackageInstallerPackage(context);

        if (packageInstaller != null)
            packages.add(packageInstaller);

        return packages;
    }

    /**
     * True while the blocked apps are hidden: the app is device owner and block mode is on.
     */
    public static boolean arePackagesHidden(Context context) {
        return Device.isDeviceOwnerSet(context) && !isBlockDisabled(context);
    }

    //**********************************************************************************************
    //*     LISTS
    //**********************************************************************************************

    /**
     * Index of the package in the list, or -1.
     */
    public static int indexOf(List<LockInfo> list, String packageName) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(packageName))
                return i;
        }
        return -1;
    }

    /**
     * Index of the restriction (a String or Integer id) in the list, or -1.
     */
    public static int indexOf(List<? extends RestrictionInfo> list, Object restriction) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(restriction))
                return i;
        }
        return -1;
    }

    //**********************************************************************************************
    //*     DEVICE
    //**********************************************************************************************

    /**
     * Queues a device log for the webservice.
     */
    public static void sendMobileLog(Context context, String category, String log) {
        Log.i(TAG, "[sendMobileLog] " + category + ": " + log);
        RequestManager.getInstance(context).enqueue(new MobileLog(context, category, log));
    }

    /**
     * Compares the SIM card with the one seen last time and logs an insertion, removal or swap.
     * The first card seen is only stored. States between those (SIM still loading) and a ready
     * card that can't be read (no READ_PHONE_STATE) are skipped.
     */
    public static void checkSIMCardChanged(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return;

        String serial = null;
        int simId = -1;
        int state = tm.getSimState();

        if (state == TelephonyManager.SIM_STATE_READY) {
            serial = getSimSerialNumber(tm);
            simId = getSimId(context);

            if (serial == null && simId == -1)
                return;
        } else if (state != TelephonyManager.SIM_STATE_ABSENT) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences(context);
        boolean known = preferences.contains(Constants.SIM_CARD_ID);
        String oldSerial = preferences.getString(Constants.SIM_CARD_SERIAL_NUMBER, null);
        int oldSimId = preferences.getInt(Constants.SIM_CARD_ID, -1);

        if (known && (oldSimId != simId || !TextUtils.equals(oldSerial, serial))) {
            String message;
            if (state == TelephonyManager.SIM_STATE_ABSENT)
                message = "Cartão SIM removido.";
            else if (oldSimId == -1 && oldSerial == null)
                message = "Cartão SIM inserido.";
            else
                message = "Cartão SIM trocado.";

            sendMobileLog(context, Constants.DEVICE_LOG_CATEGORY, message);
        }

        preferences.edit()
                .putString(Constants.SIM_CARD_SERIAL_NUMBER, serial)
                .putInt(Constants.SIM_CARD_ID, simId)
                .apply();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    private static String getSimSerialNumber(TelephonyManager tm) {
        try {
            String serial = tm.getSimSerialNumber();
            return TextUtils.isEmpty(serial) ? null : serial;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Id of the first active subscription; Android gives each new SIM card a new one.
     */
    @SuppressWarnings("MissingPermission")
    private static int getSimId(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return -1;

        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptions = sm == null ? null : sm.getActiveSubscriptionInfoList();
            return subscriptions == null || subscriptions.isEmpty() ? -1 : subscriptions.get(0).getSubscriptionId();
        } catch (SecurityException e) {
            return -1;
        }
    }

    /**
     * Stores the data used so far, before the process ends (shutdown, self-update).
     */
    public static void insertData(Context context) {
        DataUsageManager.getInstance(context.getApplicationContext()).update(0);
    }

    public static void clearAllNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancelAll();
    }

    /**
     * Sleeps the calling thread for millis ms; an interruption ends the wait early.
     */
    public static void waitFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
