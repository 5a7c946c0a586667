/*
 * Runs the device login off the main thread. It checks connectivity and sends the auth request. On
 * success it refreshes the manager tables, stores the leasing id and credentials, queues the
 * journey profile request, resets the journey alarm, saves a profile picture and sends the stored
 * push token. Each message is published as a title and message pair, which onProgressUpdate posts
 * as a LoginShowDialog on MyApplication.bus. onPostExecute then posts a LoginPostExecute saying
 * whether the success path completed.
 */
package br.com.lordetia.esmeralda;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import br.com.lordetia.esmeralda.alarms.LastJourney;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.events.LoginPostExecute;
import br.com.lordetia.esmeralda.events.LoginShowDialog;
import br.com.lordetia.esmeralda.gcm.GcmUtils;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.rest.requests.Auth;
import br.com.lordetia.esmeralda.rest.requests.JourneyProfileRequest;

import java.io.File;
import java.io.FileOutputStream;

import org.acra.ACRA;

public class Login extends AsyncTask<String, String, Void> {

    private static final String TAG = Login.class.getName();
    /**
     * Server error codes arrive as strings and are compared with equals, so "102" and "103" must
     * match the getError text exactly.
     */
    private static final String DUPLICATE_SERIAL_NUMBER = "103";
    private static final String MEMBER_IS_ALREADY_RESPONSIBLE_FOR_A_SMARTPHONE = "102";

    private final Context mContext;

    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground finishes. It is set only as the last success step, so any earlier failure or
     * exception leaves it false.
     */
    private boolean mAuthSuccess = false;

    public Login(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        Auth authRequest = new Auth(mContext);

        try {
            // When offline, no request is sent and only the offline message is published.
            if (Device.checkInternetConnection(mContext)) {
                AuthEntity authEntity = authRequest.send(mContext);

                String error = authEntity.getError();
                if (error == null) {
                    // Credentials are saved only after the manager tables update succeeds. If it
                    // returns false, nothing is stored and error 002 is shown.
                    if (ManagerUtils.updateDeviceManagerTables(mContext)) {
                        Device.setLeasingId(mContext, authEntity.getLeasingId());
                        TMCredentials.save(mContext, authEntity, true);

                        JourneyProfileRequest journeyProfileRequest = new JourneyProfileRequest(mContext);
                        RequestManager.getInstance(mContext).enqueue(journeyProfileRequest);

                        // Atualiza o alarme da jornada automática.
                        LastJourney.setAlarm(mContext, authEntity.getId());

                        saveToInternalStorage(downloadBitmap(authEntity.getPictureURL()));

                        GcmUtils.sendStoredToken(mContext);

                        mAuthSuccess = true;
                    } else {
                        publishProgress("Erro", "Um erro inesperado aconteceu (002)");
                    }
                } else { // error != null
                    if (error.equals("Authentication failed")) {
                        publishProgress("Erro", "Este dispositivo não está habilitado.\nPor favor, entre em contato com seu gestor.");
                    } else if (error.equals(MEMBER_IS_ALREADY_RESPONSIBLE_FOR_A_SMARTPHONE)) { // o membro desse iMEI já foi cadastrado como responsável de outro celular.
                        publishProgress("Erro", "O responsável por este dispositivo já esta cadastrado no sistema usando um outro dispositivo.\n" +
                                "Por favor, entre em contato com seu gestor.");
                    } else if (error.equals(DUPLICATE_SERIAL_NUMBER)) { // numero de série do dispositivo não é único
                        publishProgress("Erro", "Existe mais de um dispositivo com o mesmo número de série.\n" +
                                "Por favor, entre em contato com seu gestor.");
                    } else {
                        publishProgress("Erro", "Um erro inesperado aconteceu (001)");
                    }
                }
            } else { // offline
                publishProgress("Erro", "Este dispositivo não está conectado à Internet.");
            }
        } catch (Exception e) {
            // Any exception from the request or the success steps ends here. Steps already done
            // are not undone, the user sees the connection message and ACRA gets the report.
            e.printStackTrace();
            publishProgress("Erro", "Não foi possível estabelecer uma conexão.");
            ACRA.getErrorReporter().handleException(e);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // values[0] is the title and values[1] the message, so every publishProgress call must
        // pass exactly that pair.
        LoginShowDialog showDialog = new LoginShowDialog();
        showDialog.setTitle(values[0]);
        showDialog.setMessage(values[1]);
        MyApplication.bus.post(showDialog);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Posted after every run, success or not, so subscribers can always leave the loading
        // state.
        LoginPostExecute postExecute = new LoginPostExecute();
        postExecute.setAuthSuccess(mAuthSuccess);
        MyApplication.bus.post(postExecute);
    }

    // Returns the default profile picture; the given URL is not used.
    private Bitmap downloadBitmap(String url) {
        return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_profile_pic);
    }

    /**
     * Scales the bitmap to 278 by 278 pixels without filtering and writes it as PNG to
     * imageDir/profile.jpg, replacing any earlier file. Failures are only printed, and the
     * directory path is returned either way.
     */
    private String saveToInternalStorage(Bitmap bitmapImage) {
        ContextWrapper cw = new ContextWrapper(mContext);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "profile.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            Bitmap bm = Bitmap.createScaledBitmap(bitmapImage, 278, 278, false);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }
}
