// Stand-in for the OpenCV Android SDK's loader classes (org.opencv.android), which the OpenCV
// builds served here lack: only the members this app calls.
package org.opencv.android;

/**
 * Receives the result of OpenCVLoader.initAsync.
 */
public interface LoaderCallbackInterface {
    /** The OpenCV natives are loaded and org.opencv.* can be used. */
    int SUCCESS = 0;
    /** The OpenCV natives could not be loaded. */
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
