package br.com.lordetia.esmeralda.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.camera.barcode.BarcodeScanner;
import br.com.lordetia.esmeralda.temp_rory.os.dialog.ProvisionDialog;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.widgets.ScannableEditText;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The barcode scan of a ScannableEditText. Play Services' barcode detector is not operational under
 * Robolectric, so the scanner is handed the barcode it found, as its preview hands it on a phone.
 */
@RunWith(HostRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneCamera.Screen.class, PhoneCamera.Film.class})
public class BarcodeScanTest {
    private Application app;
    private AppCompatActivity screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhoneCamera.install();
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void scannedMacAddressLandsInTheProvisioningField() {
        ProvisionDialog.show(screen, new MainData());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ScannableEditText mac = dialog.findViewById(R.id.mac_address);

        scan(mac, "a4c138f05b2e");

        assertEquals("A4:C1:38:F0:5B:2E", mac.getEditText().getText().toString());
    }

    @Test
    public void valueGoesToTheFieldWhoseScanWasTappedLast() {
        ScannableEditText first = new ScannableEditText(screen); // as SerialNumberAdapter makes its rows
        ScannableEditText second = new ScannableEditText(screen);
        first.setText("SN-1");
        tapScan(first);
        shadowOf(app).getNextStartedActivity();

        scan(second, "SN-2");
        scan(second, "SN-3");

        assertEquals("SN-1", first.getEditText().getText().toString());
        assertEquals("SN-3", second.getEditText().getText().toString());
    }

    /** Taps the field's scan icon; the scanner it opens finds the barcode. */
    private void scan(ScannableEditText field, String value) {
        tapScan(field);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BarcodeScanner.class.getName(), started.getComponent().getClassName());
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, started).setup().get();

        Barcode found = new Barcode();
        found.rawValue = value;
        found.displayValue = value;
        scanner.startBarcodeFound(found);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
    }

    private static void tapScan(ScannableEditText field) {
        ((ViewGroup) field).getChildAt(1).performClick();
    }
}
