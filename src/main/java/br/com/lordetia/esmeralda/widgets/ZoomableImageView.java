package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that fits its picture inside the view and lets the user zoom it with a pinch or a
 * double tap and move the zoomed picture with a finger. The picture never shrinks below the fitted
 * size and never leaves a gap at an edge it could cover. A single tap still reaches the click
 * listener. With zoom disabled it behaves as a plain fitted ImageView.
 */
public class ZoomableImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    // Fits the drawable in the view; zoomMatrix is applied on top of it, in view coordinates.
    private Matrix baseMatrix;
    private Matrix zoomMatrix;
    private final Matrix drawMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    private boolean zoomEnabled = true;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getCurrentScale() > 1f) {
                    zoomMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || getCurrentScale() <= 1f) {
                    return false;
                }
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        if (!enabled) {
            resetZoom();
        }
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * Shows the whole picture again, fitted and centred in the view.
     */
    public void resetZoom() {
        if (zoomMatrix == null) {
            // Called from the super constructor, before init.
            return;
        }
        zoomMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled || getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // While zoomed, a pager or list around the view must not take the drag away.
        ViewParent parent = getParent();
        if (parent != null) {
            boolean ownsGesture = getCurrentScale() > 1f || event.getPointerCount() > 1;
            parent.requestDisallowInterceptTouchEvent(ownsGesture
                    && event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
        }
        return true;
    }

    /**
     * The zoom on top of the fitted picture: 1 when not zoomed.
     */
    private float getCurrentScale() {
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float current = getCurrentScale();
        float target = Math.max(1f, Math.min(MAX_SCALE, current * factor));
        float applied = target / current;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF target = new RectF(0, 0, viewWidth, viewHeight);
        baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
    }

    /**
     * Keeps the picture covering the view where it can: a side larger than the view may not leave
     * a gap at either edge, and a side smaller than the view stays centred.
     */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);

        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = correction(rect.left, rect.right, viewWidth);
            float dy = correction(rect.top, rect.bottom, viewHeight);
            if (dx != 0 || dy != 0) {
                zoomMatrix.postTranslate(dx, dy);
                drawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
