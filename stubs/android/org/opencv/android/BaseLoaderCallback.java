// Stand-in for the OpenCV Android SDK's loader classes (org.opencv.android), which the OpenCV
// builds served here lack: only the members this app calls.
package org.opencv.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * Default handling of the loader result: SUCCESS needs nothing more; any other status tells the
 * user that OpenCV could not start and closes the activity.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = BaseLoaderCallback.class.getSimpleName();

    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status == LoaderCallbackInterface.SUCCESS) {
            return;
        }
        Log.e(TAG, "OpenCV loading failed, status " + status);
        if (mAppContext instanceof Activity) {
            Activity activity = (Activity) mAppContext;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Erro do OpenCV")
                    .setMessage("O OpenCV não foi inicializado corretamente. A tela será fechada.")
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                        activity.finish();
                    })
                    .show();
        }
    }
}
