/*
 * Builds the default device-manager configuration: getDefaultDeviceManagerInfo is the entry point,
 * and only when device owner mode is set does it combine a lock list with the two fixed
 * restriction lists held in this object's fields. The lock list comes from three sources in order:
 * launchable apps other than this app and the settings app, then the packages stored as blocked in
 * the database (only when blocking is not disabled), then the system package installer. Outside
 * device owner mode the result holds three empty lists, so nothing is locked or restricted by
 * default.
 */
package br.com.lordetia.esmeralda.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.UserManager;

import br.com.lordetia.esmeralda.data.TMBlockedAppList;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.restrictions.CustomRestrictions;
import br.com.lordetia.esmeralda.rest.models.CustomRestrictionInfo;
import br.com.lordetia.esmeralda.rest.models.DeviceManagerInfo;
import br.com.lordetia.esmeralda.rest.models.LockInfo;
import br.com.lordetia.esmeralda.rest.models.UserRestrictionInfo;

import java.util.ArrayList;
import java.util.List;

public final class DefaultSettings
{
    //================================================================================
    // Properties
    //================================================================================

    private final List<UserRestrictionInfo> DEFAULT_USER_RESTRICTIONS = new ArrayList<UserRestrictionInfo>()
    {{
        // Eleven UserManager restriction keys, filled by an instance initializer on an anonymous
        // ArrayList subclass; each DefaultSettings instance builds its own list.
        add(new UserRestrictionInfo(UserManager.DISALLOW_APPS_CONTROL));
        add(new UserRestrictionInfo(UserManager.DISALLOW_CONFIG_BLUETOOTH));
        add(new UserRestrictionInfo(UserManager.DISALLOW_INSTALL_APPS));
        add(new UserRestrictionInfo(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA));
        add(new UserRestrictionInfo(UserManager.DISALLOW_OUTGOING_CALLS));
        add(new UserRestrictionInfo(UserManager.DISALLOW_SMS));
        add(new UserRestrictionInfo(UserManager.DISALLOW_FACTORY_RESET));
        add(new UserRestrictionInfo(UserManager.DISALLOW_CONFIG_TETHERING));
        add(new UserRestrictionInfo(UserManager.DISALLOW_CONFIG_VPN));
        add(new UserRestrictionInfo(UserManager.DISALLOW_MODIFY_ACCOUNTS));
        add(new UserRestrictionInfo(UserManager.DISALLOW_ADD_USER));
    }};

    private final List<CustomRestrictionInfo> DEFAULT_CUSTOM_RESTRICTIONS =
            new ArrayList<CustomRestrictionInfo>()
    {{
        // Six custom restrictions, each created with the flag true.
        add(new CustomRestrictionInfo(CustomRestrictions.FORCE_ACCESSIBILITY_SERVICE, true));
        add(new CustomRestrictionInfo(CustomRestrictions.LOCAL_RESTRICTION, true));
        add(new CustomRestrictionInfo(CustomRestrictions.AIRPLANE_MODE_RESTRICTION, true));
        add(new CustomRestrictionInfo(CustomRestrictions.MOBILE_DATA_RESTRICTION, true));
        add(new CustomRestrictionInfo(CustomRestrictions.UNKNOWN_SOURCES_RESTRICTION, true));
        add(new CustomRestrictionInfo(CustomRestrictions.AUTO_TIME_RESTRICTION, true));
    }};

    //================================================================================
    // Methods
    //================================================================================

    /**
     * Gets a list of all application packages that should be locked.
     * @param context
     * @param db      The database object.
     * @return The default lock info.
     */
    private List<LockInfo> getDefaultLockInfoList(Context context, SQLiteDatabase db)
    {
        List<LockInfo> packageList = new ArrayList<>();
        // Each ResolveInfo is one launcher activity, so a package with several launcher activities
        // appears several times here.
        List<ResolveInfo> launcherPackages = Device.getLauncherActivities(context);

        // This app's own package and the settings package are taken out first, so the launcher
        // pass never adds either of them.
        Device.removePackageFromList(launcherPackages, context.getPackageName());
        Device.removePackageFromList(launcherPackages, Device.getSettingsPackage(context));

        for (ResolveInfo launcherPackage: launcherPackages)
        {
            ApplicationInfo appInfo = launcherPackage.activityInfo.applicationInfo;

            // Keeps one LockInfo per package: an app with two launcher activities yields a single
            // entry.
            if (ManagerUtils.indexOf(packageList, appInfo.packageName) == -1)
            {
                packageList.add(new LockInfo(appInfo.packageName));
            }
        }

        // Only lock blocked apps when on Device Owner mode and blocking is not disabled.
        if (Device.isDeviceOwnerSet(context) &&
                !ManagerUtils.isBlockDisabled(context))
        {
            // Packages on this list are left out of the blocked-app pass below.
            List<String> appLockPackages = ManagerUtils.getAppLockOnlyPackages(context);
            Cursor data = TMBlockedAppList.getBlockedApps(db);

            // The cursor is read from its starting position to the end, one blocked app per row.
            while (data.moveToNext())
            {
                // Column 1 holds the package name.
                String packageName =
                        data.getString(1);

                // Only the app-lock-only list filters these rows; they are not compared with the
                // launcher entries already in packageList.
                if (!appLockPackages.contains(packageName))
                {
                    packageList.add(new LockInfo(packageName));
                }
            }

            data.close();
        }

        // The installer is added last and only when Device reports one; a null result leaves it
        // out.
        String packageInstaller = Device.getPackageInstallerPackage(context);

        if(packageInstaller != null)
        {
            packageList.add(new LockInfo(packageInstaller));
        }

        return packageList;
    }

    /**
     * Gets the default DeviceManagerInfo.
     * @param context
     * @param db      The database object.
     * @return The default config.
     */
    public DeviceManagerInfo getDefaultDeviceManagerInfo(Context context, SQLiteDatabase db)
    {
        // The lock list is computed only in this branch, so the database is queried only in device
        // owner mode.
        if (Device.isDeviceOwnerSet(context))
        {
            return new DeviceManagerInfo(getDefaultLockInfoList(context, db),
                    DEFAULT_USER_RESTRICTIONS, DEFAULT_CUSTOM_RESTRICTIONS);
        }
        else
        {
            return new DeviceManagerInfo(new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>());
        }
    }
}
