package br.com.lordetia.esmeralda.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.Surface;

import br.com.lordetia.esmeralda.general.Device;

import com.google.android.gms.common.images.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Helper class to assist with camera operations and configurations. It uses the {@link android.content.Context} to
 * determine screen size and other device properties
 */
public class CameraUtils {
  /**
   * With a 16:9 target (1.778), a 4:3 size (1.333) is rejected and 1.70 is accepted.
   */
  private static final double RATIO_TOLERANCE = 0.1;

  /**
   * Given the preview frame data, it generates a JPG compressed file.
   *
   * @param file
   *            The output file
   * @param frame
   *            byte array data in NV21 format
   * @param size
   *            The frame size dimensions
   * @return <code>true</code> if compressing and writing the image was sucessful, <code>false</code> otherwise
   */
  public static boolean savePreviewFrame(File file, byte[] frame, Camera.Size size) {
    boolean success = false;
    // frame must be NV21 data of width*height*3/2 bytes for this size.
    YuvImage yuvimage = new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null);
    Rect rect = new Rect();
    rect.bottom = size.height;
    rect.top = 0;
    rect.left = 0;
    rect.right = size.width;
    try {
      FileOutputStream fos = new FileOutputStream(file);
      // JPEG quality is 70 on the 0 to 100 scale.
      success = yuvimage.compressToJpeg(rect, 70, fos);
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return success;
  }

  /**
   * Gets the camera id which view is pointing to a specific direction. This is useful to get the
   * correct id for {@link android.hardware.Camera#open(int)}
   * @param cameraFacing Should be any of the {@link android.hardware.Camera.CameraInfo} constants,
   *                     for example
   *                     {@link android.hardware.Camera.CameraInfo#CAMERA_FACING_BACK}.
   * @return The id of the camera facing there or -1 if it wasn't found
   */
  public static int getCameraId(int cameraFacing) {
    // Camera ids run from 0 to count-1, and the first camera with a matching facing is returned.
    for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(i, info);
      if(info.facing == cameraFacing) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Calculates the optimal preview size using the device screen size and orientation from the Context
   * @param context Current context, such as an Activity
   * @param supportedSizes The supported preview sizes (as in {@link android.hardware.Camera.Parameters#getSupportedPreviewSizes()}
   * @return The optimal {@link android.hardware.Camera.Size}
   */
  public static Camera.Size getOptimalPreviewSize(Context context, List<Camera.Size> supportedSizes) {
    return getOptimalPreviewSize(supportedSizes, Device.getScreenSize(context), Device.getScreenOrientation(context));
  }

  /**
   * Calculates the optimal preview size (the closest height to the Screen Preview Size, preferring sizes
   * whose ratio differs by at most {@link #RATIO_TOLERANCE})
   *
   * @param sizes
   *            Sizes list to be analyzed
   * @param metrics
   *            The device screen size to determine the ratio of preview that best fits
   * @param orientation The current device orientation. See {@link android.content.res.Configuration} for more.
   * @return The optimal {@link android.hardware.Camera.Size}
   */
  public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, DisplayMetrics metrics, int orientation) {
    // A null list returns null, and an empty list also ends with null.
    if (sizes == null) {
      return null;
    }

    DisplayMetrics displayMetrics = getScreenPreviewSize(metrics, orientation);
    // For example, a 1080x1920 portrait screen becomes 1920x1080, so the target ratio is 1.778.
    double targetRatio = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;

    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;

    for (Camera.Size size : sizes) {
      double ratio = (double) size.width / size.height;
      if (Math.abs(ratio - targetRatio) > RATIO_TOLERANCE) {
        // not the ratio desired
        continue;
      }

      // The strict comparison keeps the earliest size among equal height differences.
      if (Math.abs(size.height - displayMetrics.heightPixels) < minDiff) {
        optimalSize = size;
        minDiff = Math.abs(size.height - displayMetrics.heightPixels);
      }
    }

    // When no size is within the ratio tolerance, the closest height is chosen regardless of
    // ratio.
    if (optimalSize == null) {
      minDiff = Double.MAX_VALUE;
      for (Camera.Size size : sizes) {
        if (Math.abs(size.height - displayMetrics.heightPixels) < minDiff) {
          optimalSize = size;
          minDiff = Math.abs(size.height - displayMetrics.heightPixels);
        }
      }
    }

    return optimalSize;
  }

  /**
   * Gets the screen preview size given a {@link android.content.Context}
   * @param context The current context, such as an {@link android.app.Activity}
   * @return Screen Preview Size
   */
  private static DisplayMetrics getScreenPreviewSize(Context context) {
    return getScreenPreviewSize(Device.getScreenSize(context), Device.getScreenOrientation(context));
  }

  /**
   * Gets the Screen Preview Size given Screen Metrics. Width and height are swapped unless the
   * orientation is landscape
   * @param screenMetrics Current device screen metrics
   * @param orientation Either {@link android.content.res.Configuration#ORIENTATION_LANDSCAPE} or
   *                    {@link android.content.res.Configuration#ORIENTATION_PORTRAIT}
   * @return The desired Preview Size for preview (camera operations) purposes
   */
  private static DisplayMetrics getScreenPreviewSize(DisplayMetrics screenMetrics, int orientation) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // Camera sizes are reported in landscape, so any orientation other than landscape swaps the
    // screen dimensions.
    displayMetrics.widthPixels = screenMetrics.heightPixels;
    displayMetrics.heightPixels = screenMetrics.widthPixels;

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      displayMetrics.widthPixels = screenMetrics.widthPixels;
      displayMetrics.heightPixels = screenMetrics.heightPixels;
    }

    return displayMetrics;
  }

  /**
   * Calculates the ratio suitable to scale proportionately a given size (containing the
   * desired camera sizes @minSize in pixels) for a given DisplayMetrics
   *
   * @param minSize
   *            Size containing the desired minimum camera size
   * @param metrics
   *            Current device screen metrics
   * @return The smaller of the width and height scales
   */
  public static double getScreenPreviewRatio(com.google.android.gms.common.images.Size minSize, DisplayMetrics metrics) {
    // Proportional scale
    float widthScale = metrics.widthPixels / (float) minSize.getWidth();
    float heightScale = metrics.heightPixels / (float) minSize.getHeight();
    // For example, a 1080x1920 screen with a 540x1280 minimum gives scales 2.0 and 1.5. The result
    // is 1.5, so both sides fit.
    if (widthScale > heightScale) {
      return heightScale;
    }

    // If heightScale >= widthScale, we will return widthScale
    return widthScale;
  }

  /**
   * Scales the given rectangle by the given scale. This will pivot the rectangle on the 0,0 point, therefore
   * it's useful for focus rectangle calculation (between -1000 and 1000 as in {@link android.hardware.Camera.Parameters#setFocusAreas(java.util.List)})
   * @param rectangle The rectangle to be scaled in-place
   * @param scale The scale to be used
   */
  public static void scaleRect(Rect rectangle, double scale) {
    // Pivoting on 0,0 matches the center of the -1000 to 1000 camera area.
    scaleRect(rectangle, scale, 0, 0);
  }

  /**
   * Scales the given rectangle by the given scale. This will pivot the rectangle on its center point, therefore
   * it's useful for complete 00,00,preview width,preview height rectangles
   * @param rectangle The rectangle to be scaled in-place
   * @param scale The scale to be used
   */
  public static void scaleRectCenter(Rect rectangle, double scale) {
    scaleRect(rectangle, scale, rectangle.centerX(), rectangle.centerY());
  }

  /**
   * Scales the given rectangle by the given scale
   * @param rectangle The rectangle to be scaled in-place
   * @param scale The scale to be used
   * @param centerX Center X point around which the rectangle pivots
   * @param centerY Center Y point around which the rectangle pivots
   */
  public static void scaleRect(Rect rectangle, double scale, int centerX, int centerY) {
    rectangle.set(scaleAxis(rectangle.left, centerX, scale),
      scaleAxis(rectangle.top, centerY, scale),
      scaleAxis(rectangle.right, centerX, scale),
      scaleAxis(rectangle.bottom, centerY, scale));
  }

  /**
   * Scales a X or Y axis point
   *
   * @param value
   *     The value to be scaled
   * @param center
   *     The center point which to "pivot" the scale calculation
   * @param scale
   *     The desired scale to be used
   *
   * @return The scaled value
   */
  private static int scaleAxis(int value, int center, double scale) {
    // For example, value 100, center 0 and scale 0.5 give 50. The cast truncates toward zero, so
    // -1.5 becomes -1.
    return (int) ((value - center) * scale + center);
  }

  /**
   * Creates a basic Rect to be used in {@link android.hardware.Camera.Parameters#setFocusAreas(java.util.List)} and
   * {@link android.hardware.Camera.Parameters#setMeteringAreas(java.util.List)}, ranging from -1000 (left) to 1000 (right).
   * @return A Rect with sides in a range of [-1000, 1000]
   */
  public static Rect cameraArea() {
    // Camera areas use this fixed space regardless of the preview size.
    return new Rect(-1000, -1000, 1000, 1000);
  }

  public static Size getRealPreviewSize(Context context, Camera.Size previewSize) {
   return getRealPreviewSize(previewSize, Device.getScreenOrientation(context));
  }

  public static Size getRealPreviewSize(Camera.Size previewSize, int orientation) {
    Size size;
    // The swap mirrors getScreenPreviewSize, so the size matches the way the display is held.
    if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
      size = new Size(previewSize.width, previewSize.height);
    } else {
      size = new Size(previewSize.height, previewSize.width);
    }

    return size;
  }

  public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    // This stays 0 when the rotation is not one of the four constants.
    int degrees = 0;

    switch(rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }

    int result;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      // For example, a front camera at 270 with the display at 90 gives (270+90)%360 = 0, and
      // mirroring keeps it 0.
      result = (info.orientation + degrees) % 360;
      result = (360 - result) % 360;  // compensate the mirror
    } else {
      // Adding 360 keeps the result non-negative. For example, a back camera at 90 with the
      // display at 270 gives 180.
      result = (info.orientation - degrees + 360) % 360;
    }

    camera.setDisplayOrientation(result);
  }
}
