/*
 * Text view that counts a millisecond base up or down and shows it as text. Each tick is scheduled
 * on the view's handler with a delay that DateTimeUtils reports for the current base.
 * mTickRunnable moves mBase by the real time that passed, redraws, and schedules the next tick;
 * post shortens that delay by how late the tick ran, so lateness does not build up. start lines
 * the first tick up with the display period, and stop cancels the pending tick while keeping
 * mBase.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import br.com.lordetia.esmeralda.utils.DateTimeUtils;

public class CustomChronometer extends AppCompatTextView {
    private long mBase;

    private OnChronometerTickListener mOnChronometerTickListener;

    /**
     * Clock reading taken when the last tick was scheduled; the runnable measures the real period
     * against it.
     */
    private long mElapsedBeforePost;

    private String mFormat;

    private int mMultiplier = 1;

    /**
     * Delay before the next tick. updateText sets it from the formatter, and post then subtracts
     * the lateness.
     */
    private long mDelayPeriod;

    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            long nowTimeMark = SystemClock.elapsedRealtime();
            long realPeriod = nowTimeMark - mElapsedBeforePost;
            // Equal to now minus the lateness. If the last delay was 1000 and 1020 ms really
            // passed, this is now - 20.
            long expectedNextTimeMark = nowTimeMark + (mDelayPeriod - realPeriod);

            // Counting up adds the real time that passed; counting down subtracts it.
            mBase += mMultiplier * realPeriod;

            updateText();
            // Passing the earlier expected mark makes post subtract the 20 ms, giving 980 for a
            // 1000 ms period.
            post(expectedNextTimeMark);
        }
    };
    /**
     * Events listener.
     */
    public interface OnChronometerTickListener {
        /**
         * Should be called when the chronometer ticks.
         */
        void onChronometerTick(CustomChronometer demoGraphicChrono);
    }

    public CustomChronometer(Context context) {
        super(context);
    }

    public CustomChronometer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomChronometer(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public void setBase(long base) {
        mBase = base;
        updateText();
    }

    public long getBase() {
        return mBase;
    }

    public void start() {
        // updateText sets mDelayPeriod to the real period for mBase before this modulo.
        updateText();
        // Aligns the first tick with the display unit. With mBase 2300 and a period of 1000,
        // initDelay is 300, so the first tick comes after 700 ms, when the base reaches 3000.
        // Counting down, it comes after 300 ms, when the base reaches 2000.
        long initDelay = mBase % mDelayPeriod;
        if (isCountDown())
            initDelay = mDelayPeriod - initDelay;

        // Setting the mark back by initDelay makes post subtract exactly initDelay from the
        // period.
        long nextPostAt = SystemClock.elapsedRealtime() - initDelay;
        post(nextPostAt);
    }

    public void stop() {
        removeCallbacks(mTickRunnable);
    }

    /**
     * Set OnChronometerTickListener
     * @param onChronometerTickListener onChronometerTickListener
     */
    public void setOnChronometerTickListener(OnChronometerTickListener onChronometerTickListener) {
        mOnChronometerTickListener = onChronometerTickListener;
    }

    /**
     * change the chronometer direction: up or down
     * @param isCountDown isCountDown
     */
    public void setCountDown(boolean isCountDown) {
        mMultiplier = isCountDown ? -1 : 1;
    }

    public boolean isCountDown() {
        return mMultiplier == -1;
    }

    /**
     * The tick listener is called for every scheduled tick, including the first one from start,
     * before the delay is worked out.
     */
    private void post(long timeMark) {
        if (mOnChronometerTickListener != null) {
            mOnChronometerTickListener.onChronometerTick(this);
        }

        mDelayPeriod -= SystemClock.elapsedRealtime() - timeMark;
        mElapsedBeforePost = SystemClock.elapsedRealtime();
        postDelayed(mTickRunnable, mDelayPeriod);
    }

    private synchronized void updateText() {
        long[] realDelay = new long[1];
        // The one-element array is an out parameter: the formatter writes into it the delay before
        // the text next changes.
        String timeText = DateTimeUtils.formatElapsedTime(mBase, realDelay);
        mDelayPeriod = realDelay[0];

        if (mFormat != null) {
            // Every %s in the format is replaced with the formatted time; without a format the
            // time is shown alone.
            timeText = mFormat.replace("%s", timeText);
        }

        setText(timeText);
    }
}
