// Stand-in for the LoadingButtonAndroid library (com.github.leandroborgesferreira:loading-button-android),
// which no registry serves: only the members this app calls.
package com.github.leandroborgesferreira.loadingbutton.customViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Button that turns into a spinning progress circle: startAnimation hides the text, disables the
 * button, draws the spinner and then calls the given function; revertAnimation brings the button
 * back as it was.
 */
public class CircularProgressButton extends AppCompatButton {

    private final Paint spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF spinnerBounds = new RectF();

    private ValueAnimator spinner;
    private float spinnerAngle;
    private CharSequence savedText;
    private boolean savedEnabled;
    private boolean animating;

    public CircularProgressButton(Context context) {
        super(context);
        init();
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        spinnerPaint.setStyle(Paint.Style.STROKE);
        spinnerPaint.setStrokeCap(Paint.Cap.ROUND);
        spinnerPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /**
     * Starts the progress state and then calls onAnimationEnd, posted on the main thread as the
     * library does once its morph animation ends. Does nothing while already in progress.
     */
    public void startAnimation(Function0<Unit> onAnimationEnd) {
        if (animating) {
            return;
        }
        animating = true;
        savedText = getText();
        savedEnabled = isEnabled();
        setText("");
        setEnabled(false);

        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(animation -> {
            spinnerAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        spinner.start();

        if (onAnimationEnd != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (animating) {
                    onAnimationEnd.invoke();
                }
            });
        }
    }

    /**
     * Leaves the progress state: the text and enabled state come back.
     */
    public void revertAnimation() {
        if (!animating) {
            return;
        }
        animating = false;
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
        setText(savedText);
        setEnabled(savedEnabled);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (spinner != null) {
            spinner.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!animating) {
            return;
        }
        float size = Math.min(getWidth(), getHeight()) * 0.6f;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        spinnerBounds.set(left, top, left + size, top + size);
        spinnerPaint.setColor(getCurrentTextColor());
        canvas.drawArc(spinnerBounds, spinnerAngle, 270f, false, spinnerPaint);
    }
}
