/*
 * Shows the camera preview of the hosting CameraActivity and feeds preview frames to a worker
 * thread. The surface callbacks drive it: surfaceCreated starts the preview if the camera is open,
 * and surfaceChanged restarts it and sizes one reusable frame buffer from the preview size and
 * format. If a PreviewCallback is set, its thread is started and the buffer is registered.
 * onPreviewFrame copies a frame into the callback only while the worker is idle and running, then
 * hands the buffer back so the camera can deliver the next frame. The worker processes frames and
 * posts onFrameProcessed through the Handler; surfaceDestroyed stops it.
 */
package br.com.lordetia.esmeralda.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** A basic Camera preview class */
public abstract class CameraPreview extends SurfaceView
  implements SurfaceHolder.Callback, Camera.PreviewCallback {

  private static final String TAG = CameraPreview.class.getName();

  private CameraActivity mCameraActivity;
  /**
   * Created with no Looper argument, so it binds to the thread that builds the view;
   * onFrameProcessed runs on that thread.
   */
  private Handler mHandler = new Handler();
  private PreviewCallback mPreviewCallback = null;
  private byte[] mBuffer;

  public CameraPreview(Context context) {
    this(context, null);
  }

  public CameraPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  private void initialize(Context context) {
    // The view must sit inside a CameraActivity; any other Context makes this cast throw
    // ClassCastException.
    mCameraActivity = (CameraActivity) context;
    getHolder().addCallback(this);
    getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.d(TAG, "[surfaceCreated]");
    // No preview starts while the activity has no open camera, for example after onPause released
    // it.
    if (mCameraActivity != null && mCameraActivity.getCamera() != null) {
      startPreview();
    }
  }

  private void startPreview() {
    try {
      // The holder must be attached before startPreview so the frames have a surface to draw on.
      getCamera().setPreviewDisplay(getHolder());
      getCamera().startPreview();
      CameraActivity activity = getCameraActivity();
      CameraUtils.setCameraDisplayOrientation(activity, activity.getCameraId(), activity.getCamera());
    } catch (IOException e) {
      Log.d(TAG, "Error setting camera preview: " + e.getMessage());
    }
  }

  private void startPreviewCallback() {
    // start() only launches a thread when the callback is stopped, so calling this again from
    // surfaceChanged does not create a second worker.
    mPreviewCallback.start();

    // The buffer is queued first because the camera only delivers frames into buffers added this
    // way.
    mCameraActivity.getCamera().addCallbackBuffer(mBuffer);
    mCameraActivity.getCamera().setPreviewCallbackWithBuffer(this);
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d(TAG, "[surfaceDestroyed]");
    if (mPreviewCallback != null) {
      // This wakes the worker so run() exits its loop; onPreviewFrame also stops queuing the
      // buffer again, which ends frame delivery.
      mPreviewCallback.stopThread();
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    Log.d(TAG, "[surfaceChanged]");
    if (getHolder().getSurface() == null){
      // preview surface does not exist
      return;
    }

    // stop preview before making changes
    try {
      // Stopped before the display and buffer are reset; the exception is ignored when no preview
      // is running.
      mCameraActivity.getCamera().stopPreview();
    } catch (Exception e){
      // ignore: tried to stop a non-existent preview
    }

    // start preview with new settings
    try {
      setWillNotDraw(false);
      mCameraActivity.getCamera().setPreviewDisplay(getHolder());
      mCameraActivity.getCamera().startPreview();

      Camera.Size previewSize = mCameraActivity.getCamera().getParameters().getPreviewSize();
      // Bits are multiplied before dividing by 8 so fractional bytes per pixel stay exact. For
      // example, 640x480 in NV21 (12 bits per pixel) gives 640*480*12/8 = 460800 bytes.
      mBuffer = new byte[(previewSize.width *
        previewSize.height *
        ImageFormat.getBitsPerPixel(mCameraActivity.getCamera().getParameters().getPreviewFormat())) / 8];

      if (mPreviewCallback != null) {
        startPreviewCallback();
      }

    } catch (Exception e){
      Log.d(TAG, "Error starting camera preview: " + e.getMessage());
    }
  }

  @Override
  public final void onPreviewFrame(byte[] data, Camera camera) {
    synchronized (this) {
      // A frame that arrives while the worker is busy is dropped, so at most one frame waits for
      // processing.
      if (!mPreviewCallback.isProcessing() && !mPreviewCallback.isStopped()) {
        mPreviewCallback.setNewFrame(data);
      }
    }

    // The buffer can be handed back at once because setNewFrame keeps its own copy of the data.
    if (mCameraActivity.getCamera() != null && !mPreviewCallback.isStopped()) {
      mCameraActivity.getCamera().addCallbackBuffer(mBuffer);
    }
  }

  public final CameraActivity getCameraActivity() {
    return mCameraActivity;
  }

  public final Camera getCamera() {
    return getCameraActivity().getCamera();
  }

  /**
   * Sets a preview callback to be notified when a new frame is ready to be processed
   * @param callback A callback to be called on new frames
   */
  public final void setPreviewCallback(PreviewCallback callback) {
    mPreviewCallback = callback;
    // While the surface is still being created, surfaceChanged starts the callback later instead.
    if (!getHolder().isCreating() && mCameraActivity.getCamera() != null) {
      startPreviewCallback();
    }
  }

  /**
   * A Callback for asynchronous camera frame processing that occurs on a separate Thread.
   */
  public abstract class PreviewCallback implements Runnable {
    /**
     * Starts true so that the first start() launches the thread.
     */
    private boolean mStopThread = true;
    private boolean mProcessing;
    private byte[] mFrame;

    public synchronized void start() {
      if (mStopThread) {
        mStopThread = false;
        new Thread(this).start();
      }
    }

    @Override
    public final void run() {
      do {
        synchronized (this) {
          try {
            // wait for a new frame
            while (!mProcessing && !mStopThread) {
              wait();
            }
          } catch (InterruptedException e) {
            // An interrupt is only logged; the loop goes on and rechecks the stop flag.
            Log.e(TAG, "CameraWorker interrupted", e);
          }
        }

        // processFrame runs on this worker thread, and only a successful result posts
        // onFrameProcessed.
        if (!mStopThread && getCamera() != null && processFrame(mFrame)) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              onFrameProcessed();
            }
          });
        }
        // Clearing the flag lets onPreviewFrame accept the next frame.
        mProcessing = false;
      } while (!mStopThread);

      Log.d(TAG, "Finish processing thread");
    }

    /**
     * Process the frame.
     * @param frame The byte array to work on
     * @return True if frame processed successfully
     */
    protected abstract boolean processFrame(byte[] frame);

    /**
     * Called on UI Thread (Main Thread Looper) when a frame has been successfully processed.
     */
    protected abstract void onFrameProcessed();

    public final void stopThread() {
      mStopThread = true;
      synchronized (this) {
        notify();
      }
    }

    public final boolean isProcessing() {
      return mProcessing;
    }

    public final boolean isStopped() {
      return mStopThread;
    }

    public final void setNewFrame(byte[] data) {
      mProcessing = true;
      // The data is cloned because the camera writes the next frame into the same buffer once it
      // is handed back.
      mFrame = data.clone();
      synchronized (this) {
        notify();
      }
    }
  }
}
