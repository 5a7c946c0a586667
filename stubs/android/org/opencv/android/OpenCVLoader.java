// Stand-in for the OpenCV Android SDK's loader classes (org.opencv.android), which the OpenCV
// builds served here lack: only the members this app calls.
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * Loads the OpenCV natives that org.opencv.* needs. Here they come from bytedeco's OpenCV build
 * (Loader.load(opencv_java.class)) instead of the app package or the OpenCV Manager app; the
 * version asked for is not checked, the bundled build is used.
 */
public class OpenCVLoader {
    private static final String TAG = OpenCVLoader.class.getSimpleName();

    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    private static boolean loaded;

    /**
     * Loads the natives in the calling thread. Returns false when they can't be loaded.
     */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                Loader.load(opencv_java.class);
                loaded = true;
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load the OpenCV natives", e);
            }
        }
        return loaded;
    }

    /**
     * Loads the natives and reports the result to callback on the main thread, after this call
     * returns, as the OpenCV Manager would. Returns true: the request was accepted.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        Log.d(TAG, "OpenCV " + version + " requested; using the bundled build");
        final int status = initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED;
        new Handler(Looper.getMainLooper()).post(() -> callback.onManagerConnected(status));
        return true;
    }
}
