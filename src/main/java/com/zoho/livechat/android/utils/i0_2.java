package com.zoho.livechat.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.core.content.ContextCompat;

/**
 * Colours of the chat theme: a theme attribute's colour, the accent colour, a colour with alpha,
 * and the rounded background drawable the chat rows use.
 */
public class i0_2 {

    /**
     * The colour a theme attribute holds, whether the theme gives a colour value or a colour
     * resource; 0 (transparent) when the theme does not set the attribute.
     */
    public static int e(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A colour state list or a colour reference: its default colour.
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /** The theme's accent colour (colorAccent). */
    public static int a(Context context) {
        return e(context, androidx.appcompat.R.attr.colorAccent);
    }

    /**
     * The colour with its alpha replaced by the given percentage (0 to 100), e.g. g(color, 54)
     * is the colour at 54 % opacity.
     */
    public static int g(int color, int alpha) {
        int percent = Math.max(0, Math.min(100, alpha));
        return Color.argb(Math.round(percent * 255 / 100f), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A filled shape (GradientDrawable.RECTANGLE, OVAL, …) with rounded corners of radiusPx and,
     * when strokeWidthPx is above 0, an outline of that width in strokeColor.
     */
    public static Drawable d(int shape, int fill, int radiusPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(fill);
        drawable.setCornerRadius(radiusPx);
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }
}
