/*
 * Downloads APKs through the Android DownloadManager and records each one in TMInstallApp, keyed
 * by package name and download id. onDownloadComplete uses that record to check the file and then
 * notify or install. For this app's own update, an install that completes while the device is
 * interactive waits for a receiver. The receiver installs one minute after the screen goes off and
 * cancels when the user unlocks. The static receiver field is shared state: only one receiver is
 * registered at a time, and it clears the field once it has run. Progress and failures are
 * reported as mobile logs tagged UPDATE for the app itself and INSTALL for other packages.
 */
package br.com.lordetia.esmeralda.gcm.actions;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMBlockedAppList;
import br.com.lordetia.esmeralda.data.TMInstallApp;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.Constants;
import br.com.lordetia.esmeralda.manager.InstallAppManager;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.rest.models.InstallAppInfo;
import br.com.lordetia.esmeralda.rest.models.MobileProductionReleaseEntity;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class DownloadApk {

    private static final String TAG = DownloadApk.class.getName();

    /**
     * 60,000 ms, one minute: the wait after the screen goes off before the pending self-update is
     * installed.
     */
    private static final int DOWNLOAD_AFTER_TIME = 1000 * 60;

    /**
     * Non-null exactly while a receiver is registered; registerInteractionReceiver returns early
     * when set, and the receiver's runnable resets it after unregistering.
     */
    private static InteractionReceiver sInteractionReceiver;

    /**
     * Starts a self-update download only when isNewVersionAvailable is false. That means there is
     * no record for this package, or its download had failed and the record was just deleted.
     */
    public static void updateApk(Context context, MobileProductionReleaseEntity productionReleaseEntity) throws MalformedURLException, URISyntaxException {
        if (!isNewVersionAvailable(context)) {
            download(context, productionReleaseEntity.getUrl(), true, context.getPackageName(), productionReleaseEntity.getAppVersionName(), productionReleaseEntity.getAppVersionCode(), "Atualização", "Lordetia");
        }
    }

    /**
     * Order matters: blocked packages stop first, unless blocking is disabled. An existing record
     * then either aborts, while it is still downloading, or is deleted as stale. Installed
     * versions that are equal or newer stop next, and external storage must be mounted. Only then
     * is the file queued and recorded.
     */
    public static void download(Context ctx, String url, boolean system, String packageName, String version, int appVersionCode, String downloadTitle, String downloadDescription) throws MalformedURLException, URISyntaxException {
        if (!ManagerUtils.isBlockDisabled(ctx) && TMBlockedAppList.hasPackage(ctx, packageName)) {
            sendInstallLog(ctx, packageName, version, "Pacote bloqueado!");
            return;
        }
        InstallAppInfo appInfo = TMInstallApp.getAppInfoByPackageName(ctx, packageName);
        if (appInfo != null) {
            InstallAppInfo.DownloadInfo previousDownloadInfo = appInfo.getDownloadInfo(ctx);
            Log.d(TAG, "previousInfo.getDownloadInfo(context).getStatus()=" + (previousDownloadInfo != null ? String.valueOf(previousDownloadInfo.getStatus()) : "null"));
            if (appInfo.isBeingDownloaded(ctx)) {
                // For this app's own package nothing is logged here, only the early return.
                if (!ctx.getPackageName().equals(packageName))
                    sendInstallLog(ctx, packageName, version, "Apk está sendo baixado!");
                return;
            } else
                TMInstallApp.deleteByPackageName(ctx, packageName);
        }

        try {
            int currentAppVersionCode = Device.getAppVersionCode(ctx, packageName);
            // Example: installed 12 and received 12 stops here, while installed 12 and received 13
            // continues; a package that is not installed always continues.
            if (currentAppVersionCode >= appVersionCode) {
                if (!ctx.getPackageName().equals(packageName))
                    sendInstallLog(ctx, packageName, version, "Versão atual já é a última. Atual:" + currentAppVersionCode + " Recebida:" + appVersionCode);

                Log.d(TAG, "Versao atual ja e a ultima. Atual:" + currentAppVersionCode + " Recebida:" + appVersionCode);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Package not installed yet
        }

        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            sendMobileLog(ctx, packageName, version, "Mídia externa indisponível.");
            return;
        }
        sendMobileLog(ctx, packageName, version, "Iniciando download");
        Log.d(TAG, "App: " + packageName + "\nURL:" + url + "\nSystem:" + system);
        long mDownloadReference = download(ctx, Environment.DIRECTORY_DOWNLOADS, getApkName(packageName), url, downloadTitle, downloadDescription);
        Log.d(TAG, "Enfileirando no download manager");
        // The stored DownloadManager reference is what onDownloadComplete later looks up through
        // getAppInfoByDownloadId.
        TMInstallApp.insert(ctx, system, packageName, version, mDownloadReference);
    }

    /**
     * Removes any file already at the target path, so the new download is written to the same name
     * built by getApkName, and returns the DownloadManager queue id.
     */
    private static long download(Context ctx, String downloadFolder, String fileName, String url, String downloadTitle, String downloadDescription) throws MalformedURLException, URISyntaxException {
        DownloadManager downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        //delete if it was downloaded before
        File file = new File(Environment.getExternalStoragePublicDirectory(downloadFolder), fileName);
        if (file.exists()) {
            file.delete();
        }

        // The URL is re-encoded before parsing so that characters like spaces in the path are
        // escaped.
        url = encodeURL(url);
        //Create request for android download manager
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        //Setting description of request
        request.setDescription(downloadDescription);

        //Setting title of request
        request.setTitle(downloadTitle);

        //Set the local destination for the downloaded file to a path
        //within the public external storage directory
        request.setDestinationInExternalPublicDir(downloadFolder, fileName);

        //Enqueue download and save into referenceId
        return downloadManager.enqueue(request);
    }

    /**
     * An id with no record or no DownloadManager info is ignored. A failed download logs its
     * reason and deletes the record so a later call can start over. A successful one is checked as
     * a valid archive before the notify-or-install decision. Pending, running and paused statuses
     * fall through with no action.
     */
    public static void onDownloadComplete(Context context, long downloadId) {
        InstallAppInfo appInfo = TMInstallApp.getAppInfoByDownloadId(context, downloadId);
        if (appInfo == null) {
            return;
        }
        InstallAppInfo.DownloadInfo info = appInfo.getDownloadInfo(context);
        if (info == null) {
            return;
        }
        Log.d(TAG, "onDownloadComplete - info.getStatus()=" + info.getStatus());
        if (info.getStatus() == DownloadManager.STATUS_FAILED) {
            sendMobileLog(context, appInfo.getPackageName(), appInfo.getVersion(), "Falha no download [" + info.getReason() + "]");
            appInfo.delete(context);
            return;
        }

        if (info.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
            if (isApkCorrupted(context, info.getFile())) {
                appInfo.delete(context);
                sendMobileLog(context, appInfo.getPackageName(), appInfo.getVersion(), "Apk corrompido");
                return;
            } else
                sendMobileLog(context, appInfo.getPackageName(), appInfo.getVersion(), "Download concluído");
            // Without silent install rights the user has to act, so only the notification is
            // shown.
            if (!InstallAppManager.canInstallSilently(context)) {
                addNotification(context, appInfo);
                return;
            } else if (context.getPackageName().equals(appInfo.getPackageName()) && Device.isInteractive(context)) {
                // Self update while the user is active: wait for the screen to go off
                addNotification(context, appInfo);
                // The receiver performs the install later, once the screen has been off for
                // DOWNLOAD_AFTER_TIME.
                registerInteractionReceiver(context);
                return;
            } else {
                // Silent install, used for other packages, or for this app when the device is not
                // interactive.
                appInfo.installApk(context);
            }
        }
    }

    private static void sendUpdateLog(Context context, String version, String message) {
        // Message format: "[version] message", tagged UPDATE.
        ManagerUtils.sendMobileLog(context, "UPDATE", "[" + version + "] " + message);
    }

    private static void sendInstallLog(Context context, String packageName, String version, String message) {
        // Message format: "[version - package] message", tagged INSTALL.
        ManagerUtils.sendMobileLog(context, "INSTALL", "[" + version + " - " + packageName + "] " + message);
    }


    public static String encodeURL(String urlString) throws MalformedURLException, URISyntaxException {
        URL url = new URL(urlString);
        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        return uri.toURL().toString();
    }

    private static String getApkName(String packageName) {
        // Example: "com.example.app" gives "com.example.app.apk".
        return packageName + ".apk";
    }

    private static boolean isApkCorrupted(Context context, File file) {
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which is
        // treated as corrupted.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return packageInfo == null;
    }


    /**
     * The title and text depend on whether the package is this app. The app name is the content
     * title, the title is also spoken through NavigationService, and a tap opens the main class. A
     * single fixed notification id means a newer one replaces the previous one.
     */
    private static void addNotification(Context context, InstallAppInfo appInfo) {
        String notificationTitle;
        String notificationMessage;

        if (appInfo.getPackageName().equals(context.getPackageName())) {
            notificationTitle = "Nova atualização disponível";
            notificationMessage = "Atualização disponível!";
        } else {
            notificationTitle = "Nova instalação de aplicativo disponível";
            notificationMessage = "Instalação disponível!";
        }

        String contentTitle = appInfo.getAppName(context);
        NavigationService.speak(context, notificationTitle);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

        Intent notificationIntent = new Intent(context, Constants.MAIN_CLASS);
        taskStackBuilder.addNextIntent(notificationIntent);

        PendingIntent contentIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationChannelManager.NotificationBuilder notificationBuilder = new NotificationChannelManager.NotificationBuilder(context);

        notificationBuilder.setSmallIcon(R.drawable.icone_new_update)
                .setContentText(notificationMessage).setContentTitle(contentTitle)
                .setContentIntent(contentIntent);

        //sendNotification
        notificationBuilder.send(PIConstants.APP_AVAILABLE_NOTIFICATION_ID);
    }

    /**
     * On screen off it schedules the install runnable after one minute. On user present, after
     * unlock, it cancels the pending runnable, so the install only happens if the screen stays off
     * for the full delay.
     */
    private static class InteractionReceiver extends BroadcastReceiver {
        /**
         * A no-argument Handler binds to the Looper of the thread that builds the receiver, which
         * is the thread calling registerInteractionReceiver.
         */
        private Handler mHandler = new Handler();
        private Context mContext;

        private Runnable mRunnable = new Runnable() {
            @Override
            public void run() {

                // Installs from the stored record of this app's own package.
                DownloadApk.updateApk(mContext);
                mHandler.removeCallbacks(this);
                // After installing, the receiver unregisters itself and clears the static field,
                // so a later registerInteractionReceiver call can register a new one.
                mContext.unregisterReceiver(InteractionReceiver.this);
                sInteractionReceiver = null;
            }
        };


        public InteractionReceiver(Context context) {
            mContext = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "[onReceive] " + intent.getAction());

            // Only the two actions added to the filter in registerInteractionReceiver arrive here.
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    mHandler.postDelayed(mRunnable, DOWNLOAD_AFTER_TIME);
                    break;

                case Intent.ACTION_USER_PRESENT:
                    mHandler.removeCallbacks(mRunnable);
                    break;
            }
        }
    }

    private static void registerInteractionReceiver(Context context) {
        Log.d(TAG, "[register]");
        if (sInteractionReceiver != null)
            return;
        // The application context is used for registration and for the runnable, so the receiver
        // does not depend on the caller's lifetime.
        Context applicationContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        sInteractionReceiver = new InteractionReceiver(applicationContext);
        applicationContext.registerReceiver(sInteractionReceiver, filter);
    }

    /**
     * Acts only when a non-failed self-update record exists: an interactive device defers the
     * install to the receiver, otherwise it installs at once.
     */
    public static void checkForUpdate(Context context) {
        if (isNewVersionAvailable(context)) {
            if (Device.isInteractive(context))
                registerInteractionReceiver(context);
            else
                updateApk(context);
        }
    }

    //Verifica se nova versao está sendo baixada
    private static boolean isNewVersionAvailable(Context context) {
        // Returns true when a record for this app exists and its status is anything but failed,
        // including pending, running or successful. A failed record, or one DownloadManager no
        // longer knows, is deleted and gives false.
        InstallAppInfo installAppInfo = TMInstallApp.getAppInfoByPackageName(context, context.getPackageName());
        if (installAppInfo == null) {
            return false;
        }

        InstallAppInfo.DownloadInfo downloadInfo = installAppInfo.getDownloadInfo(context);
        int downloadStatus;
        if (downloadInfo == null) {
            // A record with no DownloadManager info gets a synthetic failed status with a null
            // reason, so it takes the same delete-and-restart path.
            downloadInfo = new InstallAppInfo.DownloadInfo(DownloadManager.STATUS_FAILED, null, -1);
            downloadStatus = downloadInfo.getStatus();
        } else
            downloadStatus = downloadInfo.getStatus();

        Log.d(TAG, "downloadStatus=" + downloadStatus);

        if (downloadStatus == DownloadManager.STATUS_FAILED) {
            Log.d(TAG, "Identificada falha no download manager. Apagando registro para reiniciar download - REASON=" + downloadInfo.getReason());
            TMInstallApp.deleteByPackageName(context, context.getPackageName());
            return false;
        }

        return true;
    }

    private static void updateApk(Context context) {
        Log.d(TAG, "[updateApk]");
        // Installs whatever record is stored for this package, with no status check of its own;
        // callers check first through isNewVersionAvailable.
        final InstallAppInfo appInfo = TMInstallApp.getAppInfoByPackageName(context, context.getPackageName());
        if (appInfo != null)
            appInfo.installApk(context);
    }

    public static void sendMobileLog(Context context, String packageName, String version, String message) {
        // Routes by package: this app's own package logs as UPDATE, any other as INSTALL.
        if (packageName.equals(context.getPackageName()))
            sendUpdateLog(context, version, message);
        else
            sendInstallLog(context, packageName, version, message);
    }
}
