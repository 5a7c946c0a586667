/*
 * Records blocked apps in the "blocked_app" table and hides or shows them through
 * DevicePolicyManager with the DeviceAdmin component. Inserting by package name reads the label,
 * install time, system flag, uid, internet permission and version from PackageManager, then writes
 * one row. Readers rebuild ApplicationInfo and PackageInfo objects from rows by column position.
 * updateProfile compares the stored lock list with a new one: it inserts and hides newly listed
 * packages, and unhides and deletes the rest. Packages from ManagerUtils.getAppLockOnlyPackages
 * are skipped by every hiding call and by the internet list.
 */
package br.com.lordetia.esmeralda.data;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.models.LockInfo;

import java.util.ArrayList;
import java.util.List;

public class TMBlockedAppList {

    private static final String TAG = "TMBlockedAppList";

    public static void insert(Context context, String packageName) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        insert(db, packageName, context.getPackageManager());
    }

    /**
     * If the package has launcher entries, their names joined by Device.getAppNames become
     * app_name; otherwise the application label is used. A NameNotFoundException only prints its
     * stack trace, so no row is written.
     */
    public static void insert(SQLiteDatabase db, String packageName, PackageManager packageManager) {
        try {
            Log.i(TAG, "[insert] " + packageName);

            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);

            List<ResolveInfo> list = Device.getPackageNameLauncherInfo(packageManager,
                    packageName);

            ApplicationInfo applicationInfo = packageInfo.applicationInfo;

            if (list.size() > 0) {
                String appNames = Device.getAppNames(packageManager, list);

                // The mask check is true only when the FLAG_SYSTEM bit is set in the application's
                // flags.
                insert(db, appNames, applicationInfo.packageName, packageInfo.firstInstallTime,
                        (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM,
                        applicationInfo.uid, Device.hasInternetPermission(packageInfo),
                        packageInfo.versionName);
            } else {
                insert(db, applicationInfo.loadLabel(packageManager).toString(),
                        applicationInfo.packageName, packageInfo.firstInstallTime,
                        (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM,
                        applicationInfo.uid, Device.hasInternetPermission(packageInfo),
                        packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void insert(Context context, String appName, String packageName,
                              long installTime, boolean systemApp, int uid, boolean internet,
                              String version) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        insert(db, appName, packageName, installTime, systemApp, uid, internet, version);
    }

    /**
     * The booleans are stored through ContentValues, and the readers below compare them against 1.
     * The put order matches the positional reads in getBlockedAppList: app_name, package_name,
     * install_time, system_app, uid, internet, version.
     */
    public static void insert(SQLiteDatabase db, String appName, String packageName,
                              long installTime, boolean systemApp, int uid, boolean internet,
                              String version) {
        ContentValues values = new ContentValues();

        values.put("app_name", appName);
        values.put("package_name", packageName);
        values.put("install_time", installTime);
        values.put("system_app", systemApp);
        values.put("uid", uid);
        values.put("internet", internet);
        values.put("version", version);

        db.insert("blocked_app", null, values);

        Log.i(TAG, "[Insert] " + packageName);
    }

    /**
     * True when at least one row has this package name; the cursor is closed before returning.
     */
    public static boolean hasPackage(Context context, String packageName) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query("blocked_app", null, "package_name = ?",
                new String[]{packageName}, null, null, null);

        int count = cursor.getCount();

        cursor.close();

        return count > 0;
    }

    public static void delete(Context context, String packageName) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        delete(db, packageName);
    }

    public static void delete(SQLiteDatabase db, String packageName) {
        db.delete("blocked_app", "package_name = ?", new String[]{packageName});

        Log.i(TAG, "[Delete] " + packageName);
    }

    /**
     * Returns an open cursor over every column; the caller must close it, as setAppsHidden does.
     */
    public static Cursor getBlockedApps(SQLiteDatabase db) {
        return db.query("blocked_app", null, null, null, null, null, null);
    }

    public static Cursor getBlockedApps(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        return getBlockedApps(db);
    }

    public static void setAppsHidden(Context context, SQLiteDatabase db, boolean hidden) {
        setAppsHidden(context, getBlockedApps(db), hidden);
    }

    public static void setAppsHidden(Context context, boolean hidden) {
        setAppsHidden(context, getBlockedApps(context), hidden);
    }

    /**
     * Column index 1 is read as package_name, so this depends on the table's column order. The
     * loop consumes the cursor and closes it at the end, so each public overload passes a fresh
     * one.
     */
    private static void setAppsHidden(Context context, Cursor cursor, boolean hidden) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        ComponentName compName = new ComponentName(context, DeviceAdmin.class);

        List<String> appLockPackages = ManagerUtils.getAppLockOnlyPackages(context);

        while (cursor.moveToNext()) {
            String packageName = cursor.getString(1);

            if (appLockPackages.contains(packageName)) continue;

            Log.i(TAG, "[setAppsHidden] " + packageName);

            devicePolicyManager.setApplicationHidden(compName, packageName, hidden);
        }

        cursor.close();
    }

    /**
     * The projection puts app_name, uid and package_name at indexes 0, 1 and 2. Only name and uid
     * are copied into the result; the package name is used just to skip app-lock-only packages.
     */
    public static List<ApplicationInfo> getInternetBlockedPackages(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query("blocked_app", new String[]{
                        "app_name", "uid", "package_name"
                }, "internet = ?",
                new String[]{"1"}, null, null, null);

        List<ApplicationInfo> packages = new ArrayList<>();
        List<String> appLockPackages = ManagerUtils.getAppLockOnlyPackages(context);

        while (cursor.moveToNext()) {
            if (appLockPackages.contains(cursor.getString(2))) continue;

            ApplicationInfo applicationInfo = new ApplicationInfo();

            applicationInfo.name = cursor.getString(0);
            applicationInfo.uid = cursor.getInt(1);

            packages.add(applicationInfo);
        }

        cursor.close();

        return packages;
    }

    /**
     * Builds one PackageInfo per row from the columns read by position, 0 through 6.
     */
    public static List<PackageInfo> getBlockedAppList(SQLiteDatabase db) {
        Cursor cursor = getBlockedApps(db);

        List<PackageInfo> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            PackageInfo packageInfo = new PackageInfo();
            ApplicationInfo applicationInfo = new ApplicationInfo();

            applicationInfo.name = cursor.getString(0);
            packageInfo.packageName = cursor.getString(1);
            packageInfo.firstInstallTime = cursor.getLong(2);

            if (cursor.getInt(3) == 1) {
                // flags starts at 0 on a fresh ApplicationInfo, so adding FLAG_SYSTEM here only
                // sets that bit.
                applicationInfo.flags += ApplicationInfo.FLAG_SYSTEM;
            }

            applicationInfo.uid = cursor.getInt(4);

            if (cursor.getInt(5) == 1) {
                // The stored internet flag becomes a one-entry requestedPermissions array holding
                // INTERNET; otherwise the array is left unset.
                packageInfo.requestedPermissions = new String[]{Manifest.permission.INTERNET};
            }

            packageInfo.versionName = cursor.getString(6);

            packageInfo.applicationInfo = applicationInfo;

            list.add(packageInfo);
        }

        cursor.close();

        return list;
    }

    /**
     * locks is changed in place: each package also present in newLocks is removed from it, so
     * afterwards it holds only packages that are no longer locked. Example: locks {a, b} and
     * newLocks {b, c} leave b untouched, insert and hide c, then unhide and delete a. Hiding
     * happens only with a device owner set, blocking enabled and the package not app-lock-only,
     * but the database rows change in every case.
     */
    public static void updateProfile(Context context, SQLiteDatabase db,
                                     List<LockInfo> locks, List<LockInfo> newLocks) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        ComponentName compName = new ComponentName(context, DeviceAdmin.class);

        boolean deviceAdmin = Device.isDeviceOwnerSet(context);
        boolean blockDisabled = ManagerUtils.isBlockDisabled(context);

        List<String> appLockPackages = ManagerUtils.getAppLockOnlyPackages(context);

        for (LockInfo info : newLocks) {
            int index = ManagerUtils.indexOf(locks, info.getPackage());

            if (index != -1) {
                locks.remove(index);
            } else {
                insert(db, info.getPackage(), context.getPackageManager());

                if (deviceAdmin && !blockDisabled
                        && !appLockPackages.contains(info.getPackage())) {
                    devicePolicyManager.setApplicationHidden(compName, info.getPackage(), true);
                }
            }
        }

        // Unhiding runs before the row is deleted, for each package left in locks.
        for (LockInfo info : locks) {
            if (deviceAdmin && !blockDisabled
                    && !appLockPackages.contains(info.getPackage())) {
                devicePolicyManager.setApplicationHidden(compName, info.getPackage(), false);
            }

            delete(db, info.getPackage());
        }
    }
}
