package br.com.lordetia.esmeralda.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoLogoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoTextareaData;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Camera screen that stamps the picture it takes: the date and time, the coordinates when the
 * textarea asks for them, and the logo file when it exists. The picture is saved as a JPEG and
 * returned with RESULT_OK and setData(Uri.fromFile(jpeg)).
 * <p>
 * Subclasses set {@link #textarea} and {@link #logo} after super.onCreate, so they are read only
 * from onResume on and when the picture is taken. Without a textarea the date and time go in the
 * bottom-left corner.
 */
public class BaseCameraTimestamp extends CameraActivity implements Camera.PictureCallback {
    private static final String TAG = BaseCameraTimestamp.class.getSimpleName();

    private static final String STATE_CAMERA_FACING = "camera_facing";
    /**
     * The largest picture size chosen, about 1920x1080, keeps the decoded bitmap small enough to
     * draw on.
     */
    private static final int MAX_PICTURE_PIXELS = 2100000;
    /**
     * Font sizes are taken as dp of a screen this wide, so the stamp covers the same share of the
     * picture as it would of the screen.
     */
    private static final float REFERENCE_WIDTH = 360f;
    private static final int JPEG_QUALITY = 90;
    private static final int DEFAULT_FONT_SIZE = 12;
    private static final int DEFAULT_LOGO_PERCENT = 25;

    protected PhotoTextareaData textarea;
    protected PhotoLogoData logo;

    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean capturing;
    private boolean locationRequested;
    private Location location;
    /**
     * A picture taken before the coordinates it needs arrived; it is saved when they do.
     */
    private byte[] pendingPicture;

    private View captureButton;
    private TextView txtDate;
    private TextView txtLatitudeLongitude;
    private ImageView imgLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; the camera opens in onResume with this facing.
        if (savedInstanceState != null) {
            cameraFacing = savedInstanceState.getInt(STATE_CAMERA_FACING, cameraFacing);
        }
        super.onCreate(savedInstanceState);

        ViewGroup previewContainer = findViewById(R.id.camera_preview);
        previewContainer.addView(new CameraPreview(this) { });

        captureButton = findViewById(R.id.capture);
        captureButton.setOnClickListener(v -> takePicture());

        View flipCamera = findViewById(R.id.flip_camera);
        if (CameraUtils.getCameraId(getOtherFacing()) != -1) {
            flipCamera.setOnClickListener(v -> flipCamera());
        } else {
            flipCamera.setVisibility(View.GONE);
        }

        txtDate = findViewById(R.id.txt_date);
        txtLatitudeLongitude = findViewById(R.id.txt_latitude_longitude);
        imgLogo = findViewById(R.id.img_logo);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }

        requestLocationIfNeeded();
        updateOverlay();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CAMERA_FACING, cameraFacing);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_camera_timestamp;
    }

    @Override
    protected int getCameraFacingDirection() {
        return cameraFacing;
    }

    @Override
    protected void setupCamera(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(this, parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        Camera.Size pictureSize = choosePictureSize(parameters.getSupportedPictureSizes());
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        parameters.setJpegQuality(JPEG_QUALITY);

        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // Some devices refuse a combination; the camera keeps its defaults then.
            Log.w(TAG, "Camera parameters refused", e);
        }
    }

    /**
     * The largest size up to MAX_PICTURE_PIXELS, or the smallest one when all are larger.
     */
    private Camera.Size choosePictureSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }

        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            long pixels = (long) size.width * size.height;
            if (smallest == null || pixels < (long) smallest.width * smallest.height) {
                smallest = size;
            }
            if (pixels <= MAX_PICTURE_PIXELS && (best == null || pixels > (long) best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : smallest;
    }

    private int getOtherFacing() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * The screen is built again with the other camera; onSaveInstanceState keeps the facing.
     */
    private void flipCamera() {
        if (capturing) {
            return;
        }
        cameraFacing = getOtherFacing();
        recreate();
    }

    private boolean needsCoordinates() {
        return textarea != null && textarea.hasLatitudeLongitude();
    }

    private void requestLocationIfNeeded() {
        if (!needsCoordinates() || location != null || locationRequested) {
            return;
        }

        locationRequested = true;
        NavigationUtils.getCoordinates(this, (acquired, requestTime) -> runOnUiThread(() -> onLocationAcquired(acquired)));
    }

    private void onLocationAcquired(Location acquired) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        location = acquired;
        updateOverlay();

        if (pendingPicture != null) {
            byte[] picture = pendingPicture;
            pendingPicture = null;
            savePicture(picture);
        }
    }

    /**
     * Shows on screen what will be stamped. Each view is optional.
     */
    private void updateOverlay() {
        if (txtDate != null) {
            txtDate.setText(DateTimeUtils.format(DateTimeUtils.now(this), "dd/MM/yyyy HH:mm"));
        }

        if (txtLatitudeLongitude != null) {
            if (needsCoordinates()) {
                txtLatitudeLongitude.setVisibility(View.VISIBLE);
                txtLatitudeLongitude.setText(location != null ? formatCoordinates(location) : "Obtendo localização...");
            } else {
                txtLatitudeLongitude.setVisibility(View.GONE);
            }
        }

        if (imgLogo != null) {
            File logoFile = getLogoFile();
            Bitmap logoImage = logoFile != null ? BitmapFactory.decodeFile(logoFile.getAbsolutePath()) : null;
            if (logoImage != null) {
                imgLogo.setImageBitmap(logoImage);
                imgLogo.setAlpha(getLogoAlpha() / 255f);
                imgLogo.setVisibility(View.VISIBLE);
            } else {
                imgLogo.setVisibility(View.GONE);
            }
        }
    }

    private void takePicture() {
        if (capturing || getCamera() == null) {
            return;
        }

        capturing = true;
        captureButton.setEnabled(false);
        try {
            getCamera().takePicture(null, null, this);
        } catch (RuntimeException e) {
            Log.e(TAG, "takePicture failed", e);
            onCaptureFailed("Não foi possível tirar a foto. Tente novamente.");
        }
    }

    /**
     * Receives the JPEG of the camera. When the stamp needs coordinates that have not arrived
     * yet, the picture waits for them.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (needsCoordinates() && location == null) {
            pendingPicture = data;
            Toast.makeText(this, "Aguardando a localização para concluir a foto...", Toast.LENGTH_LONG).show();
            requestLocationIfNeeded();
            return;
        }

        savePicture(data);
    }

    private void savePicture(byte[] data) {
        File jpeg = null;
        try {
            Bitmap picture = decodePicture(data);
            if (picture == null) {
                throw new IOException("A câmera não retornou uma imagem válida.");
            }

            drawStamp(picture);

            jpeg = createImageFile();
            FileOutputStream output = new FileOutputStream(jpeg);
            try {
                picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
            } finally {
                output.close();
                picture.recycle();
            }
        } catch (IOException e) {
            Log.e(TAG, "Picture not saved", e);
            if (jpeg != null) {
                jpeg.delete();
            }
            onCaptureFailed("Não foi possível salvar a foto. Tente novamente.");
            return;
        }

        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        finish();
    }

    private void onCaptureFailed(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        capturing = false;
        captureButton.setEnabled(true);
        // The preview stops when a picture is taken; it starts again for the next try.
        if (getCamera() != null) {
            try {
                getCamera().startPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "Preview not restarted", e);
            }
        }
    }

    /**
     * Decodes the JPEG upright and mutable. Returns null when the data is no image.
     */
    private Bitmap decodePicture(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }

        int rotation = getPictureRotation();
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }

        if (!bitmap.isMutable()) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = copy;
        }
        return bitmap;
    }

    /**
     * Degrees to turn the sensor picture so it stands as the screen shows it; the same sums as
     * CameraUtils.setCameraDisplayOrientation, without the front camera's mirror.
     */
    private int getPictureRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(getCameraId(), info);
        } catch (RuntimeException e) {
            Log.w(TAG, "No camera info, picture kept as taken", e);
            return 0;
        }

        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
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

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void drawStamp(Bitmap picture) {
        Canvas canvas = new Canvas(picture);
        PhotoTextareaData area = textarea != null ? textarea
                : new PhotoTextareaData(0, 0, PhotoTextareaData.POSITION_BOTTOM_LEFT, false, false,
                DEFAULT_FONT_SIZE, "#FFFFFF", 100, 50);

        int textPosition = validPosition(area.getPosition(), PhotoTextareaData.POSITION_BOTTOM_LEFT);
        Rect textBox = drawTextarea(canvas, area, textPosition);
        drawLogo(canvas, textBox, textPosition);
    }

    /**
     * Draws the lines on a black box whose alpha is the textarea opacity (percent) and whose
     * width is the textarea width (percent of the picture). Text too wide for the box is made
     * smaller. Returns the box.
     */
    private Rect drawTextarea(Canvas canvas, PhotoTextareaData area, int position) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        float scale = Math.min(width, height) / REFERENCE_WIDTH;

        List<String> lines = new ArrayList<>();
        lines.add(DateTimeUtils.format(DateTimeUtils.now(this), "dd/MM/yyyy HH:mm:ss"));
        if (area.hasLatitudeLongitude() && location != null) {
            lines.add(formatCoordinates(location));
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(parseColor(area.getFontColor(), Color.WHITE));
        float textSize = (area.getFontSize() > 0 ? area.getFontSize() : DEFAULT_FONT_SIZE) * scale;
        textPaint.setTextSize(textSize);

        int boxWidth = Math.max(1, Math.round(width * percent(area.getWidth(), 100) / 100f));

        // Padding is half the text size on each side: the box must hold widest + textSize.
        float widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, textPaint.measureText(line));
        }
        if (widest + textSize > boxWidth && widest > 0) {
            textSize = boxWidth / (widest / textSize + 1);
            textPaint.setTextSize(textSize);
        }

        float padding = textSize / 2;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        int boxHeight = Math.min(height, Math.round(lines.size() * lineHeight + 2 * padding));

        Rect box = placeInCorner(position, boxWidth, boxHeight, width, height);
        Paint boxPaint = new Paint();
        boxPaint.setColor(Color.BLACK);
        boxPaint.setAlpha(Math.round(255 * Math.max(0f, Math.min(100f, area.getOpacity())) / 100f));
        canvas.drawRect(box, boxPaint);

        float y = box.top + padding - metrics.ascent;
        for (String line : lines) {
            canvas.drawText(line, box.left + padding, y, textPaint);
            y += lineHeight;
        }
        return box;
    }

    /**
     * Fits the logo in a box of its width and height (percent of the picture), keeping its
     * proportions. In the textarea's corner it goes beside the text box, not over it.
     */
    private void drawLogo(Canvas canvas, Rect textBox, int textPosition) {
        File logoFile = getLogoFile();
        if (logoFile == null) {
            return;
        }
        Bitmap image = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
        if (image == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        float maxWidth = width * percent(logo.getWidth(), DEFAULT_LOGO_PERCENT) / 100f;
        float maxHeight = height * percent(logo.getHeight(), DEFAULT_LOGO_PERCENT) / 100f;
        float fit = Math.min(maxWidth / image.getWidth(), maxHeight / image.getHeight());
        int logoWidth = Math.max(1, Math.round(image.getWidth() * fit));
        int logoHeight = Math.max(1, Math.round(image.getHeight() * fit));

        int position = validPosition(logo.getPosition(), PhotoTextareaData.POSITION_TOP_RIGHT);
        Rect destination = placeInCorner(position, logoWidth, logoHeight, width, height);
        if (position == textPosition) {
            boolean top = position == PhotoTextareaData.POSITION_TOP_LEFT
                    || position == PhotoTextareaData.POSITION_TOP_RIGHT;
            destination.offset(0, top ? textBox.height() : -textBox.height());
        }

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(getLogoAlpha());
        canvas.drawBitmap(image, null, destination, paint);
        image.recycle();
    }

    /**
     * The logo file when the logo has one and it was downloaded, otherwise null.
     */
    private File getLogoFile() {
        if (logo == null || logo.getFilename() == null || logo.getFilename().isEmpty()) {
            return null;
        }
        File file = logo.getFile(this);
        return file.exists() ? file : null;
    }

    /**
     * The logo opacity may be a fraction (0 to 1) or a percent; 0 or less leaves it opaque.
     */
    private int getLogoAlpha() {
        float opacity = logo.getOpacity();
        if (opacity <= 0) {
            return 255;
        }
        float fraction = opacity <= 1 ? opacity : Math.min(opacity, 100f) / 100f;
        return Math.round(255 * fraction);
    }

    private static int validPosition(int position, int defaultPosition) {
        return position >= PhotoTextareaData.POSITION_TOP_LEFT && position <= PhotoTextareaData.POSITION_BOTTOM_RIGHT
                ? position : defaultPosition;
    }

    private static float percent(int value, int defaultValue) {
        return value > 0 && value <= 100 ? value : defaultValue;
    }

    private static Rect placeInCorner(int position, int boxWidth, int boxHeight, int width, int height) {
        int left = position == PhotoTextareaData.POSITION_TOP_RIGHT || position == PhotoTextareaData.POSITION_BOTTOM_RIGHT
                ? width - boxWidth : 0;
        int top = position == PhotoTextareaData.POSITION_TOP_LEFT || position == PhotoTextareaData.POSITION_TOP_RIGHT
                ? 0 : height - boxHeight;
        return new Rect(left, top, left + boxWidth, top + boxHeight);
    }

    private static int parseColor(String color, int defaultColor) {
        if (color == null || color.trim().isEmpty()) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    private static String formatCoordinates(Location location) {
        return String.format(Locale.US, "Lat: %.6f  Long: %.6f", location.getLatitude(), location.getLongitude());
    }

    /**
     * A new JPEG file among the app's pictures, named like PhotoUtils.createImageFile names them.
     */
    private File createImageFile() throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null || (!storageDir.exists() && !storageDir.mkdirs())) {
            throw new IOException("Could not create " + (storageDir != null ? storageDir.getAbsolutePath() : "null"));
        }
        return File.createTempFile("JPEG_" + DateTimeUtils.now(this) + "_", ".jpg", storageDir);
    }
}
