@file:JvmName("BackgroundHelper")

package helpers

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider

/*
 * Backgrounds of the chat rows. Corner radii arrays follow GradientDrawable.setCornerRadii: eight
 * values, an x/y pair for top-left, top-right, bottom-right and bottom-left.
 *
 * The Boolean flag of the overloads below adds touch feedback: when true the background is
 * wrapped in a ripple of the same shape (for views that take clicks, e.g. the feedback request
 * strip); when false it is the plain shape.
 */

/** Fills the view's background with the colour, its corners rounded by the radii. */
fun View.applyRoundedBackground(color: Int, radii: FloatArray) {
    // Without the flag there is no ripple.
    applyRoundedBackground(color, radii, false)
}

/** As [applyRoundedBackground]; with [withRipple] the background shows a ripple when touched. */
fun View.applyRoundedBackground(color: Int, radii: FloatArray, withRipple: Boolean) {
    val shape = GradientDrawable()
    // The array must hold at least eight values.
    shape.cornerRadii = radii
    shape.setColor(color)
    background = withRippleIf(shape, withRipple)
}

/**
 * Fills the view's background with the colour; the corners take [radii] when given, else all
 * four take [radiusPx] (no rounding when both are null).
 */
fun View.applyRoundedBackground(radii: FloatArray?, radiusPx: Int?, color: Int) {
    val shape = GradientDrawable()
    // When both are given, radii wins and radiusPx is ignored.
    if (radii != null) {
        shape.cornerRadii = radii
    } else if (radiusPx != null) {
        shape.cornerRadius = radiusPx.toFloat()
    }
    shape.setColor(color)
    background = shape
}

/**
 * An outlined rounded rectangle: [fillColor] inside (0 = transparent), a border of [strokeWidth]
 * px in [strokeColor]; with [withRipple] it shows a ripple when touched.
 */
fun View.applyRoundedBackground(cornerRadius: Int, fillColor: Int, strokeWidth: Int, strokeColor: Int, withRipple: Boolean) {
    val shape = GradientDrawable()
    shape.cornerRadius = cornerRadius.toFloat()
    shape.setColor(fillColor)
    shape.setStroke(strokeWidth, strokeColor)
    background = withRippleIf(shape, withRipple)
}

/**
 * Clips the view and its content to rounded corners: [radii] when given (drawn as a path from
 * Android 11 on; before that the largest radius rounds all corners), else [radiusPx] on all four.
 */
fun View.applyRoundedCorners(radii: FloatArray?, radiusPx: Int) {
    // The view's size is read each time the outline is asked for, so the outline follows resizes.
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            if (radii == null) {
                outline.setRoundRect(0, 0, view.width, view.height, radiusPx.toFloat())
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val path = Path()
                path.addRoundRect(RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()), radii, Path.Direction.CW)
                outline.setPath(path)
            } else {
                // For example {16,16,16,16,0,0,0,0} rounds all four corners by 16. An empty array
                // gives no rounding.
                outline.setRoundRect(0, 0, view.width, view.height, radii.maxOrNull() ?: 0f)
            }
        }
    }
    // Without this the outline would only shape the shadow; with it, the view and its children are
    // clipped to it.
    clipToOutline = true
}

/**
 * Sets the background colour. A shape background (GradientDrawable) keeps its shape and takes
 * the colour as its fill; any other background is replaced by the plain colour.
 */
fun View.applyBackgroundColor(color: Int) {
    val current = background
    if (current is GradientDrawable) {
        // mutate gives this view its own drawable state, so other views sharing the same drawable
        // keep their colour.
        val shape = current.mutate() as GradientDrawable
        shape.setColor(color)
        background = shape
    } else {
        setBackgroundColor(color)
    }
}

private fun withRippleIf(shape: GradientDrawable, withRipple: Boolean): Drawable {
    if (!withRipple) {
        return shape
    }
    // The mask has the same corners, so the ripple stays inside the rounded shape.
    val mask = GradientDrawable()
    // The single radius is copied first, and per-corner radii, when the shape has them, override
    // it.
    mask.cornerRadius = shape.cornerRadius
    shape.cornerRadii?.let { mask.cornerRadii = it }
    // Only the mask's opaque area bounds the ripple; its colour is never drawn.
    mask.setColor(Color.WHITE)
    return RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOR), shape, mask)
}

/**
 * Black at alpha 0x1F, which is 31 of 255 or about 12%.
 */
private val RIPPLE_COLOR = Color.argb(0x1F, 0, 0, 0)
