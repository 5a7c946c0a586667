/*
 * Tracks an app package obtained through the Android DownloadManager, keyed by its download id. On
 * the first call that finds a matching row, getDownloadInfo queries the system download table and
 * caches the status, local URI and reason in a DownloadInfo. getFile, isBeingDownloaded,
 * installApk, delete, getAppName and getAppVersionCode all go through that cache. installApk hands
 * the object to InstallAppManager when the file exists; when it does not, it removes the stored
 * record by package name. delete removes both the file and the stored record.
 */
package br.com.lordetia.esmeralda.rest.models;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import br.com.lordetia.esmeralda.data.TMInstallApp;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.InstallAppManager;

import java.io.File;

public class InstallAppInfo {

    /**
     * The DownloadManager id that is used to look up the download's row.
     */
    private long downloadId;
    private String packageName;
    private String version;
    /**
     * Lazily filled cache. It stays null while no row matches downloadId, and in that case every
     * call queries again.
     */
    private DownloadInfo downloadInfo;
    private boolean system;

    public InstallAppInfo(long downloadId, String packageName, String version, boolean system) {
        this.downloadId = downloadId;
        this.system = system;
        this.packageName = packageName;
        this.version = version;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Resolves the file before deleting the record, because locating the file needs the download
     * info rather than the stored row. A missing file is skipped, and the record is removed in
     * either case.
     */
    public void delete(Context context) {
        File file = getFile(context);
        if (file != null)
            file.delete();

        TMInstallApp.deleteByPackageName(context, packageName);
    }

    /**
     * Filters the download table by downloadId and reads only the first row, taking its status,
     * local URI and reason columns. Once it has been filled, the cache is never refreshed, so the
     * same instance keeps reporting the status it saw on the first successful query even if the
     * download later finishes or fails.
     */
    public DownloadInfo getDownloadInfo(Context context) {
        if (downloadInfo == null) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                // Looks up the column indexes by name on each call rather than assuming fixed
                // positions.
                downloadInfo = new DownloadInfo(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)),
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        return downloadInfo;
    }

    public File getFile(Context context) {
        DownloadInfo downloadInfo = getDownloadInfo(context);
        if (downloadInfo != null) {
            return downloadInfo.getFile();
        }
        return null;
    }

    /**
     * Returns false when no download row exists.
     */
    public boolean isBeingDownloaded(Context context) {
        DownloadInfo downloadInfo = getDownloadInfo(context);
        if (downloadInfo != null) {
            return downloadInfo.isBeingDownloaded();
        }
        return false;
    }

    /**
     * Checks that the file exists on disk, not just that a URI is recorded. If the file is
     * missing, the user sees a long toast and the stored record is removed, so a later lookup by
     * package name no longer finds this app.
     */
    public void installApk(Context context) {
        File file = getFile(context);
        if (file != null && file.exists()) {
            InstallAppManager.getInstance(context).install(this);
        } else {
            Toast.makeText(context, "Arquivo apk não encontrado!", Toast.LENGTH_LONG).show();
            TMInstallApp.deleteByPackageName(context, packageName);
        }

    }

    /**
     * Snapshot of one download row's status, local URI and reason, using DownloadManager status
     * and reason codes.
     */
    public static class DownloadInfo {
        private int status;
        private String uri;
        private int reason;

        public DownloadInfo(int status, String uri, int reason) {
            this.status = status;
            this.uri = uri;
            this.reason = reason;
        }

        public int getStatus() {
            return status;
        }

        public int getReason() {
            return reason;
        }

        public Uri getFileUri() {
            if (uri == null)
                return null;
            return Uri.parse(uri);
        }

        public File getFile() {
            if (uri == null)
                return null;
            return new File(getFileUri().getPath());
        }

        /**
         * Counts every status other than failed or successful as still in progress, including
         * pending and paused.
         */
        public boolean isBeingDownloaded() {
            return (status != DownloadManager.STATUS_FAILED && status != DownloadManager.STATUS_SUCCESSFUL);
        }

        public boolean isDownloaded() {
            return (status == DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    /**
     * Requires a downloaded file, because getFile must return non-null here. The label is read
     * from the APK file's own metadata, not from an installed package.
     */
    public String getAppName(Context context){
        PackageInfo packageInfo = Device.getApkInfo(context, getFile(context).getAbsolutePath());
        return packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * From Android P (API 28) onward, the full long version code is used; on older versions the
     * int versionCode is widened to long.
     */
    public long getAppVersionCode(Context context){
        PackageInfo packageInfo = Device.getApkInfo(context, getFile(context).getAbsolutePath());
        long versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            versionCode = packageInfo.getLongVersionCode();
        else
            versionCode = (long)packageInfo.versionCode;
        return versionCode;
    }
}
