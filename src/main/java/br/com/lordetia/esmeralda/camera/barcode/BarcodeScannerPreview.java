/*
 * Camera preview view that feeds each preview frame to a Play Services barcode detector. When a
 * frame yields barcodes, the one whose bounding box centre lies nearest a stored screen centre is
 * kept in mBarcode, and processFrame returns true. onFrameProcessed then hands that barcode to the
 * owning BarcodeScanner through startBarcodeFound. The screen centre is fixed once, at
 * construction.
 */
package br.com.lordetia.esmeralda.camera.barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import br.com.lordetia.esmeralda.camera.CameraPreview;
import br.com.lordetia.esmeralda.general.Device;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;

public class BarcodeScannerPreview extends CameraPreview {

    private static final String TAG = BarcodeScannerPreview.class.getCanonicalName();

    private Barcode mBarcode;
    private com.google.android.gms.vision.Detector mBarcodeDetector;
    private Point mScreenCenter;

    public BarcodeScannerPreview(Context context) {
        this(context, null);
    }

    public BarcodeScannerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(final Context context) {
        final DisplayMetrics screenSize;

        screenSize = Device.getScreenSize(getContext());
        mScreenCenter = new Point(screenSize.widthPixels / 2, screenSize.heightPixels / 2);

        // In portrait the centre's x and y are swapped, so the centre is measured along the
        // frame's landscape axes. A 1080 x 1920 portrait screen gives (540, 960), which is stored
        // as (960, 540).
        if (Device.getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
            int dummy;

            dummy = mScreenCenter.x;
            mScreenCenter.x = mScreenCenter.y;
            mScreenCenter.y = dummy;
        }

        mBarcodeDetector = new BarcodeDetector.Builder(context).build();
        // Detection depends on Play Services components that may still be downloading. A detector
        // that is not operational is only logged, and frames are still passed to it.
        if (!mBarcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
        }

        setPreviewCallback(new PreviewCallback() {
            @Override
            protected boolean processFrame(byte[] data) {
                ByteBuffer     buffer;
                int            width;
                int            height;
                int            imageFormat;
                Camera         camera;
                Camera.Size    size;
                Camera.Parameters parameters;
                Frame frame;
                SparseArray<Barcode> barcodes;

                buffer = ByteBuffer.wrap(data);

                camera = getCameraActivity().getCamera();
                parameters = camera.getParameters();
                // The preview size is read from the camera on every frame, so the buffer is
                // described with the current capture dimensions. The data is treated as NV21, the
                // camera's default preview format.
                size = parameters.getPreviewSize();

                width = size.width;
                height = size.height;
                imageFormat = ImageFormat.NV21;
                frame = new Frame.Builder().setImageData(buffer, width, height, imageFormat).build();

                barcodes = mBarcodeDetector.detect(frame);
                if (barcodes != null && barcodes.size() != 0) {
                    // Keep the barcode closest to the screen center
                    for (int i = 0, len = barcodes.size(); i < len; i++) {
                        Barcode barcode;

                        barcode = barcodes.get(barcodes.keyAt(i));
                        if (mBarcode == null || isMoreSuitableBarcode(barcode)) {
                            mBarcode = barcode;
                        }
                    }

                    return true;
                }

                return false;
            }

            @Override
            protected void onFrameProcessed() {
                ((BarcodeScanner) getCameraActivity()).startBarcodeFound(mBarcode);
            }
        });
    }


    private boolean isMoreSuitableBarcode(Barcode barcode) {
        // The comparison is strict, so on a tie the barcode already kept stays.
        return getDistanceFromCenter(mBarcode) > getDistanceFromCenter(barcode);
    }

    private int getDistanceFromCenter(Barcode barcode) {
        // Euclidean distance, truncated to int. A box centred at (1000, 600) against a centre of
        // (960, 540) gives sqrt(1600 + 3600) ≈ 72.1, which is returned as 72.
        return (int) Math.sqrt(Math.pow(barcode.getBoundingBox().centerX() - mScreenCenter.x, 2) +
                Math.pow(barcode.getBoundingBox().centerY() - mScreenCenter.y, 2));
    }
}
