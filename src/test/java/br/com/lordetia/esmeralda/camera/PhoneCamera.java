package br.com.lordetia.esmeralda.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's cameras, as the camera tests need them (Robolectric's ShadowCamera hands an empty
 * picture and its SurfaceView has no surface to draw on): a back camera and a front camera with
 * the sensor orientations and focus modes of a phone, a shutter that hands the JPEG of what the
 * lens sees, and surfaces that the window creates and that can be drawn on.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    /** The JPEG the camera takes; null: what Robolectric's camera hands (no picture). */
    public static byte[] scene;

    @RealObject
    private Camera camera;

    /** A back camera (id 0, sensor turned 90°) and a front one (id 1, 270°), with autofocus. */
    public static void install() {
        scene = null;
        ShadowCamera.clearCameraInfo();
        add(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        add(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void add(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.release();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (scene == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(scene.clone(), camera);
    }

    /** A surface view whose surface exists and whose canvas is a bitmap; counts what was posted. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public Holder getFakeSurfaceHolder() {
            return holder;
        }
    }

    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = new Surface();
        private final Bitmap bitmap = Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888);
        public volatile int posted;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }

        /** The window takes the surface away, as when the screen closes. */
        public void destroy() {
            for (SurfaceHolder.Callback callback : getCallbacks()) callback.surfaceDestroyed(this);
        }
    }

    /**
     * Robolectric's legacy canvas draws no pixels; this one also keeps what the app drew: the lines
     * of text and where images went (the camera tests read the stamp of a photo from it).
     */
    @Implements(Canvas.class)
    public static class Film extends ShadowLegacyCanvas {
        static final List<String> texts = new ArrayList<>();
        static final List<Rect> images = new ArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Implementation
        @Override
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            images.add(new Rect(dst));
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }
}
