package br.com.lordetia.esmeralda.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.camera.facedetection.Constants;
import br.com.lordetia.esmeralda.camera.facedetection.OpenCV;
import br.com.lordetia.esmeralda.camera.facedetection.OpenCVPreview;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The face check before a journey mark (camera/facedetection/OpenCV), fed with front-camera frames of
 * a real face: astronaut-face.jpg is a grey crop (210x280 from x 120, y 10) of scikit-image's
 * astronaut.png (NASA portrait of Eileen Collins, public domain), as Debian's python3-skimage ships it.
 * The blink is that face with its eyelids closed: each eye painted over with the skin just below it.
 */
@RunWith(HostRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneCamera.Screen.class, PhoneCamera.Film.class})
public class FaceCheckTest {
    /** The phone held close: the face fills the frame as the check asks. */
    private static final Rect NEAR = new Rect(30, 20, 150, 200);

    private Application app;
    private Mat face;
    private Mat blink;
    private ActivityController<OpenCV> controller;
    private Thread worker;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera.install();
        assertTrue(OpenCVLoader.initDebug());
        try (InputStream in = getClass().getResourceAsStream("astronaut-face.jpg")) {
            face = Imgcodecs.imdecode(new MatOfByte(in.readAllBytes()), Imgcodecs.IMREAD_GRAYSCALE);
        }
        blink = face.clone();
        closeEye(blink, new Point(81.5, 90), new Size(11, 5));
        closeEye(blink, new Point(126, 92), new Size(12, 5));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            holder(controller.get().findViewById(R.id.camera_drawing)).destroy();
            holder(preview(controller.get())).destroy();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void blinkOfTheFaceInFrontOfThePhoneLetsTheMarkGoOnWithItsPhoto() throws IOException {
        OpenCV activity = open();

        show(activity, new Mat(face, NEAR));
        assertEquals("Favor piscar os olhos para registrar o ponto.", status(activity));
        show(activity, new Mat(blink, NEAR));
        TestHost.waitFor("the face check to end", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(3, result.getIntExtra(Constants.EXTRA_STATUS_ID, -1));
        assertEquals("Chegada ao cliente", result.getStringExtra(Constants.EXTRA_JUSTIFICATION));
        File photo = new File(result.getStringExtra(Constants.EXTRA_IMAGE_PATH));
        assertEquals(OpenCVPreview.getBiometryDir(app), photo.getParentFile());
        // The photo kept is the last frame before the blink: the face with open eyes.
        Mat saved = Imgcodecs.imread(photo.getPath(), Imgcodecs.IMREAD_GRAYSCALE);
        assertEquals(new Size(228, 304), saved.size());
        assertEquals(1, faces(saved).length);
    }

    @Test
    public void keepsWaitingWithoutAFaceOrWhileTheFaceIsTooFarToSeeTheBlink() {
        OpenCV activity = open();

        show(activity, new Mat(face.size(), face.type(), new Scalar(128)));
        assertEquals("Procurando face...", status(activity));
        show(activity, face);
        assertEquals("Favor aproximar mais o rosto.", status(activity));
        show(activity, blink);
        show(activity, face);

        assertFalse(activity.isFinishing());
        assertEquals("Favor aproximar mais o rosto.", status(activity));
    }

    @Test
    public void photoThatCannotBeSavedEndsTheCheckWithAnError() throws IOException {
        Files.write(OpenCVPreview.getBiometryDir(app).toPath(), new byte[0]); // no folder can be made there
        OpenCV activity = open();

        show(activity, new Mat(face, NEAR));
        show(activity, new Mat(blink, NEAR));
        TestHost.waitFor("the face check to end", activity::isFinishing);

        assertEquals(Constants.RESULT_ERROR, shadowOf(activity).getResultCode());
        OpenCVPreview.getBiometryDir(app).delete();
    }

    /** Opened as TeamMemberParentActivity opens it; the window then gives the preview its surface. */
    private OpenCV open() {
        Intent intent = new Intent(app, OpenCV.class)
                .putExtra(Constants.EXTRA_STATUS_ID, 3)
                .putExtra(Constants.EXTRA_JUSTIFICATION, "Chegada ao cliente");
        controller = Robolectric.buildActivity(OpenCV.class, intent).setup();
        OpenCV activity = controller.get();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        holder(preview(activity)).emitSurfaceChanged(PixelFormat.OPAQUE, 720, 960);
        TestHost.waitFor("the frame worker", () -> (worker = frameWorker(before)) != null);
        return activity;
    }

    /**
     * The front camera hands a preview frame once the check waits for one. The sensor lies turned a
     * quarter, so what stands upright before the phone comes turned clockwise, in NV21: its luma,
     * then the chroma (grey here).
     */
    private void show(OpenCV activity, Mat upright) {
        PhoneCamera.Holder overlay = holder(activity.findViewById(R.id.camera_drawing));
        int posted = overlay.posted;
        TestHost.waitFor("the check to wait for a frame", () -> worker.getState() == Thread.State.WAITING);

        Camera camera = activity.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        Mat portrait = new Mat();
        Imgproc.resize(upright, portrait, new Size(size.height, size.width));
        Mat sensor = new Mat();
        Core.rotate(portrait, sensor, Core.ROTATE_90_CLOCKWISE);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        sensor.get(0, 0, frame);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);

        TestHost.waitFor("the frame to be drawn", () -> overlay.posted > posted);
    }

    private Thread frameWorker(Set<Thread> before) {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> !before.contains(e.getKey()))
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith("$PreviewCallback")))
                .map(java.util.Map.Entry::getKey).findFirst().orElse(null);
    }

    private static void closeEye(Mat image, Point eye, Size lid) {
        double skin = image.get((int) eye.y + 9, (int) eye.x)[0];
        Imgproc.ellipse(image, eye, lid, 0, 0, 360, new Scalar(skin), -1);
    }

    private Rect[] faces(Mat image) throws IOException {
        File cascade = File.createTempFile("cascade", ".xml");
        try (InputStream in = app.getResources().openRawResource(R.raw.lbpcascade_frontalface)) {
            Files.write(cascade.toPath(), in.readAllBytes());
        }
        MatOfRect faces = new MatOfRect();
        new CascadeClassifier(cascade.getPath()).detectMultiScale(image, faces);
        cascade.delete();
        return faces.toArray();
    }

    private static String status(OpenCV activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static OpenCVPreview preview(Activity activity) {
        return (OpenCVPreview) ((ViewGroup) activity.findViewById(R.id.preview_layout)).getChildAt(0);
    }

    private static PhoneCamera.Holder holder(android.view.View surfaceView) {
        return (PhoneCamera.Holder) ((SurfaceView) surfaceView).getHolder();
    }
}
