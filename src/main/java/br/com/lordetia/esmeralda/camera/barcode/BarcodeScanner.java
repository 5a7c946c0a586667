/*
 * Runs the back camera to scan a barcode. setupCamera picks a preview size and resizes the preview
 * view to match it, scaled to the screen. It prefers continuous or macro focus and, where the
 * camera supports it, sets a central focus area that the overlay mirrors on screen. A switch turns
 * the torch on and off on cameras that offer it. BarcodeScannerPreview does the detection and
 * calls startBarcodeFound, which returns the value to the caller, broadcasts it inside the app and
 * closes the activity.
 */
package br.com.lordetia.esmeralda.camera.barcode;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Switch;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.camera.CameraActivity;
import br.com.lordetia.esmeralda.camera.CameraUtils;
import br.com.lordetia.esmeralda.camera.Overlay;
import br.com.lordetia.esmeralda.general.Device;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScanner extends CameraActivity {

    private static final String TAG = BarcodeScanner.class.getCanonicalName();

    /**
     * Fraction kept when a rectangle is shrunk about its centre. The same value is applied to the
     * on-screen overlay rect and to the camera focus area, so both mark the same central region.
     */
    private static final double FOCUS_AREA_RATIO = 0.625;
    /**
     * Used as the action of both the result intent and the broadcast, so a caller can read the
     * value either way. EXTRA_DISPLAY_VALUE holds the barcode's display value.
     */
    public static final String ACTION_BARCODE_SCANNED = "ACTION_BARCODE_SCANNED";
    public static final String EXTRA_DISPLAY_VALUE = "EXTRA_DISPLAY_VALUE";
    private BarcodeScannerPreview mPreview;
    private Overlay mOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreview = (BarcodeScannerPreview) findViewById(R.id.preview);
        mOverlay = (Overlay) findViewById(R.id.overlay);

        Switch sIlluminator = (Switch) findViewById(R.id.illumination);

        // Parameters are read fresh from the open camera on each toggle, so the settings made in
        // setupCamera are kept when the flash mode is written back.
        sIlluminator.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Camera.Parameters parameters = getCamera().getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();

            // Cameras without a flash report no flash modes at all
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
            {
                parameters.setFlashMode(isChecked ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(parameters);
            }
        });
    }

     @Override
     protected int getLayout() {
        return R.layout.activity_barcode_scanner;
     }

    @Override
    protected void setupCamera(Camera camera) {
        List<Camera.Size> previewSizes;
        Camera.Parameters parameters;
        Camera.Size optimalPreviewSize;
        Size realPreviewSize;
        ViewGroup.LayoutParams layoutParams;
        double screenPreviewScaleRatio;
        List<String> focusModes;
        List<Camera.Area> focusAreas;
        Rect focusRect;
        DisplayMetrics screenSize;
        int orientation;

        parameters = camera.getParameters();

        screenSize = Device.getScreenSize(this);
        orientation = Device.getScreenOrientation(this);

        previewSizes = parameters.getSupportedPreviewSizes();
        optimalPreviewSize = CameraUtils.getOptimalPreviewSize(
                previewSizes,
                screenSize,
                orientation);

        parameters.setPreviewSize(
                optimalPreviewSize.width,
                optimalPreviewSize.height);

        realPreviewSize = CameraUtils.getRealPreviewSize(optimalPreviewSize, orientation);

        screenPreviewScaleRatio = CameraUtils.getScreenPreviewRatio(realPreviewSize, screenSize);

        layoutParams = mPreview.getLayoutParams();
        // Both sides use the same ratio, so the view keeps the preview's aspect ratio. For
        // example, a real size of 720 x 1280 with a ratio of 1.5 gives 1080 x 1920, and the int
        // cast drops any fraction.
        layoutParams.height = (int) (realPreviewSize.getHeight() * screenPreviewScaleRatio);
        layoutParams.width = (int) (realPreviewSize.getWidth() * screenPreviewScaleRatio);

        focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is preferred and macro is the fallback. With neither, the
        // camera keeps its current focus mode.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        }

        if (parameters.getMaxNumFocusAreas() > 0) {
            // The preview's drawing rect is only known once the view has been laid out with its
            // new size. So the overlay rect is computed in a one-shot layout listener, which
            // removes itself so it does not rerun on every later layout pass.
            mPreview.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            Rect focusArea = new Rect();

                            mPreview.getDrawingRect(focusArea);
                            CameraUtils.scaleRectCenter(focusArea, FOCUS_AREA_RATIO);

                            mOverlay.setFocusArea(focusArea);
                        }
                    });

            focusAreas = new ArrayList<>();
            // Camera.Area coordinates span -1000 to 1000 on both axes whatever the preview size.
            // That is why the focus rect starts from that space rather than from the view's
            // pixels.
            focusRect = CameraUtils.cameraArea();
            CameraUtils.scaleRectCenter(focusRect, FOCUS_AREA_RATIO);
            // With a single area the weight has nothing to be weighed against. Camera.Area accepts
            // weights from 1 to 1000.
            focusAreas.add(new Camera.Area(focusRect, 1));
            parameters.setFocusAreas(focusAreas);
        }

        // Changes to the Parameters object take effect only here, in one call, after every setting
        // above has been made.
        camera.setParameters(parameters);

        // Applying the new size requests a layout pass, which is what fires the focus-area
        // listener registered above.
        mPreview.setLayoutParams(layoutParams);
    }

    @Override
    protected int getCameraFacingDirection() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public void startBarcodeFound(Barcode barcodeFound) {
        Intent targetIntent;

        // setPackage limits the broadcast to receivers in this app's package. The same intent is
        // set as the RESULT_OK result before the activity finishes.
        targetIntent = new Intent(ACTION_BARCODE_SCANNED);
        targetIntent.putExtra(EXTRA_DISPLAY_VALUE, barcodeFound.displayValue);
        targetIntent.setPackage(getPackageName());

        setResult(RESULT_OK, targetIntent);
        sendBroadcast(targetIntent);
        finish();
    }
}
