/*
 * Shows an image through a single Matrix that combines a fit-to-view scale with the user's zoom
 * and pan. resetMatrix builds the fit whenever the drawable or the size changes. The pinch and
 * double-tap detectors call zoomBy, and drags translate the matrix directly. Every change passes
 * through applyMatrix, which pulls the image back over the view. The zoom field is measured
 * relative to the fitted image and decides both whether dragging works and whether the parent may
 * intercept touches.
 */
package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that fits the view and can be zoomed (pinch, or a double tap for 2x) up to 4x and,
 * while zoomed, dragged. While zoomed it keeps the touches from its parent (e.g. a pager).
 */
public class ZoomableImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private Matrix imageMatrix;
    /**
     * This is 1 at the fitted size, not at the drawable's pixel size; it stays between 1 and
     * MAX_ZOOM.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrix = new Matrix();
        // The MATRIX scale type is needed for setImageMatrix to take effect.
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
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // The scroll distances are the previous position minus the current one, so
                    // negating them moves the image along with the finger.
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles the view: zoomed back to the fit, or zoomed in 2x around
                // the tap.
                if (zoom > 1f) {
                    resetMatrix();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
        // The view has no size yet at this point, so this only resets the matrix to identity;
        // onSizeChanged fits the image later.
        resetMatrix();
    }

    /** Back to no zoom: the whole image fitted and centred in the view. */
    public void resetMatrix() {
        // The super constructor may set an image before this class has set up its fields.
        if (imageMatrix == null) {
            return;
        }
        zoom = 1f;
        imageMatrix.reset();
        Drawable drawable = getDrawable();
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            // The smaller ratio makes the whole image fit. For example, a 1000x500 view and a
            // 2000x500 image give min(0.5, 1)=0.5, so the image is drawn 1000x250 and shifted down
            // by (500-250)/2=125.
            float scale = Math.min(viewWidth / drawable.getIntrinsicWidth(), viewHeight / drawable.getIntrinsicHeight());
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2,
                    (viewHeight - drawable.getIntrinsicHeight() * scale) / 2);
        }
        setImageMatrix(imageMatrix);
        allowParentTouches(true);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image always starts unzoomed and fitted.
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the whole touch stream coming here, so the detectors see each
        // gesture from its start.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The requested zoom is clamped, and only the ratio that actually applies is posted. For
        // example, at zoom 3 a factor of 2 gives 6, which is capped to 4, so the matrix scales by
        // 4/3.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float applied = newZoom / zoom;
        zoom = newZoom;
        imageMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
        allowParentTouches(zoom <= 1f);
    }

    /** Keeps the image over the view: centred where it is smaller, with no gap at an edge where it is larger. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // mapRect gives the image's current bounds in view coordinates, and each axis is then
            // corrected on its own.
            imageMatrix.postTranslate(correction(rect.left, rect.right, viewWidth), correction(rect.top, rect.bottom, viewHeight));
        }
        setImageMatrix(imageMatrix);
    }

    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // When the image fits along this axis, it is centred. For example, a span of 0 to 800
            // in a 1000 view moves by 100. When it is larger, a gap at the start (start 50) moves
            // it by -50, and a gap at the end pulls it forward.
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

    private void allowParentTouches(boolean allow) {
        ViewParent parent = getParent();
        if (parent != null) {
            // Disallowing interception stops the parent, such as a pager, from taking over the
            // drag while the image is zoomed.
            parent.requestDisallowInterceptTouchEvent(!allow);
        }
    }
}
