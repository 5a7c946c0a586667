package br.com.lordetia.esmeralda.widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import br.com.lordetia.esmeralda.HostRunner;
import br.com.lordetia.esmeralda.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signature of an OS signature field. */
@RunWith(HostRunner.class)
public class SignatureTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Test
    public void signatureIsReturnedAsPngBytesWithTheCallersExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class)
                .putExtra(SignatureActivity.EXTRA_TEXT_UNDER_THE_LINE, "Assinatura do cliente") // as the OS field opens it
                .putExtra("field", 42);
        Activity screen = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        View pad = screen.findViewById(R.id.signature_pad);
        View save = screen.findViewById(R.id.signature_save);
        assertEquals("Assinatura do cliente", ((TextView) screen.findViewById(R.id.signature_text_under_the_line)).getText());
        assertFalse(save.isEnabled());

        sign(pad);
        assertTrue(save.isEnabled());
        save.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(42, result.getIntExtra("field", 0));
        byte[] bytes = result.getByteArrayExtra(SignatureActivity.SIGNATURE_BITMAP_BYTES);
        assertArrayEquals(PNG, Arrays.copyOf(bytes, 4));
        Bitmap signature = SignatureActivity.decodeBitmapBytes(bytes);
        assertEquals(pad.getWidth(), signature.getWidth());
        assertEquals(pad.getHeight(), signature.getHeight());
    }

    @Test
    public void clearedPadCannotBeSaved() {
        Activity screen = Robolectric.buildActivity(SignatureActivity.class).setup().get();
        View clear = screen.findViewById(R.id.signature_clear);
        sign(screen.findViewById(R.id.signature_pad));

        clear.performClick();

        assertFalse(clear.isEnabled());
        assertFalse(screen.findViewById(R.id.signature_save).isEnabled());
    }

    /** A finger stroke across the pad. */
    private static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 40 + 20 * i, 60 + 5 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 240, 110, 0));
    }
}
