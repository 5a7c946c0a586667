/*
 * Base front-camera activity for face detection with OpenCV. On every resume it makes sure the
 * OpenCV native library is available, from the app package or through OpenCV Manager. It then
 * copies a bundled cascade resource to a file and builds mFaceDetector from it; a load failure
 * closes the activity. setupCamera sizes the preview to fit the screen while keeping its aspect
 * ratio, and a transparent SurfaceView kept above the preview serves as a drawing layer. The
 * status text is padded below any display cutout, and the views and the detector are exposed to
 * subclasses.
 */
package br.com.lordetia.esmeralda.camera.facedetection;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.camera.CameraActivity;
import br.com.lordetia.esmeralda.camera.CameraUtils;
import br.com.lordetia.esmeralda.general.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.objdetect.CascadeClassifier;

public class OpenCV extends CameraActivity {

    private static final String TAG = OpenCV.class.getCanonicalName();

    protected CascadeClassifier mFaceDetector;
    private int mFaceHaarCascade = R.raw.lbpcascade_frontalface;

    protected SurfaceView drawingView;
    protected Switch      illumination;
    protected TextView    mStatus;

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Copies the raw resource to filename inside cascadeDir in 4 KB chunks, overwriting any
     * earlier copy, then builds the classifier from that path. The nested finally blocks close the
     * output and input streams even when a read or write throws. An empty classifier is turned
     * into an IOException, so callers handle both kinds of failure the same way.
     */
    private CascadeClassifier loadClassifier(File cascadeDir, int cascade, String filename) throws IOException {
        InputStream        serviceInputStream;
        FileOutputStream   serviceOutputStream;
        CascadeClassifier  serviceClassifier;
        File               serviceFile;
        byte[]             buffer;
        int                bytesRead;

        // The classifier can only be loaded from a file path, so the raw resource is copied out first
        serviceInputStream  = getResources().openRawResource(cascade);
        serviceFile         = new File(cascadeDir, filename);
        try {
            serviceOutputStream = new FileOutputStream(serviceFile);
            try {
                buffer           = new byte[4096];
                while ((bytesRead = serviceInputStream.read(buffer)) != -1) {
                    serviceOutputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                serviceOutputStream.close();
            }
        } finally {
            serviceInputStream.close();
        }

        serviceClassifier = new CascadeClassifier(serviceFile.getAbsolutePath());
        if (serviceClassifier.empty()) {
            Log.e(TAG,"Failed to load cascade classifier " + filename);
            throw new IOException("Falha ao carregar detector de faces...");
        } else {
            Log.i(TAG, "Loaded cascade classifier " + filename);
        }

        return serviceClassifier;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawingView = (SurfaceView) findViewById(R.id.camera_drawing);
        drawingView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        mStatus       = (TextView) findViewById(R.id.status);
        illumination  = (Switch)   findViewById(R.id.illumination);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // DisplayCutout exists only from API 28 (P), so on older devices the layout stays
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout;
            WindowInsets  insets;

            insets = getWindow().getDecorView().getRootWindowInsets();
            cutout = insets.getDisplayCutout();

            if (cutout != null) {
                int padding;

                // The safe top inset is added both as top padding and to the layout height, so the
                // text keeps its original space below the cutout. An inset of 80 on a view 120 px
                // high gives a 200 px view with the text starting 80 px down.
                padding = cutout.getSafeInsetTop();
                TextView  statusText = (TextView) findViewById(R.id.status);

                RelativeLayout.LayoutParams params;

                params = (RelativeLayout.LayoutParams) statusText.getLayoutParams();
                statusText.setPadding(0, padding, 0, 0);
                params.height += padding;

                statusText.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // initDebug succeeds when the native library is bundled in the app. Otherwise loading is
        // handed to OpenCV Manager, which reports back through mLoaderCallback. Calling the
        // callback directly with SUCCESS sends both paths through the same classifier-loading
        // code, which therefore runs again on each resume.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // Statuses other than SUCCESS go to BaseLoaderCallback's default handling, and no
            // classifier is loaded.
            if (status != LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status);
                return;
            }

            try {
                // getDir creates the private directory if it does not exist, so loadClassifier has
                // a place to write its copy.
                File cascadeDir = getDir("cascade", Context.MODE_PRIVATE);

                mFaceDetector = loadClassifier(cascadeDir, mFaceHaarCascade, "face_detector.xml");

                cascadeDir.delete();
            } catch (IOException e) {
                e.printStackTrace();

                Log.e(TAG, "Failed to load cascade. Exception thrown: " + e);
                // Without a classifier there is nothing to detect with, so the activity is closed.
                finish();
            }
        }
    };

    @Override
    protected int getCameraFacingDirection() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_camera;
    }

    @Override
    protected void setupCamera(Camera camera) {
        Camera.Parameters parameters;
        Camera.Size       previewSize;
        RelativeLayout    previewLayout;
        ViewGroup.LayoutParams params;
        DisplayMetrics    screenSize;
        float             scaleWidth;
        float             scaleHeight;

        parameters = camera.getParameters();
        // Keeps the drawing surface above the camera preview surface while still below the
        // window's own views.
        drawingView.setZOrderMediaOverlay(true);

        // This overload of getOptimalPreviewSize takes the activity and the supported sizes,
        // unlike the one used for barcode scanning.
        previewSize = CameraUtils.getOptimalPreviewSize(this, parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(parameters);

        previewLayout = (RelativeLayout) findViewById(R.id.preview_layout);
        params = previewLayout.getLayoutParams();

        // The preview is rotated, so its height is compared against the screen width
        screenSize = Device.getScreenSize(this);
        scaleWidth  = previewSize.height / (float) screenSize.widthPixels;
        scaleHeight = previewSize.width  / (float) screenSize.heightPixels;
        // scaleWidth and scaleHeight are the preview-to-screen ratios on each axis. Dividing both
        // preview sides by the larger ratio fits the layout inside the screen and keeps the
        // preview's aspect ratio. For a 1280 x 720 preview on a 1080 x 2340 screen, scaleWidth is
        // 720 / 1080 ≈ 0.667 and scaleHeight is 1280 / 2340 ≈ 0.547. The layout therefore becomes
        // 1080 wide and 1280 / 0.667 = 1920 high.
        if (scaleWidth > scaleHeight) {
            params.width  = screenSize.widthPixels;
            params.height = (int) (previewSize.width / scaleWidth);
        } else {
            params.width  = (int) (previewSize.height / scaleHeight);
            params.height = screenSize.heightPixels;
        }

        previewLayout.setLayoutParams(params);
    }
}
