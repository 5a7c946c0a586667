/*
 * Shows a signature pad with an optional caption and returns the drawing as PNG bytes. onCreate
 * wires the pad listeners, which enable Clear and Save only while the pad has strokes, and fills
 * the caption from EXTRA_TEXT_UNDER_THE_LINE. Save draws a white background, the layout's drawing
 * elements and the transparent strokes into one bitmap. It encodes that bitmap and returns it
 * together with the caller's extras. decodeBitmapBytes turns the bytes back into a bitmap for the
 * receiver.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.BaseActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;

public class SignatureActivity extends BaseActivity {

    public static final String EXTRA_TEXT_UNDER_THE_LINE = "EXTRA_TEXT_UNDER_THE_LINE";
    public static final String SIGNATURE_BITMAP_BYTES = "SIGNATURE_BITMAP_BYTES";

    private SignaturePad pad;
    /**
     * Kept so that the caption can be read and Save can copy the caller's extras into the result.
     */
    private Intent incomingIntent;
    private Button clearButton;
    private Button saveButton;
    private TextView textUnderTheLine;
    private ConstraintLayout drawingElements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.incomingIntent = getIntent();
        setContentView(R.layout.activity_signature);

        this.pad = (SignaturePad) findViewById(R.id.signature_pad);
        this.clearButton = (Button) findViewById(R.id.signature_clear);
        this.saveButton = (Button) findViewById(R.id.signature_save);
        this.drawingElements = (ConstraintLayout) findViewById(R.id.signature_drawing_elements);
        this.textUnderTheLine = (TextView) findViewById(R.id.signature_text_under_the_line);

        // The initial button state follows the pad's content, and afterwards onSigned and onClear
        // keep it in step.
        toggleButtons(!pad.isEmpty());

        setPadListeners();
        setClearButtonListener();
        setSaveButtonListener();
        setTextUnderTheLine();
    }

    private void setPadListeners() {
        pad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() { }

            @Override
            public void onSigned() {
                toggleButtons(true);
            }

            @Override
            public void onClear() {
                toggleButtons(false);
            }
        });
    }

    private void setClearButtonListener() {
        // Clearing the pad fires onClear, which disables both buttons again.
        clearButton.setOnClickListener(view -> pad.clear());
    }

    private void setSaveButtonListener() {
        saveButton.setOnClickListener(view -> {
            final Intent data = new Intent();
            data.putExtra(SIGNATURE_BITMAP_BYTES, encodeBitmap(getCustomBitmap()));

            // The caller's extras are added after the signature bytes, so they come back in the
            // result alongside the signature.
            if (incomingIntent.getExtras() != null) {
                data.putExtras(incomingIntent.getExtras());
            }

            setResult(RESULT_OK, data);
            finish();
        });
    }

    private void setTextUnderTheLine() {
        final String str = incomingIntent.getStringExtra(EXTRA_TEXT_UNDER_THE_LINE);

        // A missing caption leaves the text empty instead of passing null to setText.
        textUnderTheLine.setText((str == null ? "" : str));
    }

    private void toggleButtons(boolean active) {
        clearButton.setEnabled(active);
        saveButton.setEnabled(active);
    }

    /**
     * Layers are drawn in this order: white fill, then drawingElements at the canvas origin, then
     * the strokes on top. The result takes the pad bitmap's size and config, so anything of
     * drawingElements outside that area is cut off.
     */
    private Bitmap getCustomBitmap() {
        Bitmap source = pad.getTransparentSignatureBitmap();

        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        drawingElements.draw(canvas);
        canvas.drawBitmap(source, 0f, 0f, null);

        return result;
    }

    private byte[] encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        return outStream.toByteArray();
    }

    /**
     * This is the inverse of encodeBitmap for the receiving side. A null array throws, because
     * bytes.length is read.
     */
    public static Bitmap decodeBitmapBytes(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
