/*
 * Gets the Firebase Cloud Messaging registration token, sends it to the backend as a GcmRegister
 * request through RequestManager, and caches it in private shared preferences along with the app
 * version code. register fetches the token on a new thread and passes it to updateToken.
 * updateToken sends and stores the token only when it differs from the cached one. sendStoredToken
 * resends the cached token when one exists. The static isRegistered flag reflects only the outcome
 * of the latest token fetch.
 */
package br.com.lordetia.esmeralda.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.GcmRegister;

import com.google.firebase.messaging.FirebaseMessaging;

public class GcmUtils {

    private static final String PROPERTY_REG_ID = "identification_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String TAG = GcmUtils.class.getSimpleName();
    /**
     * Set by the completion listener in register and false until a fetch completes successfully.
     */
    private static boolean isRegistered;

    /**
     * keep picks between queueing the request and a one-off send with no callback; every call in
     * this class passes true.
     */
    private static void sendInstanceIdToBackend(Context context, String token, boolean keep) {
        GcmRegister request = new GcmRegister(context, token);
        RequestManager requestManager = RequestManager.getInstance(context);
        if (keep) {
            requestManager.enqueue(request);
        } else {
            requestManager.send(request, null);
        }
    }

    /**
     * The preferences file is named after the class's simple name and is shared by getCurrentToken
     * and storeIdentificationId.
     */
    private static SharedPreferences getIIDPreferences(Context context) {
        return context.getSharedPreferences(GcmUtils.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private static void storeIdentificationId(Context context, String token) {
        final SharedPreferences prefs = getIIDPreferences(context);
        int appVersion = Device.getAppVersionCode(context);
        Log.i(TAG, "Saving IId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, token);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, so a getCurrentToken call right after returns the new
        // token.
        editor.commit();
    }

    public static void register(Context context) {
        new Thread(() -> FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    isRegistered = task.isSuccessful();
                    if (!isRegistered) {
                        Log.d(TAG, "FCM registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    Log.d(TAG, "FCM Registration Token: " + token);
                    updateToken(context, token);
                })).start();
    }

    public static void updateToken(Context context, String token) {
        String storedToken = GcmUtils.getCurrentToken(context);
        // A missing entry reads as the empty string, so the first non-empty token always differs
        // and gets sent and stored.
        if (storedToken.equals(token)) {
            // Nothing to update
            return;
        }
        sendInstanceIdToBackend(context, token, true);
        storeIdentificationId(context, token);
    }

    public static void sendStoredToken(Context context) {
        String storedToken = GcmUtils.getCurrentToken(context);
        if (!storedToken.isEmpty()) {
            sendInstanceIdToBackend(context, storedToken, true);
        }
    }

    public static String getCurrentToken(Context context) {
        String token = getIIDPreferences(context).getString(PROPERTY_REG_ID, "");
        Log.i(TAG, "Get Token:" + token);
        return token;
    }

    public static boolean isRegistered() {
        return isRegistered;
    }
}
