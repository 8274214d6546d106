/*
 * Custom View countdown: start resets both counts and posts a tick on the view's own message
 * queue, and each tick lowers secondsLeft and redraws. onDraw turns the two counts into a faded
 * full circle, a clockwise arc from the top and the number in the middle.
 */
package com.telmetra.hrv4training.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.telmetra.hrv4training.R;

/**
 * The countdown ring of the measuring screens: start(seconds) counts down once a second, and the
 * ring shrinks with the seconds left, which are written in its middle.
 */
public class TimerView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int totalSeconds;
    private int secondsLeft;

    /**
     * The second check stops rescheduling on the tick that reaches zero: from 3 the ticks show 2,
     * 1 and 0, and no fourth one is posted.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft > 0) {
                secondsLeft--;
                invalidate();
            }
            if (secondsLeft > 0) {
                postDelayed(this, 1000);
            }
        }
    };

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(color);
        trackPaint.setAlpha(60);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(color);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Starts the countdown from the given number of seconds, replacing any running one. */
    public void start(int seconds) {
        // Removing the pending tick first keeps two chains from running, which would count down
        // twice per second.
        removeCallbacks(tick);
        totalSeconds = seconds;
        secondsLeft = seconds;
        invalidate();
        if (seconds > 0) {
            postDelayed(tick, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending tick so nothing is redrawn after detachment; the count then stays
        // where it was until start is called again.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float stroke = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius keeps half a stroke inside the square so the ring is not clipped: a 240 px
        // square gives stroke 20 and radius 110, so the outer edge sits at 120.
        float radius = (size - stroke) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        trackPaint.setStrokeWidth(stroke);
        ringPaint.setStrokeWidth(stroke);
        canvas.drawOval(oval, trackPaint);
        if (totalSeconds > 0) {
            // The sweep shrinks in proportion: 30 of 60 seconds left draws a 180 degree arc.
            canvas.drawArc(oval, -90f, 360f * secondsLeft / totalSeconds, false, ringPaint);
            textPaint.setTextSize(size / 4f);
            // Because ascent is negative, shifting the baseline by half of ascent plus descent
            // centres the digits vertically on cy.
            canvas.drawText(String.valueOf(secondsLeft), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
    }
}
