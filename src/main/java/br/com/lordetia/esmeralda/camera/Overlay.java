/*
 * Draws over a camera preview: it shades everything outside a focus rectangle and draws a red line
 * across it at the canvas's vertical middle, with the line's alpha fading up and down. Each onDraw
 * paints the shaded bands, draws the line at the current alpha, steps the alpha, and schedules a
 * redraw of the focus area after ANIMATION_DELAY ms. This keeps the animation running while a
 * focus area is set. With no area nothing is drawn and no redraw is scheduled, so the loop stops.
 */
package br.com.lordetia.esmeralda.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import br.com.lordetia.esmeralda.R;

/**
 * Base overlay that won't block the whole preview, providing a better camera user experience.
 * It draws a background color overlay around the desired focus area and a blinking line across
 * its middle
 */
public class Overlay extends View {
  private static final int ANIMATION_DELAY = 100;
  private static final String TAG = Overlay.class.getName();

  private Paint mBackgroundPaint = new Paint();
  private Paint mLaserPaint = new Paint();

  private int mAlphaFactor = 60;
  private int mAlpha = 255;

  private Rect mFocusArea = null;

  public Overlay(Context context) {
    super(context);
    initialize();
  }

  public Overlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public Overlay(Context context, AttributeSet attrs,
                 int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public Overlay(Context context, AttributeSet attrs,
                 int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initialize();
  }

  @SuppressWarnings("deprecation")
  private void initialize() {
    mBackgroundPaint.setStyle(Paint.Style.FILL);
    mBackgroundPaint.setColor(getResources().getColor(R.color.text_image_background));

    mLaserPaint.setStrokeWidth(5);
    mLaserPaint.setColor(Color.RED);
  }

  public void setFocusArea(Rect area) {
    mFocusArea = area;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (mFocusArea == null) {
      return;
    }

    // The left and right bands span the full height, while the top and bottom bands span only the
    // area's width, so no region is shaded twice.
    canvas.drawRect(0, 0, mFocusArea.left, canvas.getHeight(), mBackgroundPaint);
    canvas.drawRect(mFocusArea.right, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);

    canvas.drawRect(mFocusArea.left, 0, mFocusArea.right, mFocusArea.top, mBackgroundPaint);
    canvas.drawRect(mFocusArea.left, mFocusArea.bottom, mFocusArea.right, canvas.getHeight(), mBackgroundPaint);

    mLaserPaint.setAlpha(mAlpha);

    canvas.drawLine(mFocusArea.left, canvas.getHeight() / 2,
                    mFocusArea.right, canvas.getHeight() / 2, mLaserPaint);

    // With a step of 60 from 255, the alpha goes 195, 135, 75, 15, then -45, which is clamped to 0
    // and flips the step. It then rises 60, 120 and so on up to 300, which is clamped to 255 and
    // flips the step back.
    mAlpha = mAlpha - mAlphaFactor;
    if (mAlpha <= 0) {
      mAlpha = 0;
      mAlphaFactor = -mAlphaFactor;
    } else if (mAlpha >= 255) {
      mAlpha = 255;
      mAlphaFactor = -mAlphaFactor;
    }

    // Only the focus rectangle is invalidated, since the line inside it is the only part that
    // changes between frames.
    postInvalidateDelayed(ANIMATION_DELAY, mFocusArea.left, mFocusArea.top,
                          mFocusArea.right, mFocusArea.bottom);
  }
}
