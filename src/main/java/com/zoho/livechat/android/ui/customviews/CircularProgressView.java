package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import display.ViewUtils;

/**
 * A progress ring: determinate, an arc from the top that grows with the progress (0 to 100)
 * over a faint full ring; indeterminate, a quarter arc spinning round.
 */
public class CircularProgressView extends View {

    private static final long SPIN_DURATION_MS = 1000;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int color = Color.GRAY;
    private int progress;
    private boolean indeterminate;
    private float spinAngle;
    private ValueAnimator spinAnimator;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = ViewUtils.dpToPx(3f);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        setColor(color);
    }

    /** The ring's colour; the full ring behind a determinate arc is drawn in it at 20 % opacity. */
    public void setColor(int color) {
        this.color = color;
        arcPaint.setColor(color);
        // A fifth of the colour's alpha: an opaque colour (255) gives 51, about 20 %.
        trackPaint.setColor(Color.argb(Color.alpha(color) / 5, Color.red(color), Color.green(color), Color.blue(color)));
        invalidate();
    }

    /** Switches between the spinning arc (true) and the progress arc (false). */
    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (indeterminate) {
            startSpin();
        } else {
            stopSpin();
        }
        invalidate();
    }

    /** The progress in percent (clamped to 0 to 100); drawn while the ring is not indeterminate. */
    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Whether the ring is in indeterminate (spinning) mode. */
    public boolean isAnimating() {
        return indeterminate;
    }

    /** Stops the spinning arc; the ring then shows the progress. */
    public void stopAnimation() {
        indeterminate = false;
        stopSpin();
        invalidate();
    }

    private void startSpin() {
        // If a spin already runs, no second animator is made. While detached nothing starts;
        // onAttachedToWindow starts the spin later if the ring is still indeterminate.
        if (spinAnimator != null || !isAttachedToWindow()) {
            return;
        }
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        spinAnimator.setDuration(SPIN_DURATION_MS);
        // One full turn every SPIN_DURATION_MS, repeated until stopSpin cancels it.
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(animation -> {
            spinAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        spinAnimator.start();
    }

    private void stopSpin() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
            // Clearing the field lets a later startSpin build a new animator.
            spinAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (indeterminate) {
            startSpin();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The spin stops when the view leaves the window, so a detached view is not kept
        // invalidating.
        stopSpin();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the whole ring
        // inside the square.
        float inset = arcPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // This is the largest square centred in the padded area. For example, 100x60 gives a 60
        // square offset 20 from the left.
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        if (indeterminate) {
            // Canvas angles start at three o'clock, so subtracting 90 puts angle 0 at the top.
            canvas.drawArc(bounds, spinAngle - 90, 90, false, arcPaint);
        } else {
            canvas.drawOval(bounds, trackPaint);
            // The multiply is in float, so 25 % sweeps 90 degrees clockwise from the top.
            canvas.drawArc(bounds, -90, 360f * progress / 100, false, arcPaint);
        }
    }
}
