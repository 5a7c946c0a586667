/*
 * Screen shown when the app's version has expired. Its one button either installs an update that
 * is already downloaded or, failing that, opens a download page in the browser.
 * apkIsReadyToInstall decides between the two paths and also drops stale download records, and
 * onResume uses it to relabel the button. Back leaves for MainActivity, and handlePackageInstaller
 * turns package installer results carrying the custom action into toasts or a confirmation screen.
 */
package br.com.lordetia.esmeralda.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lordetia.esmeralda.MainActivity;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMInstallApp;
import br.com.lordetia.esmeralda.rest.models.InstallAppInfo;

@SuppressWarnings("unused")
public class VersionExpired extends AppCompatActivity {
    private static final String TAG = VersionExpired.class.getName();

    /**
     * Compared with the action of incoming intents in handlePackageInstaller; intents with other
     * actions are ignored.
     */
    public static final String PACKAGE_INSTALLED_ACTION =
            "br.com.multilig.esmeralda.SESSION_API_PACKAGE_INSTALLED";

    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_expired);
        button = findViewById(R.id.button);
        button.setOnClickListener(v -> {
            // Checked on every click, so a download that finished after the screen opened is
            // installed directly.
            InstallAppInfo appInfo = apkIsReadyToInstall();
            if (appInfo != null) {
                appInfo.installApk(VersionExpired.this);
                Log.d(TAG, "readyToInstall");
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                String url = "https://app-updates.example/app";
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
                Log.d(TAG, "url=" + url);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluated on each resume because the download state can change while the screen is in
        // the background.
        if (apkIsReadyToInstall() != null) {
            button.setText("Atualizar");
        } else {
            button.setText("Baixar atualização");
        }
    }

    /**
     * Returns the record only when its download is marked done and the file exists. A record with
     * no download details, or one marked done whose file is gone, is deleted so the next check
     * falls back to the browser. A record still downloading is kept, but null is returned.
     */
    private InstallAppInfo apkIsReadyToInstall() {
        InstallAppInfo info = TMInstallApp.getAppInfoByPackageName(this, this.getPackageName());
        if (info!=null) {
            InstallAppInfo.DownloadInfo details = info.getDownloadInfo(this);
            if (details==null || (details.isDownloaded() && !details.getFile().exists())) {
                info.delete(this);
                info = null;
            } else if (!details.isDownloaded()) {
                info = null;
            }
        }
        return info;
    }

    /**
     * super is not called; instead the main screen is started and this one finished.
     */
    @Override
    public void onBackPressed() {
        launchMainActivity();
    }

    private void launchMainActivity() {
        // NEW_TASK allows starting from this thread's context and CLEAR_TOP removes activities
        // above an existing MainActivity. finish runs right away without waiting for the thread.
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(VersionExpired.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        ).start();
        finish();
    }


    /**
     * Installer results reaching an already running instance are handled here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePackageInstaller(this,intent);
    }

    /**
     * Static so it can be called with any context. For a matching action the extras are read
     * without a null check, so the intent must carry them.
     */
    public static void handlePackageInstaller(Context context, Intent intent) {
        if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The installer needs the user to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    context.startActivity(confirmIntent);
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    Toast.makeText(context, "Instalação concluída com sucesso", Toast.LENGTH_SHORT).show();
                    break;
                // All failure codes share one toast showing the status number and the installer's
                // message.
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    Toast.makeText(context, "Falha na instalação: " + status + ", " + message, Toast.LENGTH_SHORT).show();
                    break;
                // Any code not listed above shows its raw number.
                default:
                    Toast.makeText(context, "Status recebido do instalador não foi reconhecido: " + status,
                            Toast.LENGTH_SHORT).show();
            }
        }
    }
}
