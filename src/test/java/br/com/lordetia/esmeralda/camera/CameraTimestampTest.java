package br.com.lordetia.esmeralda.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.TestHost;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMOSModelPhotoLogo;
import br.com.lordetia.esmeralda.data.TMOSModelPhotoTextarea;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.temp_rory.fuel.FuelOdometerCameraActivity;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoLogoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoTextareaData;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cameras that stamp their photos: CameraTimestamp for OS photos (stamp settings of the
 * equipment model) and FuelOdometerCameraActivity for the odometer of a fuel request.
 */
@RunWith(HostRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneCamera.Screen.class, PhoneCamera.Film.class})
public class CameraTimestampTest {
    private static final double LAT = -23.5558, LNG = -46.6623;
    private static final String COORDINATES = "Lat: -23.555800  Long: -46.662300";

    private Application app;

    @Before
    public void setUp() throws IOException {
        TestHost.resetSingletons(RequestManager.class, LocationManager.class);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        Device.setLeasingId(app, 7);
        TestHost.webservice();
        PhoneCamera.install();
        PhoneCamera.scene = jpeg(1280, 960);
        PhoneCamera.Film.texts.clear();
        PhoneCamera.Film.images.clear();
    }

    @Test
    public void osPhotoIsStampedWithDateCoordinatesAndTheModelLogoAndReturned() {
        SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
        TMOSModelPhotoTextarea.insert(db, 1, new PhotoTextareaData(5, 1, PhotoTextareaData.POSITION_BOTTOM_LEFT,
                false, true, 14, "#FFFF00", 80, 60));
        TMOSModelPhotoLogo.insert(app, db, 1, new PhotoLogoData(6, 1, PhotoTextareaData.POSITION_TOP_RIGHT,
                20, 20, 0.8f, "logo-esmeralda.png", 0));
        File logo = new File(PhotoLogoData.getDir(app), "logo-esmeralda.png");
        TestHost.waitFor("the logo download", logo::exists);
        gpsFix();

        Intent intent = new Intent(app, CameraTimestamp.class).putExtra("modelId", 1); // as PhotoUtils opens it
        Activity camera = Robolectric.buildActivity(CameraTimestamp.class, intent).setup().get();
        assertEquals(COORDINATES, text(camera, R.id.txt_latitude_longitude));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.img_logo).getVisibility());
        camera.findViewById(R.id.capture).performClick();

        File photo = returnedPhoto(camera);
        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        assertEquals("turned upright", 960, picture.getWidth());
        assertEquals(1280, picture.getHeight());
        String today = DateTimeUtils.format(DateTimeUtils.now(app), "dd/MM/yyyy");
        List<String> stamp = PhoneCamera.Film.texts;
        assertTrue(stamp.toString(), stamp.stream().anyMatch(line -> line.startsWith(today + " ")));
        assertTrue(PhoneCamera.Film.texts.contains(COORDINATES));
        Bitmap logoImage = BitmapFactory.decodeFile(logo.getPath());
        Rect logoBox = PhoneCamera.Film.images.get(0);
        assertEquals("in the top-right corner, 20% of the picture wide", new Rect(768, 0, 960,
                Math.round(192f * logoImage.getHeight() / logoImage.getWidth())), logoBox);
    }

    @Test
    public void odometerPhotoTakenBeforeTheFirstFixIsStampedAndReturnedWhenTheFixArrives() {
        // as a fuel request opens it
        Activity camera = Robolectric.buildActivity(FuelOdometerCameraActivity.class).setup().get();
        assertEquals("Obtendo localização...", text(camera, R.id.txt_latitude_longitude));
        camera.findViewById(R.id.capture).performClick();

        assertFalse(camera.isFinishing());
        assertEquals("Aguardando a localização para concluir a foto...", ShadowToast.getTextOfLatestToast());
        gpsFix();
        assertTrue(returnedPhoto(camera).exists());
        assertTrue(PhoneCamera.Film.texts.contains(COORDINATES));
        assertTrue("no logo", PhoneCamera.Film.images.isEmpty());
    }

    @Test
    public void cameraThatGivesNoImageLeavesTheScreenOpenToTryAgain() {
        PhoneCamera.scene = null; // Robolectric's camera hands an empty picture
        Activity camera = Robolectric.buildActivity(CameraTimestamp.class).setup().get();
        View capture = camera.findViewById(R.id.capture);
        capture.performClick();

        assertFalse(camera.isFinishing());
        assertEquals("Não foi possível salvar a foto. Tente novamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(capture.isEnabled());
        assertTrue(shadowOf(((CameraActivity) camera).getCamera()).isPreviewing());
    }

    private static File returnedPhoto(Activity camera) {
        TestHost.waitFor("the photo", camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File photo = new File(shadowOf(camera).getResultIntent().getData().getPath());
        assertTrue(photo.length() > 0);
        return photo;
    }

    /** The phone's GPS: the app's location service listens, and a fix comes in at OS 9001's address. */
    private void gpsFix() {
        LocationManager.getInstance(app).requestLocationUpdates(app);
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager system =
                (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(system).simulateLocation(fix);
        TestHost.waitFor("the fix", () -> LocationManager.getLastConfirmedLocation(app) != null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the lens sees: a grey landscape JPEG as the back camera's sensor takes it. */
    private static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, 0x808080);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
