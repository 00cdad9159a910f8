package com.zoho.livechat.android.ui.customviews.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import display.ViewUtils;

/**
 * A slider over a list of values (the tick mark texts): one thumb that picks a value, or, in
 * range mode, two thumbs that pick a low and a high value. The thumbs snap to the ticks; each
 * tick is drawn as a dot on the track.
 */
public class RangeSeekBar extends View {

    /** One thumb: the track is filled from the start up to it. */
    public static final int SEEKBAR_MODE_SINGLE = 1;
    /** Two thumbs: the track is filled between them. */
    public static final int SEEKBAR_MODE_RANGE = 2;

    /** The value bubble above a thumb shows while that thumb is dragged. */
    public static final int INDICATOR_SHOW_WHEN_TOUCH = 0;
    /** No value bubble. */
    public static final int INDICATOR_ALWAYS_HIDE = 1;
    /** The value bubble always shows above each thumb. */
    public static final int INDICATOR_ALWAYS_SHOW = 2;

    /** Told when the picked values change. */
    public interface OnRangeChangeListener {
        /** The picked values: one in single mode, the low and the high value in range mode. */
        void onRangeChanged(ArrayList<String> values);
    }

    /**
     * The paints and the rect are reused on every draw rather than made per frame. The rect serves
     * both the track and the value bubble.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int seekBarMode = SEEKBAR_MODE_SINGLE;
    private CharSequence[] tickTexts = new CharSequence[0];
    private int rangeInterval;
    private int indicatorShowMode = INDICATOR_SHOW_WHEN_TOUCH;
    private int indicatorBackgroundColor = Color.DKGRAY;
    private int progressDefaultColor = Color.LTGRAY;
    private int progressColor = Color.DKGRAY;
    private int dotColor = Color.GRAY;
    private int dotColorLight = Color.WHITE;
    private int progressHeight;
    private Drawable thumbDrawable;
    private OnRangeChangeListener listener;

    /**
     * These are indices into tickTexts. Single mode uses only leftIndex. In range mode, moveThumb
     * keeps leftIndex at most rightIndex - rangeInterval.
     */
    private int leftIndex;
    private int rightIndex;
    /** The thumb being dragged: 0 none, 1 the left (or only) thumb, 2 the right thumb. */
    private int draggedThumb;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressHeight = ViewUtils.dpToPx(4f);
        indicatorTextPaint.setColor(Color.WHITE);
        indicatorTextPaint.setTextAlign(Paint.Align.CENTER);
        indicatorTextPaint.setTextSize(ViewUtils.dpToPx(12f));
    }

    /** {@link #SEEKBAR_MODE_SINGLE} or {@link #SEEKBAR_MODE_RANGE}; the thumbs go back to the ends. */
    public void setSeekBarMode(int mode) {
        seekBarMode = mode;
        resetThumbs();
    }

    /** The values to pick from, in order; the thumbs go back to the ends. */
    public void setTickMarkTextArray(CharSequence[] texts) {
        tickTexts = texts != null ? texts : new CharSequence[0];
        resetThumbs();
    }

    /** In range mode, the smallest number of ticks between the two thumbs. */
    public void setRangeInterval(float interval) {
        // A fractional interval rounds up, so 1.2 becomes 2 ticks. A negative interval becomes 0,
        // which lets both thumbs sit on one tick.
        rangeInterval = Math.max(0, (int) Math.ceil(interval));
        resetThumbs();
    }

    /** {@link #INDICATOR_SHOW_WHEN_TOUCH}, {@link #INDICATOR_ALWAYS_HIDE} or {@link #INDICATOR_ALWAYS_SHOW}. */
    public void setIndicatorShowMode(int mode) {
        indicatorShowMode = mode;
        requestLayout();
        invalidate();
    }

    public void setIndicatorBackgroundColor(int color) {
        indicatorBackgroundColor = color;
        invalidate();
    }

    /** The track's colours: progressDefaultColor for the whole track, progressColor for the picked part. */
    public void setProgressColors(int progressDefaultColor, int progressColor) {
        this.progressDefaultColor = progressDefaultColor;
        this.progressColor = progressColor;
        invalidate();
    }

    /** The colour of the tick dots outside the picked part. */
    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    /** The colour of the tick dots on the picked part (drawn over progressColor). */
    public void setDotColorLight(int color) {
        dotColorLight = color;
        invalidate();
    }

    /** The track's height in pixels. */
    public void setProgressHeight(int height) {
        progressHeight = height;
        requestLayout();
        invalidate();
    }

    /** The thumb image; without one the thumb is a circle in the progress colour. */
    public void setThumbDrawable(Drawable drawable) {
        thumbDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /** The picked values: one in single mode, the low and the high value in range mode; empty without values. */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        if (tickTexts.length == 0) {
            return values;
        }
        values.add(String.valueOf(tickTexts[leftIndex]));
        if (seekBarMode == SEEKBAR_MODE_RANGE) {
            values.add(String.valueOf(tickTexts[rightIndex]));
        }
        return values;
    }

    private void resetThumbs() {
        leftIndex = 0;
        // With no values both indices are 0. getValues and onDraw then never read tickTexts.
        rightIndex = Math.max(0, tickTexts.length - 1);
        invalidate();
    }

    private int lastIndex() {
        return Math.max(0, tickTexts.length - 1);
    }

    private int thumbSize() {
        // Drawables without an intrinsic size, such as colours, report -1 and fall back to 20dp.
        if (thumbDrawable != null && thumbDrawable.getIntrinsicWidth() > 0) {
            return Math.max(thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
        }
        return ViewUtils.dpToPx(20f);
    }

    private int indicatorHeight() {
        // The bubble's height is kept even in INDICATOR_SHOW_WHEN_TOUCH, so the view's height
        // doesn't change when a drag starts.
        return indicatorShowMode == INDICATOR_ALWAYS_HIDE ? 0 : ViewUtils.dpToPx(28f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getPaddingTop() + indicatorHeight() + Math.max(thumbSize(), progressHeight) + getPaddingBottom();
        // The view is at least four thumbs wide, so the thumbs have room to move.
        int width = getPaddingLeft() + thumbSize() * 4 + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private float trackLeft() {
        // The track is inset by half a thumb at each end, so a thumb on the first or last tick
        // stays inside the padding.
        return getPaddingLeft() + thumbSize() / 2f;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbSize() / 2f;
    }

    private float centerY() {
        return getPaddingTop() + indicatorHeight() + Math.max(thumbSize(), progressHeight) / 2f;
    }

    private float xOf(int index) {
        // With one tick, or none, every index sits at the start, and the division below would be
        // by zero.
        if (lastIndex() == 0) {
            return trackLeft();
        }
        // For example, 5 ticks on a track from 100 to 500 put index 2 at 100 + 400 * 2 / 4 = 300.
        return trackLeft() + (trackRight() - trackLeft()) * index / lastIndex();
    }

    private int indexAt(float x) {
        // Before layout the width is 0 and the track has no length.
        if (trackRight() <= trackLeft()) {
            return 0;
        }
        float fraction = (x - trackLeft()) / (trackRight() - trackLeft());
        // The touch snaps to the nearest tick, and touches beyond the ends are clamped. With 5
        // ticks, fraction 0.6 gives round(2.4) = 2.
        return Math.max(0, Math.min(lastIndex(), Math.round(fraction * lastIndex())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = centerY();
        float half = progressHeight / 2f;
        boolean range = seekBarMode == SEEKBAR_MODE_RANGE;
        // In single mode the picked part runs from the track's start to the one thumb.
        float pickedStart = range ? xOf(leftIndex) : trackLeft();
        float pickedEnd = range ? xOf(rightIndex) : xOf(leftIndex);

        trackPaint.setColor(progressDefaultColor);
        rect.set(trackLeft(), cy - half, trackRight(), cy + half);
        canvas.drawRoundRect(rect, half, half, trackPaint);
        trackPaint.setColor(progressColor);
        rect.set(pickedStart, cy - half, pickedEnd, cy + half);
        canvas.drawRoundRect(rect, half, half, trackPaint);

        // The dot radius is a quarter of the track height, but never under 1px; a 4dp track gives
        // 1dp dots.
        float dotRadius = Math.max(1f, half / 2f);
        for (int i = 0; i < tickTexts.length; i++) {
            float x = xOf(i);
            // Dots on the picked part take the light colour so they show against progressColor.
            dotPaint.setColor(x >= pickedStart && x <= pickedEnd ? dotColorLight : dotColor);
            canvas.drawCircle(x, cy, dotRadius, dotPaint);
        }

        // Thumbs are drawn only when there are values, because the bubble reads tickTexts[index].
        if (tickTexts.length == 0) {
            return;
        }
        drawThumb(canvas, leftIndex, draggedThumb == 1);
        if (range) {
            drawThumb(canvas, rightIndex, draggedThumb == 2);
        }
    }

    private void drawThumb(Canvas canvas, int index, boolean dragged) {
        float x = xOf(index);
        float cy = centerY();
        int size = thumbSize();
        if (thumbDrawable != null) {
            // The drawable gets a square of thumbSize, centred on the tick.
            int left = Math.round(x - size / 2f);
            int top = Math.round(cy - size / 2f);
            thumbDrawable.setBounds(left, top, left + size, top + size);
            thumbDrawable.draw(canvas);
        } else {
            // dotPaint is shared with the tick dots, so its colour is set again here.
            dotPaint.setColor(progressColor);
            canvas.drawCircle(x, cy, size / 2f, dotPaint);
        }
        if (indicatorShowMode == INDICATOR_ALWAYS_SHOW || (indicatorShowMode == INDICATOR_SHOW_WHEN_TOUCH && dragged)) {
            String text = String.valueOf(tickTexts[index]);
            float padding = ViewUtils.dpToPx(6f);
            float textWidth = indicatorTextPaint.measureText(text);
            // The bubble ends 4dp above the thumb. Its top is clamped to the top padding so it is
            // not cut off.
            float bottom = cy - size / 2f - ViewUtils.dpToPx(4f);
            float top = Math.max(getPaddingTop(), bottom - indicatorHeight() + ViewUtils.dpToPx(4f));
            rect.set(x - textWidth / 2 - padding, top, x + textWidth / 2 + padding, bottom);
            indicatorPaint.setColor(indicatorBackgroundColor);
            float radius = ViewUtils.dpToPx(4f);
            canvas.drawRoundRect(rect, radius, radius, indicatorPaint);
            Paint.FontMetrics metrics = indicatorTextPaint.getFontMetrics();
            // The text is shifted by half of ascent plus descent so it is centred vertically in
            // the bubble.
            canvas.drawText(text, x, rect.centerY() - (metrics.ascent + metrics.descent) / 2, indicatorTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the parent have the touches when the bar is disabled or has no
        // values.
        if (!isEnabled() || tickTexts.length == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = pickThumb(event.getX());
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the gesture while a thumb is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                // Taking the down event is what brings the move and up events here.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last position is applied before the drag ends, so a quick tap also moves the
                // thumb.
                moveThumb(event.getX());
                draggedThumb = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The thumb nearest to x; between two thumbs on one tick, the one on the side of x. */
    private int pickThumb(float x) {
        if (seekBarMode != SEEKBAR_MODE_RANGE) {
            return 1;
        }
        float toLeft = Math.abs(x - xOf(leftIndex));
        float toRight = Math.abs(x - xOf(rightIndex));
        // Both thumbs are on one tick here. A touch left of it takes the left thumb and a touch
        // right of it the right thumb, so either one can be pulled away.
        if (toLeft == toRight) {
            return x < xOf(leftIndex) ? 1 : 2;
        }
        return toLeft < toRight ? 1 : 2;
    }

    private void moveThumb(float x) {
        if (draggedThumb == 0) {
            return;
        }
        int index = indexAt(x);
        int oldLeft = leftIndex;
        int oldRight = rightIndex;
        if (draggedThumb == 1) {
            // The left thumb stays rangeInterval ticks below the right one. With the right thumb
            // on 4 and an interval of 2, the left can go no higher than 2.
            leftIndex = seekBarMode == SEEKBAR_MODE_RANGE ? Math.max(0, Math.min(index, rightIndex - rangeInterval)) : index;
        } else {
            // The right thumb stays rangeInterval ticks above the left one and never passes the
            // last tick.
            rightIndex = Math.min(lastIndex(), Math.max(index, leftIndex + rangeInterval));
        }
        invalidate();
        // The listener hears only real changes, not every move within one tick.
        if ((leftIndex != oldLeft || rightIndex != oldRight) && listener != null) {
            listener.onRangeChanged(getValues());
        }
    }
}
