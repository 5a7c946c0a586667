/*
 * Turns camera preview frames into small grayscale images, finds exactly one face with the
 * activity's cascade classifier, then tracks it and compares the eye area between frames to detect
 * a blink. The isFaceDetected flag switches each frame between a search pass over the whole image
 * and a tracking pass around lastFaceRect. The tracking pass carries lastEyePairRect,
 * lastEyePairImage and imageBuffer from one frame to the next. When a blink is seen, processFrame
 * stops the thread and returns true. onFrameProcessed saves imageBuffer as a JPEG under the
 * biometry folder and returns its path to the calling activity. surfaceChanged must run before any
 * frame arrives, because byteArrayToMat relies on size, mImageHeight and mImageWidth.
 */
package br.com.lordetia.esmeralda.camera.facedetection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import br.com.lordetia.esmeralda.camera.CameraPreview;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class OpenCVPreview extends CameraPreview {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Camera preview size in landscape sensor orientation, read in surfaceChanged and used to
     * interpret each raw frame buffer.
     */
    private Camera.Size size;
    /**
     * Downscaled detection image size after rotation to portrait; all face and eye rectangles are
     * in this coordinate space.
     */
    private int mImageHeight;
    private int mImageWidth;

    /**
     * Result of the latest eye comparison and the value processFrame returns; it changes only
     * while tracking an acceptable face.
     */
    private boolean blinked = false;
    private Rect lastFaceRect;
    private boolean lastFaceAcceptable;

    private Rect lastEyePairRect;
    private boolean isFaceDetected = false;
    /**
     * Previous frame's eye-pair crop, shared with that frame's Mat; each tracking pass compares
     * against it, releases it and usually replaces it.
     */
    private Mat lastEyePairImage;

    private Paint textPaint = new Paint();
    private int textColor   = Color.rgb(0, 255, 0);

    /**
     * Outline colour follows the last acceptability check and is kept for later frames that find
     * no face.
     */
    private Paint mFacePaint = new Paint();
    /**
     * Consecutive tracking frames with no face found; reset on every hit.
     */
    private int notDetectedFrames;
    /**
     * Copy of the raw preview bytes of the latest frame kept for saving, independent of the
     * callback's array.
     */
    private byte[] imageBuffer;

    public OpenCVPreview(Context context) {
        this(context, null);
    }

    public OpenCVPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {

        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setStrokeWidth(10);
        textPaint.setColor(textColor);
        textPaint.setTextSize(Constants.TEXT_SIZE);

        setPreviewCallback(new PreviewCallback() {
            @Override
            protected boolean processFrame(byte[] data) {

                // Without a classifier the frame is dropped before the canvas is locked, so no
                // unlock is owed.
                if (getActivity().mFaceDetector == null) return false;

                final Mat mat = byteArrayToMat(data, true);
                SurfaceHolder drawHolder = getActivity().drawingView.getHolder();
                Canvas canvas = drawHolder.lockCanvas();
                // The overlay surface keeps its old drawing, so each frame starts by clearing it
                // to transparent.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (getActivity().illumination.isChecked()) {
                    // Window attributes belong to the UI thread, so maximum brightness is posted
                    // there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                            lp.screenBrightness = 1;
                            getActivity().getWindow().setAttributes(lp);
                        }
                    });
                    // White fill turns the screen into a light source: translucent over everything
                    // while searching, opaque except over the eye box while tracking.
                    if (!isFaceDetected) {
                        canvas.drawARGB(200, 255, 255, 255);
                    }
                    else {
                        fillOutsideRect(canvas, lastEyePairRect);
                    }
                }

                if (!isFaceDetected) {
                    MatOfRect facesMatOfRect = new MatOfRect();

                    // Full-frame search uses scale step 1.1 and 2 neighbours, with no minimum or
                    // maximum face size.
                    getActivity().mFaceDetector.detectMultiScale(mat, facesMatOfRect, 1.1, 2,
                            2, new org.opencv.core.Size(0, 0), new org.opencv.core.Size());

                    Rect[] facesArray = facesMatOfRect.toArray();
                    facesMatOfRect.release();

                    if (facesArray.length == 1) {
                        // Only a frame with exactly one face is buffered, so a saved photo can
                        // come from a one-face frame.
                        imageBuffer = data.clone();

                        // face = full-face
                        lastFaceRect = facesArray[0];

                        // eye = eye-pair
                        lastEyePairRect = cropEyes(lastFaceRect);
                        // The crop is taken at the same rectangle that the next frame compares
                        // against, which keeps both inputs to absdiff the same size.
                        lastEyePairImage = new Mat(mat, lastEyePairRect);

                        isFaceDetected = true;
                        lastFaceAcceptable = isFaceSizeAcceptable(lastFaceRect);

                        if (lastFaceAcceptable) {
                            drawText("Favor piscar os olhos para registrar o ponto.", Constants.BLINK_COLOR);
                            mFacePaint.setColor(Constants.SQUARE_COLOR);
                        }
                        else {
                            drawText("Favor aproximar mais o rosto.", Constants.ERROR_COLOR);
                            mFacePaint.setColor(Constants.ERROR_COLOR);
                        }

                        drawRectangle(canvas, lastEyePairRect, mFacePaint);
                    }
                    else if (facesArray.length > 1) {
                        // With several or no faces, the rectangle is not drawn and tracking does
                        // not start.
                        drawText("Mais de uma face encontrada!", Constants.ERROR_COLOR);
                    }
                    else {
                        drawText("Procurando face...", Constants.FACE_COLOR);
                    }
                }

                else {
                    // run face detection on a wider region around the last face
                    Rect[] eyesArray = new Rect[1];
                    // Example: face (50,40,100,120) on a 240x320 image grows by 20% per side to
                    // (30,16,140,168).
                    eyesArray[0] = expandRect(mat, lastFaceRect, 0.2, 0.2);

                    // Searches the whole expanded region (no start offset, full size) for faces at
                    // least half its width and height.
                    eyesArray = getRectangles(getActivity().mFaceDetector, mat, eyesArray[0], new org.opencv.core.Size(0.5, 0.5), new org.opencv.core.Size(0, 0), new org.opencv.core.Size(1, 1), 2);

                    // check if eyes have gone from open to closed
                    if (lastFaceAcceptable) {
                        // Runs before the rectangles are updated, so the current frame is cropped
                        // at the same position as the stored crop.
                        blinked = templateMatchRegions(mat, lastEyePairRect, lastEyePairImage);
                    }

                    // in case of detection errors, wait 2 frames without detected face to drop the current face
                    if (eyesArray.length != 0) {
                        notDetectedFrames = 0;
                        lastFaceRect   = eyesArray[0];
                        lastEyePairRect = cropEyes(eyesArray[0]);
                        lastFaceAcceptable   = isFaceSizeAcceptable(lastFaceRect);

                        if (lastFaceAcceptable) {
                            drawText("Favor piscar os olhos para registrar o ponto.", Constants.BLINK_COLOR);
                            mFacePaint.setColor(Constants.SQUARE_COLOR);
                        }
                        else {
                            drawText("Favor aproximar mais o rosto.", Constants.ERROR_COLOR);
                            mFacePaint.setColor(Constants.ERROR_COLOR);
                        }
                    }
                    else {
                        notDetectedFrames++;
                    }

                    // When no face was found this frame, the previous eye box is drawn again.
                    drawRectangle(canvas, lastEyePairRect, mFacePaint);

                    // Released only after the comparison has used it; a fresh crop is made below
                    // unless tracking is dropped.
                    lastEyePairImage.release();

                    if (blinked) {
                        stopThread();
                        notDetectedFrames = 3;
                    }

                    // Dropping tracking leaves lastEyePairImage released, and the search pass
                    // creates a new one before tracking resumes.
                    if ((eyesArray.length > 1) || (notDetectedFrames > Constants.FRAME_LIMIT)) {
                        isFaceDetected = false;
                    }
                    else {
                        // Buffer and crop now follow the rectangle just updated, ready for the
                        // next frame's comparison.
                        imageBuffer = data.clone();
                        lastEyePairImage = new Mat(mat, lastEyePairRect);
                    }
                }

                // The eye crop still holds a reference to this frame's pixels, so releasing mat
                // does not free them.
                mat.release();
                drawHolder.unlockCanvasAndPost(canvas);

                return blinked;
            }

            @Override
            protected void onFrameProcessed() {
                try {
                    // Saves whatever frame imageBuffer holds at this point, in colour at detection
                    // resolution.
                    String imagePath = saveImage(imageBuffer);
                    Intent result = new Intent();

                    // For a double journey, both journey ids and both biometry flags are copied
                    // from the launching intent into the result.
                    if (getActivity().getIntent().getBooleanExtra("EXTRA_DOUBLE_JOURNEY", false)) {
                        result.putExtra("EXTRA_DOUBLE_JOURNEY", true);
                        result.putExtra("EXTRA_FIRST_JOURNEY_STATUS_ID", getActivity().getIntent().getIntExtra("EXTRA_FIRST_JOURNEY_STATUS_ID", -1));
                        result.putExtra("EXTRA_SECOND_JOURNEY_STATUS_ID", getActivity().getIntent().getIntExtra("EXTRA_SECOND_JOURNEY_STATUS_ID", -1));
                        result.putExtra("EXTRA_FIRST_JOURNEY_REQUIRES_BIOMETRY", getActivity().getIntent().getBooleanExtra("EXTRA_FIRST_JOURNEY_REQUIRES_BIOMETRY",false));
                        result.putExtra("EXTRA_SECOND_JOURNEY_REQUIRES_BIOMETRY", getActivity().getIntent().getBooleanExtra("EXTRA_SECOND_JOURNEY_REQUIRES_BIOMETRY",false));
                    }

                    result.putExtra("EXTRA_STATUS_ID", getActivity().getIntent().getIntExtra("EXTRA_STATUS_ID", -1));
                    result.putExtra("EXTRA_IMAGE_PATH", imagePath);
                    result.putExtra("EXTRA_JUSTIFICATION", getActivity().getIntent().getStringExtra("EXTRA_JUSTIFICATION"));
                    getActivity().setResult(Activity.RESULT_OK, result);
                }
                catch (IOException ignored) {
                    // Custom result code with no intent data, reached when the JPEG cannot be
                    // written; the activity finishes either way.
                    getActivity().setResult(-2);
                }

                getActivity().finish();
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Rotates only the on-screen preview; callback frame bytes keep sensor orientation, which
        // is why byteArrayToMat turns them itself.
        getCamera().setDisplayOrientation(90);
        super.surfaceChanged(holder, format, width, height);
        // Read after the base surfaceChanged returns, so detection dimensions follow the preview
        // size in use from then on.
        size = getCamera().getParameters().getPreviewSize();
        calculateImageDimensions();
    }

    private Rect[] getRectangles(CascadeClassifier classifier, Mat mat, Rect region, org.opencv.core.Size minSize, org.opencv.core.Size initialBorder, org.opencv.core.Size endBorder, int minNeighbors) {
        // minSize is a fraction of the region: 0.5 on a 200x240 region gives a minimum of 100x120.
        org.opencv.core.Size scaledMinSize = new org.opencv.core.Size(region.width * minSize.width, region.height * minSize.height);

        int initialX = region.x;
        int initialY = region.y;
        // A nonzero border divides the region size: an initial border of 4 shifts the start by a
        // quarter of the width or height.
        if (initialBorder.width != 0) initialX += (int)(region.width / initialBorder.width);
        if (initialBorder.height != 0) initialY += (int)(region.height / initialBorder.height);

        // An end border of 1 keeps the full size; 2 would keep half.
        int width  = (int)(region.width / endBorder.width);
        int height = (int)(region.height / endBorder.height);

        Rect   subRegion = new Rect(initialX, initialY, width, height);
        Mat    submat = new Mat(mat, subRegion);
        MatOfRect matOfRect = new MatOfRect();

        // With a null classifier no detection runs and an empty array is returned.
        if (classifier != null) classifier.detectMultiScale(submat, matOfRect, 1.15, minNeighbors, 0, scaledMinSize, new org.opencv.core.Size());

        Rect[] rectArray = matOfRect.toArray();

        // Hits are relative to the sub-region, so they are shifted back into frame coordinates: a
        // hit at (10,20) in a region starting at (100,50) becomes (110,70).
        for (int i = 0; i < rectArray.length; i++) {
            rectArray[i].x += initialX;
            rectArray[i].y += initialY;
        }

        submat.release();
        matOfRect.release();

        return rectArray;
    }

    private void drawRectangle(Canvas canvas, Rect region, Paint paintStyle) {
        // Maps from detection-image pixels to view pixels, then mirrors into an Android rectangle.
        canvas.drawRect(transformRect(scaleRect(region)), paintStyle);
    }

    private Rect scaleRect(Rect rect) {
        // Example: a 240x320 image on a 720x960 view gives scale 3, so (40,60,80,30) becomes
        // (120,180,240,90).
        float heightScale = (float) getHeight() / (float) mImageHeight;
        float widthScale  = (float) getWidth() / (float) mImageWidth;

        return new Rect((int)(rect.x * widthScale), (int)(rect.y * heightScale), (int)(rect.width * widthScale), (int)(rect.height * heightScale));
    }

    private void drawText(final String text, final int color) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status text lives on the activity's view, so the change is posted to the UI
                // thread.
                getActivity().mStatus.setTextColor(color);
                getActivity().mStatus.setText(text);
            }
        });
    }

    private void fillOutsideRect(Canvas canvas, Rect innerRect) {
        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setStyle(Paint.Style.FILL);

        // The four bands are built in view coordinates, so the eye box is scaled first.
        innerRect = scaleRect(innerRect);

        // Top and bottom bands span the full width and left and right bands the full height;
        // overlaps are painted the same white.
        Rect top    = new Rect(0, 0, getWidth(), innerRect.y);
        Rect bottom = new Rect(0, (int) innerRect.br().y, getWidth(), getHeight() - (int) innerRect.br().y);
        Rect left   = new Rect(0, 0, innerRect.x, getHeight());
        Rect right  = new Rect((int) innerRect.br().x, 0, getWidth() - (int) innerRect.br().x, getHeight());

        canvas.drawRect(transformRect(top), paint);
        canvas.drawRect(transformRect(bottom), paint);
        canvas.drawRect(transformRect(left), paint);
        canvas.drawRect(transformRect(right),  paint);
    }

    private android.graphics.Rect transformRect(Rect rect) {
        // Flips left to right across the view width and converts x,y,width,height to
        // left,top,right,bottom: with width 720, x 120 and width 240, it gives left 360 and right
        // 600.
        return new android.graphics.Rect (getWidth() - rect.x - rect.width, rect.y, getWidth() - rect.x, rect.y + rect.height);
    }

    private String saveImage(byte[] data) throws IOException {

        // Uses the colour conversion path, so the saved image is BGR, as imwrite expects, rather
        // than the grayscale detection image.
        Mat mat = byteArrayToMat(data, false);
        MatOfInt mParams = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, Constants.IMAGE_QUALITY);
        // The name has one-second resolution, so two saves within the same second share a file
        // name.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        // Uses the program's own clock from DateTimeUtils for the file name.
        File biometryFile = getBiometryFile(getContext(), dateFormat.format(new Date(DateTimeUtils.now(getContext()))) + ".jpg");
        // imwrite makes no folders, so the biometry folder is made before the first photo.
        biometryFile.getParentFile().mkdirs();

        // imwrite reports failure by returning false, which is turned into an IOException for
        // onFrameProcessed.
        if (!Imgcodecs.imwrite(biometryFile.getAbsolutePath(), mat,  mParams)) {
            throw new IOException("Failed to save image in " + biometryFile.getAbsolutePath());
        }

        return biometryFile.getAbsolutePath();
    }

    public static File getBiometryDir(Context context) {
        // Photos live in an app-private folder; these static helpers let other code locate them
        // without an instance.
        return new File(context.getFilesDir(), "biometry");
    }

    public static File getBiometryFile(Context context, String fileName) {
        return new File(getBiometryDir(context), fileName);
    }

    private Mat byteArrayToMat(byte[] data, boolean resize) {

        // An NV21 frame is one byte plane of height rows of luma plus height/2 rows of interleaved
        // chroma: 640x480 gives 720 rows of 640 bytes.
        Mat yuvMat = new Mat(size.height + size.height / 2, size.width, CvType.CV_8UC1);
        yuvMat.put(0, 0, data);

        Mat tempMat = new Mat();
        Mat rgbaMat = new Mat();

        if (resize) {
            // Resizing the whole buffer as one channel keeps the luma rows on top; the gray
            // conversion then reads only those rows, at mImageWidth rows by mImageHeight columns.
            Imgproc.resize(yuvMat, tempMat, new org.opencv.core.Size(mImageHeight, mImageWidth * 1.5));
            Imgproc.cvtColor(tempMat, rgbaMat, Imgproc.COLOR_YUV2GRAY_420);
        }
        else {
            // At full size, converted to colour first and then shrunk to the same detection size,
            // so saved pixels line up with detection rectangles.
            Imgproc.cvtColor(yuvMat, tempMat, Imgproc.COLOR_YUV420sp2BGR);
            Imgproc.resize(tempMat, rgbaMat, new org.opencv.core.Size(mImageHeight, mImageWidth));
        }

        // Transposing and then flipping around the x axis turns the landscape frame into a
        // portrait image mImageWidth wide and mImageHeight tall.
        Mat mRgba = rgbaMat.t();
        Core.flip(mRgba, mRgba, 0);

        yuvMat.release();
        tempMat.release();
        rgbaMat.release();

        return mRgba;
    }

    private Rect expandRect(Mat mat, Rect rect, double scaleWidth, double scaleHeight) {
        // Each side grows by the given fraction of the size; the result is clamped to the image,
        // with the end limited to the last column or row.
        double startX = rect.x - (rect.width * scaleWidth);
        double startY = rect.y - (rect.height * scaleHeight);
        double endX   = rect.x + (rect.width * (1 + scaleWidth));
        double endY   = rect.y + (rect.height * (1 + scaleHeight));

        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;

        if (endX >= mat.cols()) endX = mat.cols() - 1;
        if (endY >= mat.rows()) endY = mat.rows() - 1;

        return new Rect((int)startX, (int)startY, (int)(endX - startX), (int)(endY - startY));
    }

    private Rect cropEyes(Rect face) {
        // Eye-pair box as fractions of the face box, from the Constants values.
        return new Rect(face.x + (int)(face.width * Constants.X), face.y + (int)(face.height * Constants.Y), (int)(face.width * Constants.WIDTH), (int)(face.height * Constants.HEIGHT));
    }

    /**
     * Reports a blink when the change between the stored eye crop and the same area now forms two
     * compact blobs, one in each eye window. Both inputs must have the same size for absdiff.
     */
    private boolean templateMatchRegions(Mat mat, Rect lastEyes, Mat eyes) {
        Mat matEyes = new Mat();
        Mat grayLastEyes = new Mat();
        Mat grayEyes = new Mat();

        org.opencv.core.Size size = new org.opencv.core.Size(Constants.CROSS_WIDTH, Constants.CROSS_HEIGHT);
        Mat lastEyesRegion = mat.submat(lastEyes);
        // Histogram equalisation of both crops makes the difference depend on shape more than on
        // overall brightness.
        Imgproc.equalizeHist(lastEyesRegion, grayLastEyes);
        lastEyesRegion.release();
        Imgproc.equalizeHist(eyes, grayEyes);
        Core.absdiff(grayLastEyes, grayEyes, matEyes);
        grayLastEyes.release();
        grayEyes.release();

        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_CROSS, size);
        // Erosion with the cross element removes thin and isolated difference pixels.
        Imgproc.erode(matEyes, matEyes, element);
        element.release();

        // The halves are views into matEyes, so thresholding them writes into matEyes; each half
        // picks its own Otsu threshold.
        Mat leftHalf  = matEyes.submat(0, matEyes.rows(), 0, matEyes.cols() / 2);
        Mat rightHalf = matEyes.submat(0, matEyes.rows(), matEyes.cols() / 2, matEyes.cols());

        Imgproc.threshold(leftHalf, leftHalf, 0, 255, Imgproc.THRESH_OTSU);
        Imgproc.threshold(rightHalf, rightHalf, 0, 255, Imgproc.THRESH_OTSU);
        leftHalf.release();
        rightHalf.release();

        // The 3x3 median removes leftover single-pixel specks before counting blobs.
        Imgproc.medianBlur(matEyes, matEyes, 3);

        Mat stats = new Mat();
        Mat cents = new Mat();
        Mat label = new Mat();

        // The count includes label 0, the background, so the loop below starts at 1.
        int nccomps = Imgproc.connectedComponentsWithStats(matEyes, label, stats, cents);
        label.release();
        cents.release();

        // Thirty or more components means the change is too scattered to be a blink.
        if (nccomps < 30) {
            Rect leftEye = new Rect((int)(matEyes.width() * Constants.X_EYES),  (int)(matEyes.height() * Constants.Y_EYES), (int)(matEyes.width() * Constants.WIDTH_EYES), (int)(matEyes.height() * Constants.HEIGHT_EYES));
            // Both windows share size and height; the right one starts at the middle column.
            Rect rightEye = new Rect((int)(matEyes.width() * 0.5), (int)(matEyes.height() * Constants.Y_EYES), (int)(matEyes.width() * Constants.WIDTH_EYES), (int)(matEyes.height() * Constants.HEIGHT_EYES));
            Rect eyeRect[] = new Rect[2];

            eyeRect[0] = new Rect();
            eyeRect[1] = new Rect();

            int minX[] = new int[2];
            int maxX[] = new int[2];
            // minX treats 0 as not yet set, while minY starts at the largest int so any first y
            // wins.
            int minY[] = {Integer.MAX_VALUE, Integer.MAX_VALUE};
            int maxY[] = new int[2];
            int leftEyeInside = 0;
            int rightEyeInside = 0;
            int smallCompsCount = 0;

            for (int i = 1; i < nccomps; i++) {
                int width  = (int)stats.get(i, Imgproc.CC_STAT_WIDTH)[0];
                int height = (int)stats.get(i, Imgproc.CC_STAT_HEIGHT)[0];
                int x      = (int)stats.get(i, Imgproc.CC_STAT_LEFT)[0];
                int y      = (int)stats.get(i, Imgproc.CC_STAT_TOP)[0];
                double area = stats.get(i, Imgproc.CC_STAT_AREA)[0];

                // Any single component wider or taller than the allowed fraction rejects the frame
                // at once.
                if ((width > matEyes.width() * Constants.WIDTH_MAX) || (height > matEyes.height() * Constants.HEIGHT_MAX)) {
                    return releaseMats(false, matEyes, stats);
                }

                Rect compRect = new Rect(x, y, width, height);
                boolean leftEyeInsideIter = isRectInside(leftEye, compRect);
                boolean rightEyeInsideIter = isRectInside(rightEye, compRect);

                // Components not wholly inside either window are ignored; one inside both counts
                // for the left.
                if (!leftEyeInsideIter && !rightEyeInsideIter) continue;

                // Small blobs count toward the noise limit instead of toward an eye box.
                if (area < (leftEye.area() * Constants.AREA_NOISE)) {
                    smallCompsCount++;
                    continue;
                }

                if (leftEyeInsideIter) {
                    leftEyeInside = 1;
                }
                else {
                    rightEyeInside = 1;
                }

                // Grows the bounding box of the eye whose window holds this component.
                if (x < minX[(leftEyeInsideIter) ? 0 : 1] || minX[(leftEyeInsideIter) ? 0 : 1] == 0) {
                    minX[(leftEyeInsideIter) ? 0 : 1] = x;
                }

                if ((x + width) > maxX[(leftEyeInsideIter) ? 0 : 1]) {
                    maxX[(leftEyeInsideIter) ? 0 : 1] = x + width;
                }

                if (y < minY[(leftEyeInsideIter) ? 0 : 1]) {
                    minY[(leftEyeInsideIter) ? 0 : 1] = y;
                }

                if ((y + height) > maxY[(leftEyeInsideIter) ? 0 : 1]) {
                    maxY[(leftEyeInsideIter) ? 0 : 1] = y + height;
                }
            }

            // A blink needs change in both eyes and fewer small blobs than IGNORED_MAX.
            if (leftEyeInside == 0 || rightEyeInside == 0 || smallCompsCount >= Constants.IGNORED_MAX) {
                return releaseMats(false, matEyes, stats);
            }

            eyeRect[0] = new Rect(minX[0], minY[0], (maxX[0] - minX[0]), (maxY[0] - minY[0]));
            eyeRect[1] = new Rect(minX[1], minY[1], (maxX[1] - minX[1]), (maxY[1] - minY[1]));

            for (Rect rect : eyeRect) {
                // Each eye box must fall between the top and bottom limits, have height and width
                // within the MIN and MAX fractions, and be filled to at least AREA_OCCUPIED
                // percent.
                if ((rect.tl().y < matEyes.height() * Constants.BOUNDARY_TOP) || (rect.br().y > matEyes.height() * Constants.BOUNDARY_BOTTOM) ||
                            (rect.height < matEyes.height() * Constants.HEIGHT_MIN) || (rect.height > matEyes.height() * Constants.HEIGHT_MAX) ||
                            (rect.width  < matEyes.width()  * Constants.WIDTH_MIN) || (rect.width > matEyes.width()  * Constants.WIDTH_MAX)) {
                    return releaseMats(false, matEyes, stats);
                }
                else {
                    Mat eyeRegion = matEyes.submat(rect);
                    double ratio = countPixelRatio(eyeRegion);
                    eyeRegion.release();
                    if (ratio < Constants.AREA_OCCUPIED) {
                        return releaseMats(false, matEyes, stats);
                    }
                }
            }

            return releaseMats(true, matEyes, stats);
        }

        return releaseMats(false, matEyes, stats);
    }

    /**
     * Frees the given Mats and passes the result through, so each exit can clean up in one return.
     */
    private boolean releaseMats(boolean result, Mat... mats) {
        for (Mat m : mats) {
            m.release();
        }
        return result;
    }

    private double countPixelRatio(Mat mat) {
        int countNonZero = 0;

        for (int i = 0; i < mat.rows(); i++) {
            for (int j = 0; j < mat.cols(); j++) {
                if (mat.get(i, j)[0] != 0) {
                    countNonZero++;
                }
            }
        }

        // Percentage from 0 to 100: 15 nonzero pixels in a 6x10 region gives 25.0.
        return (double)(countNonZero * 100) / (double)(mat.cols() * mat.rows());
    }

    private boolean isRectInside(Rect bigger, Rect smaller) {
        // Inclusive containment using bottom-right corners (x plus width), so equal edges count as
        // inside.
        return ((bigger.x <= smaller.x) && (bigger.y <= smaller.y) && (bigger.br().x >= smaller.br().x) && (bigger.br().y >= smaller.br().y));
    }

    private boolean isFaceSizeAcceptable(Rect faceRect) {
        // Height is measured in detection-image pixels, not screen pixels.
        return faceRect.height >= Constants.FACE_HEIGHT;
    }

    /**
     * Euclid's algorithm: GCF(640,480) goes 640 mod 480 = 160, then 480 mod 160 = 0, giving 160.
     */
    private int GCF(int a, int b) {
        while (b > 0) {
            int temp = b;
            b = a % b;
            a = temp;
        }

        return a;
    }

    private void calculateImageDimensions() {
        int gcf = GCF(size.width, size.height);

        // Height takes the sensor width because the image is rotated to portrait: 640x480 reduces
        // to height 4 and width 3.
        mImageHeight = size.width / gcf;
        mImageWidth  = size.height / gcf;

        // grow the reduced aspect ratio until the area is large enough and both sides are even
        int i = 1;
        // The 4:3 example grows in steps to 8x6, 12x9, 16x12 and so on; even sides make the
        // 1.5-times row count whole and divisible by 3 for the YUV conversion.
        while (((mImageHeight * mImageWidth) < Constants.IMAGE_AREA) || (mImageHeight % 2 != 0) || (mImageWidth % 2 != 0)) {
            i++;
            mImageHeight = i * (size.width / gcf);
            mImageWidth  = i * (size.height / gcf);
        }
    }

    private OpenCV getActivity() {
        // The hosting camera activity must be an OpenCV instance, since its detector and views are
        // read through this cast.
        return (OpenCV)getCameraActivity();
    }
}
