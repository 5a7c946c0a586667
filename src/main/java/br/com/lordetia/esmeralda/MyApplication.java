/*
 * Sets up process-wide services when the app starts: crash reporting with extra webservice, IMEI
 * and responsible-user data, the navigation service and the app's alarms. It also holds the shared
 * event bus. Static helpers wipe the app's data directory recursively.
 */
package br.com.lordetia.esmeralda;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import br.com.lordetia.esmeralda.alarms.AlarmUtils;
import br.com.lordetia.esmeralda.alarms.CheckAppUpdateAlarm;
import br.com.lordetia.esmeralda.alarms.UndeliveredMessagesHandler;
import br.com.lordetia.esmeralda.alarms.Utils;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        formUri = "https://reports.vendor.example:5985/acra-app/_design/acra-storage/_update/report",
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "ACRA_LOGIN",
        formUriBasicAuthPassword = "ACRA_PASSWORD",
        reportType = HttpSender.Type.JSON)
public class MyApplication extends MultiDexApplication {

    private static final String TAG = MyApplication.class.getSimpleName();
    private static MyApplication instance;
    /**
     * Shared by all screens and tasks. ThreadEnforcer.ANY lets events be posted and delivered on
     * any thread, so subscribers must move to the UI thread themselves.
     */
    public static Bus bus = new Bus(ThreadEnforcer.ANY);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ACRA.init(this);
        ACRA.getErrorReporter().putCustomData("Webservice", BuildConfig.WEBSERVICE_URL);
        ACRA.getErrorReporter().putCustomData("IMEI", Device.getIMEI(this));
        // A placeholder, so reports raised before the credentials are read still carry this key.
        // It is overwritten once the credentials are loaded.
        ACRA.getErrorReporter().putCustomData("Responsável", "pre_db_init");

        NavigationService.startServiceIfNotRunning(getApplicationContext());

        AuthEntity credentials = TMCredentials.get(this);
        ACRA.getErrorReporter().putCustomData("Responsável",credentials == null ? "Ninguém" : credentials.getName());

        // Every alarm is cancelled first, so the ones set next start from a clean state.
        Utils.cancelAllAlarms(this);

        UndeliveredMessagesHandler UMHandler = new UndeliveredMessagesHandler();
        UMHandler.SetAlarm(this);

        CheckAppUpdateAlarm.setAlarm(this);

        AlarmUtils.resetAlarms(this);
    }

    public static MyApplication getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    // Apaga todos os arquivos e diretórios do app em /data/data/<pacote>, exceto o diretório lib.
    public static void clearApplicationData(Context context) {
        File cacheDirectory = context.getCacheDir();
        // The parent of the cache directory is the app's data directory.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if(applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) { // Manter somente o diretorio lib.
                    deleteDir(new File(applicationDirectory, fileName));
                    Log.i(TAG, "**************** File /data/data/APP_PACKAGE/" + fileName + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Deletes children depth-first and stops at the first child that cannot be deleted, returning
     * false and leaving the rest in place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory() && dir.list() != null) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

}
