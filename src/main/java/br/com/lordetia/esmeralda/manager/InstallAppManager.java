/*
 * Installs APKs described by InstallAppInfo through one of three routes: a PackageInstaller
 * session, a root command via SyncRuntime, or the installer app opened by intent. Pending installs
 * live in mAppList; adding the first one lifts the install restriction and registers this object
 * as a receiver for package added and replaced broadcasts, and onInstallationFinished removes
 * entries, unregisters when the list empties and reapplies the device owner configuration. A
 * success normally arrives through onReceive, and a failure through onInstallationFailed, both
 * ending in onInstallationFinished, which logs the status, may copy the app into the system
 * partition and deletes the APK file. The class is a process-wide singleton, so install must run
 * before any broadcast can be matched.
 */
package br.com.lordetia.esmeralda.manager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import br.com.lordetia.esmeralda.gcm.actions.DownloadApk;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;
import br.com.lordetia.esmeralda.rest.models.InstallAppInfo;
import br.com.lordetia.esmeralda.runtime.SyncRuntime;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.tempnardoni.MyReceiver;
import br.com.lordetia.esmeralda.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Module for installing apps.
 */
public class InstallAppManager extends BroadcastReceiver
{
    //================================================================================
    // Properties
    //================================================================================
    private static final String TAG = InstallAppManager.class.getSimpleName();
    /**
     * Action for the broadcast PendingIntent built by createIntentSender.
     */
    private static final String ACTION_INSTALL_COMPLETE =
            "br.com.multilig.esmeralda.INSTALL_COMPLETE";

    /**
     * The singleton holds the application context, never an activity context.
     */
    private static InstallAppManager mInstance;

    private Context mContext;
    /**
     * Pending installs with at most one entry per package name; the change from empty to one entry
     * registers the receiver and the change back to empty unregisters it.
     */
    private List<InstallAppInfo> mAppList = new ArrayList<>();


    //================================================================================
    // Constructors
    //================================================================================
    private InstallAppManager(Context context)
    {
        mContext = context;
    }

    //================================================================================
    // Getters and setters
    //================================================================================

    /**
     * Gets a singleton instance of the InstallAppManager.
     * @param context
     * @return InstallAppManager instance.
     */
    public synchronized static InstallAppManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new InstallAppManager(context.getApplicationContext());
        }

        return mInstance;
    }

    /**
     * Indicates if it is possible to install apps silently.
     * @param context
     * @return True if it's allowed, false otherwise.
     */
    public static boolean canInstallSilently(Context context)
    {
        return canInstallPackageInstaller(context) || hasInstallAppPermission(context);
    }

    /**
     * Indicates if the app has INSTALL_PACKAGES permission.
     * @param context (the app's context).
     * @return return true if the permission is set, otherwise return false.
     */
    private static boolean hasInstallAppPermission(Context context)
    {
        return Device.isPermissionGranted(context, "android.permission.INSTALL_PACKAGES");
    }

    /**
     * Indicates if it is possible to install using the PackageInstaller API.
     * @param context
     * @return True if it is possible, false otherwise.
     */
    private static boolean canInstallPackageInstaller(Context context)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Device.isDeviceOwnerSet(context) ||
                hasInstallAppPermission(context));
    }

    /**
     * Installs a new package.
     * @param appInfo
     */
    public void install(InstallAppInfo appInfo)
    {
        // -1 marks an app that is not installed, so any real version code compares as newer.
        // Example: not installed gives -1 < 5 and the install proceeds; installed 5 against an APK
        // of 5 gives 5 >= 5, so the toast shows, the APK file is deleted and nothing is installed.
        int versionCode = -1;

        try
        {
            versionCode = Device.getAppVersionCode(mContext, appInfo.getPackageName());
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Fresh install.
        }

        if (versionCode >= appInfo.getAppVersionCode(mContext))
        {
            Toast.makeText(mContext, "Aplicativo já instalado!", Toast.LENGTH_LONG).show();
            appInfo.delete(mContext);
            return;
        }

        // A repeated call for a package already pending is not added again, but it still runs the
        // install route below.
        if (indexOf(appInfo.getPackageName()) == -1)
        {
            Log.d(TAG, "Adding app to list.");

            // Adds the app to the list.
            mAppList.add(appInfo);

            // Check if more apps are hold before registering broadcast.
            if (mAppList.size() == 1)
            {
                // Only the first pending app lifts DISALLOW_INSTALL_APPS and registers the
                // receiver; the restriction is reapplied through configureDeviceOwner once the
                // list is empty again, in device owner mode.
                Log.d(TAG, "Registering broadcast and disabling restrictions.");
                // Make sure install application is enabled.
                UserRestrictions.getInstance(mContext).
                        changeRestriction(UserManager.DISALLOW_INSTALL_APPS, false);

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                // Package broadcasts carry a package: URI, so without this scheme the filter would
                // match none of them.
                filter.addDataScheme("package");

                // Registers a receiver for package installation status.
                mContext.registerReceiver(this, filter);
            }
        }

        // The app is updating itself.
        if (appInfo.getPackageName().equals(mContext.getPackageName()))
        {
            // Runs before any install route starts when the package being installed is this app
            // itself.
            ManagerUtils.insertData(mContext);
        }

        // Uses PackageInstaller whenever possible.
        if (canInstallPackageInstaller(mContext))
        {
            // The empty Intent has no component, so the session's status PendingIntent is built as
            // a broadcast.
            installThroughPackageInstaller(appInfo, new Intent(), new PackageInstaller.SessionCallback() {
                // One toast is reused so each progress event replaces the text instead of stacking
                // new toasts.
                private Toast mToast = Toast.makeText(mContext, "Iniciando instalação...", Toast.LENGTH_LONG);

                @Override
                public void onCreated(int i) {
                    mToast.show();
                }

                @Override
                public void onBadgingChanged(int i) {}

                @Override
                public void onActiveChanged(int i, boolean b) {}

                @Override
                public void onProgressChanged(int i, float v) {
                    // v is a fraction from 0 to 1; for example 0.42 becomes 42%.
                    mToast.setText("Instalando aplicativo: " + Integer.toString((int)(v * 100f))+ "%");
                    mToast.show();
                }

                @Override
                public void onFinished(int i, boolean b) {
                    // A failed session reports and removes the app here; a successful one is
                    // finished by the package broadcast in onReceive.
                    if (!b) {
                        mToast.setText("Falha na instalação!");
                        onInstallationFailed("PackageInstaller failed to install apk.", appInfo);
                    } else {
                        mToast.setText("Instalação completa!");
                    }

                    mToast.show();
                }
            });
        }
        // Tries to install using Runtime when the PackageInstaller API is not available.
        else if (hasInstallAppPermission(mContext))
        {
            // Reached only below API 23 with INSTALL_PACKAGES, because on API 23 and later that
            // permission already selects the session route.
            installThroughRuntime(appInfo);
        }
        else
        {
            // Neither permission nor device owner mode: the user has to take part in the install.
            installThroughPackageManager(appInfo);
        }
    }

    private void installThroughPackageInstaller(InstallAppInfo appInfo, Intent intent,
                                                PackageInstaller.SessionCallback sessionCallback) {
        PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
        boolean hasCommitted = false;
        int sessionId = -1;

        // The first earlier session of this app for the same package is reused; every other
        // session of this app, including later ones for that package, is abandoned.
        for (PackageInstaller.SessionInfo prevSessionInfo : packageInstaller.getMySessions())
        {
            if (sessionId == -1 && appInfo.getPackageName().equals(prevSessionInfo.getAppPackageName()))
            {
                sessionId = prevSessionInfo.getSessionId();

                // isCommitted exists only from API 29, so on older levels a reused session is
                // always treated as uncommitted and rewritten.
                if (Build.VERSION.SDK_INT >= 29) {
                    hasCommitted = prevSessionInfo.isCommitted();
                }
            }
            else
            {
                packageInstaller.abandonSession(prevSessionInfo.getSessionId());
            }
        }

        PackageInstaller.Session packageSession = null;

        try
        {
            // With no session to reuse, a new full install session is created for the package.
            if (sessionId == -1)
            {
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(appInfo.getPackageName());
                sessionId = packageInstaller.createSession(params);
            }

            if (sessionCallback != null) {
                // Session callbacks receive events for every session, so the wrapper forwards only
                // this id and unregisters itself at onFinished so wrappers do not pile up across
                // installs.
                final int ownSessionId = sessionId;

                // Forwards only this session's events and unregisters once it finishes.
                packageInstaller.registerSessionCallback(new PackageInstaller.SessionCallback() {
                    @Override
                    public void onCreated(int i) {
                        if (i == ownSessionId) sessionCallback.onCreated(i);
                    }

                    @Override
                    public void onBadgingChanged(int i) {
                        if (i == ownSessionId) sessionCallback.onBadgingChanged(i);
                    }

                    @Override
                    public void onActiveChanged(int i, boolean b) {
                        if (i == ownSessionId) sessionCallback.onActiveChanged(i, b);
                    }

                    @Override
                    public void onProgressChanged(int i, float v) {
                        if (i == ownSessionId) sessionCallback.onProgressChanged(i, v);
                    }

                    @Override
                    public void onFinished(int i, boolean b) {
                        if (i == ownSessionId) {
                            packageInstaller.unregisterSessionCallback(this);
                            sessionCallback.onFinished(i, b);
                        }
                    }
                });
            }

            boolean commited = hasCommitted;
            packageSession = packageInstaller.openSession(sessionId);

            // A session already committed skips the copy and is committed again with a new status
            // target.
            if (!commited) {
                try (FileInputStream in = new FileInputStream(appInfo.getFile(mContext));
                     OutputStream out = packageSession.openWrite(appInfo.getAppName(mContext), 0,
                        -1)) {
                    // The APK is copied in 64 KiB chunks, and fsync flushes the written bytes to
                    // storage before the commit.
                    byte[] buffer = new byte[65536];
                    int c;

                    while ((c = in.read(buffer)) != -1) {
                        out.write(buffer, 0, c);
                    }

                    packageSession.fsync(out);
                }
            }

            PendingIntent pendingIntent;

            // An activity PendingIntent is used only when the intent names a component and the
            // level is below API 34. Otherwise it becomes a broadcast: for example a HomeActivity
            // intent on API 34 is sent to MyReceiver with the class name in EXTRA_CLASS_NAME, and
            // the empty intent from install stays a plain broadcast.
            if ((intent.getComponent() != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE))
            {
                // The session id as request code keeps one PendingIntent per session, and
                // FLAG_MUTABLE lets the installer add its status extras.
                pendingIntent = PendingIntent.getActivity(mContext, sessionId, intent, PendingIntent.FLAG_MUTABLE);
            }
            else
            {
                if (intent.getComponent() != null)
                {
                    intent.putExtra("EXTRA_CLASS_NAME", intent.getComponent().getClassName());
                    intent.setComponent(new ComponentName(mContext, MyReceiver.class));
                }

                pendingIntent = PendingIntent.getBroadcast(mContext, sessionId, intent, PendingIntent.FLAG_MUTABLE);
            }

            packageSession.commit(pendingIntent.getIntentSender());
        }
        catch (IOException | RuntimeException e)
        {
            // An opened session is abandoned directly; if only the id exists, it is abandoned
            // through the installer.
            if (packageSession != null) {
                packageSession.abandon();
            } else if (sessionId != -1) {
                packageInstaller.abandonSession(sessionId);
            }

            e.printStackTrace();
            // Any I/O or runtime failure in this sequence removes the app from the pending list
            // through the failure path.
            onInstallationFailed(e.getMessage(), appInfo);
        }
    }

    /**
     * Install an apk package using Runtime class.
     * @param appInfo
     */
    private void installThroughRuntime(final InstallAppInfo appInfo)
    {
        // The command runs on a worker thread; success is reported later by the package broadcast,
        // not here.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Silently installs the package.
                    SyncRuntime.installApk(mContext, false,
                            appInfo.getFile(mContext).getAbsolutePath());
                }
                catch (final IOException e)
                {
                    e.printStackTrace();

                    // The failure is posted to the main looper, where the toast and the updates to
                    // the pending list run.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onInstallationFailed(e.getMessage(), appInfo);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Installs an apk using PackageManager.
     * @param appInfo The app to install.
     */
    private void installThroughPackageManager(InstallAppInfo appInfo)
    {
        String packageInstaller = Device.getPackageInstallerPackage(mContext);

        // Below API 29, with a known installer app, the user is sent to the installer screen;
        // otherwise a session commit is used whose status intent opens VersionExpired for a
        // self-update or HomeActivity for any other app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && packageInstaller != null)
        {
            // The installer stays unblocked until onInstallationFinished resets the unblocked
            // package to null.
            setUnblockedPackage(Device.getPackageInstallerPackage(mContext));

            Uri uri = FileUtils.getExternalFileProviderUri(mContext, appInfo.getFile(mContext));
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the APK through the content
            // URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            mContext.startActivity(intent);
        }
        else
        {
            Class<?> cls = VersionExpired.class;

            if (!appInfo.getPackageName().equals(mContext.getPackageName()))
            {
                cls = HomeActivity.class;
            }

            Intent intent = new Intent(mContext, cls);
            intent.setAction("br.com.multilig.esmeralda.SESSION_API_PACKAGE_INSTALLED");

            // No session callback here, so no progress toasts are shown; completion comes from the
            // status intent and the package broadcast.
            installThroughPackageInstaller(appInfo, intent, null);
        }
    }

    /**
     * Creates the PendingIntent for installations.
     * @param requestCode
     * @return The IntentSender from the PendingIntent.
     */
    private static IntentSender createIntentSender(Context context, int requestCode)
    {
        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        // Immutable broadcast whose request code keeps separate PendingIntents apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent.getIntentSender();
    }

    /**
     * Finds the index of an application within the list.
     * @param packageName
     * @return The index of the application with the specified packageName.
     */
    private int indexOf(String packageName)
    {
        // Linear search by package name; returns -1 when the package is not pending.
        int index = -1;

        for (int i = 0; i < mAppList.size(); i++)
        {
            InstallAppInfo info = mAppList.get(i);

            if (info.getPackageName().equals(packageName))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Installs the apk to the system partition.
     * @param appInfo
     */
    private void installSystemApk(InstallAppInfo appInfo)
    {
        // Only a system app copies the install into the system partition; otherwise nothing
        // happens.
        if (Device.isSystemApp(mContext))
        {
            try
            {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(appInfo.getPackageName(), 0);
                File destDir = new File(info.applicationInfo.sourceDir).getParentFile();

                // An app already under /system/priv-app/ keeps its folder; any other goes to
                // /system/priv-app/ followed by its app name.
                if (!destDir.getAbsolutePath().startsWith("/system/priv-app/"))
                {
                    destDir = new File("/system/priv-app/" + appInfo.getAppName(mContext));
                }

                String[] commands;

                if (!destDir.exists())
                {
                    // A new folder needs five commands: remount, mkdir, chmod, rm, cp at indexes 0
                    // to 4. An existing one needs three: remount, rm, cp at 0 to 2. Indexing from
                    // the end puts rm and cp in the right slots for both sizes.
                    commands = new String[5];

                    commands[1] = "mkdir " + shellQuote(destDir.getAbsolutePath());
                    commands[2] = "chmod 0755 " + shellQuote(destDir.getAbsolutePath());
                }
                else
                {
                    commands = new String[3];
                }

                // Moves the files to the proper location with rw permission.
                commands[0] = SyncRuntime.getRemountCmd("rw", "system");
                commands[commands.length - 2] = "rm -rf " + shellQuote(destDir.getAbsolutePath()) + "/*";
                // Copies the installed files from the data app folders whose names start with the
                // package name, excluding entries matched by !(oat).
                commands[commands.length - 1] = "cp -rp " + shellQuote(Environment.getDataDirectory().
                        getAbsolutePath() + "/app/" + appInfo.getPackageName())
                        + "*/!(oat) " + shellQuote(destDir.getAbsolutePath() + "/");

                SyncRuntime.sendCmdSequence(mContext, commands);
            }
            catch (IOException | PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Quotes a value as a single shell word.
     * @param value
     * @return The quoted value.
     */
    private static String shellQuote(String value)
    {
        // Wraps the value in single quotes and rewrites each inner quote as '\'' ; for example
        // it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Stops installation system wise in case of failure.
     * @param message
     * @param appInfo
     */
    private void onInstallationFailed(String message, InstallAppInfo appInfo)
    {
        // The error flag passed below stops the system partition copy for a failed install.
        Toast.makeText(mContext, "Falha na instalação!", Toast.LENGTH_LONG).show();

        // Update download status to error.
        onInstallationFinished("Falha na instalação - " + message, appInfo, true);
    }

    /**
     * Updates package installation statuses and performs additional jobs when one installation
     * finishes.
     * @param appInfo
     * @param status
     */
    public void onInstallationFinished(String status, InstallAppInfo appInfo, boolean isError)
    {
        // Clears any installer package that installThroughPackageManager unblocked.
        setUnblockedPackage(null);

        DownloadApk.sendMobileLog(mContext, appInfo.getPackageName(), appInfo.getVersion(), status);

        // Only a tracked app changes the list, so the receiver is unregistered only after its own
        // registration and only when the last entry goes.
        int index = indexOf(appInfo.getPackageName());

        // Make sure that the app is in the list.
        if (index != -1)
        {
            Log.d(TAG, "Removing app from list.");

            mAppList.remove(index);

            // Unregister if the list is empty.
            if (mAppList.size() == 0)
            {
                Log.d(TAG, "Unregistering receiver.");
                mContext.unregisterReceiver(this);
            }
        }

        // The device owner configuration is reapplied whenever nothing is pending, even if the
        // finished app was not in the list.
        if (mAppList.size() == 0)
        {
            Log.d(TAG, "Setting up restrictions");

            if (Device.isDeviceOwnerSet(mContext))
            {
                ManagerUtils.configureDeviceOwner(mContext);
            }
        }

        // The system partition copy runs only after a successful install.
        if (!isError && appInfo.isSystem())
        {
            installSystemApk(appInfo);
        }

        // The downloaded APK is deleted on every outcome.
        appInfo.delete(mContext);
    }

    /**
     * Sets the unblocked package temporarily.
     * @param packageName
     */
    private void setUnblockedPackage(String packageName)
    {
        // The accessibility service instance is null when it is not running, and then nothing is
        // unblocked.
        ManagerAccessibilityService manager = ManagerAccessibilityService.getInstance();

        if (manager != null)
        {
            manager.setUnblockedPackage(packageName);
        }
    }
    //================================================================================
    // Broadcast receivers
    //================================================================================

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // The package name comes from the package: URI; broadcasts for packages that are not
        // pending are ignored.
        final String packageName = intent.getData().getEncodedSchemeSpecificPart();
        final int index = indexOf(packageName);

        // Finishes the installation of a tracked app.
        if (index != -1)
        {
            // For the root command and installer screen routes, this broadcast is the only success
            // signal.
            onInstallationFinished("Instalação concluída!", mAppList.get(index), false);
        }
    }
}
