package br.com.lordetia.esmeralda.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * A Activity that interacts with the Camera and provides methods to receive preview frames
 * and post-process them based on its metadata.
 */
public abstract class CameraActivity extends Activity {
  private Camera mCamera;
  private int mCameraId;

  /**
   * Template method to return the layout id used by the camera screen
   *
   * @return The layout id needed
   */
  protected abstract int getLayout();

  /**
   * Template method to return the direction the camera should be facing to.
   * @return Constant from {@link Camera.CameraInfo}, ie: {@link Camera.CameraInfo#CAMERA_FACING_BACK}
   * or {@link Camera.CameraInfo#CAMERA_FACING_FRONT}
   */
  protected abstract int getCameraFacingDirection();

  /**
   * Sets up the camera object based on implementation rules (default focus mode, for example, and
   * picture + preview sizes
   * @param camera The camera object to modify
   */
  protected abstract void setupCamera(Camera camera);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayout());
    // The screen stays on for as long as this window shows the camera.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  @Override
  public void onResume() {
    super.onResume();
    // Avoid navigation bars to appear / disappear
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_FULLSCREEN);

    // Camera.open fails while the camera is still held, so a new open happens only after
    // releaseCamera has cleared mCamera.
    if (mCamera != null) {
      return;
    }

    mCameraId = CameraUtils.getCameraId(getCameraFacingDirection());
    // -1 means no camera faces the requested direction.
    if (mCameraId == -1) {
      Toast.makeText(this, "Câmera indisponível!", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // Subclasses configure the camera right after it opens. The preview starts later, from
    // CameraPreview.
    try {
      mCamera = Camera.open(mCameraId);
    } catch (RuntimeException e) {
      Toast.makeText(this, "Câmera indisponível!", Toast.LENGTH_LONG).show();
      finish();
      return;
    }
    setupCamera(mCamera);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Releasing in onPause lets other apps use the camera, and onResume reopens it. The onDestroy
    // call is harmless because releaseCamera checks for null.
    releaseCamera();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    releaseCamera();
  }

  private void releaseCamera() {
    if (mCamera == null) {
      return;
    }

    mCamera.release();
    // Clearing the field makes getCamera report the camera as closed and lets onResume open it
    // again.
    mCamera = null;
  }

  /**
   * The actual camera object ready to be used.
   * @return a Camera object, or <code>null</code> if the camera is not open
   */
  public final Camera getCamera() {
    return mCamera;
  }

  public final int getCameraId() {
    return mCameraId;
  }
}
