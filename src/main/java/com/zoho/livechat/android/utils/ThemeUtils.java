package com.zoho.livechat.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

/**
 * What the chat screen reads from the theme: a theme attribute's colour, the accent colour, a
 * colour with alpha, the rounded and shape drawables the chat rows use, the theme's name and type,
 * its background colour and the resources its attributes point to.
 */
public class ThemeUtils {

    public static final String THEME_LIGHT = "LIGHT";
    public static final String THEME_DARK = "DARK";

    /** Theme type of the default chat theme: the typing row shows only the three dots. */
    public static final int THEME_TYPE_DEFAULT = 0;
    /** Theme type whose typing row also shows a "Typing..." label. */
    public static final int THEME_TYPE_LABELLED = 1;

    /**
     * The colour a theme attribute holds, whether the theme gives a colour value or a colour
     * resource; 0 (transparent) when the theme does not set the attribute.
     */
    public static int getColor(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        // These value types carry the ARGB colour itself in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A nonzero resourceId means the value came from a resource, such as a colour state list
        // file.
        if (value.resourceId != 0) {
            // A colour state list or a colour reference: its default colour.
            return ContextCompat.getColor(context, value.resourceId);
        }
        // Any other value type gives its raw data as the colour.
        return value.data;
    }

    /** The theme's accent colour (colorAccent). */
    public static int getAccentColor(Context context) {
        return getColor(context, androidx.appcompat.R.attr.colorAccent);
    }

    /**
     * The colour with its alpha replaced by the given percentage (0 to 100), e.g.
     * getColorWithAlpha(color, 54) is the colour at 54 % opacity.
     */
    public static int getColorWithAlpha(int color, int alpha) {
        // The percentage is clamped to 0..100 and scaled to 0..255, e.g. 54 % gives round(137.7) =
        // 138.
        int percent = Math.max(0, Math.min(100, alpha));
        return Color.argb(Math.round(percent * 255 / 100f), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A filled shape (GradientDrawable.RECTANGLE, OVAL, …) with rounded corners of radiusPx and,
     * when strokeWidthPx is above 0, an outline of that width in strokeColor.
     */
    public static Drawable createRoundedDrawable(int shape, int fill, int radiusPx, int strokeWidthPx, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(fill);
        drawable.setCornerRadius(radiusPx);
        // A width of 0 or less leaves the shape without an outline.
        if (strokeWidthPx > 0) {
            drawable.setStroke(strokeWidthPx, strokeColor);
        }
        return drawable;
    }

    /** A shape (GradientDrawable.RECTANGLE, OVAL, …; 1 = oval) filled with the colour. */
    public static GradientDrawable createShapeDrawable(int shape, @ColorInt int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * "LIGHT" or "DARK": the theme's isLightTheme attribute, or, for a theme that does not set
     * it, the night mode of the configuration.
     */
    public static String getThemeName(Context context) {
        TypedValue value = new TypedValue();
        // The type check skips a value that resolved to something other than a boolean.
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0 ? THEME_LIGHT : THEME_DARK;
        }
        // The mask keeps only the night bits of uiMode; undefined night mode counts as light.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? THEME_DARK : THEME_LIGHT;
    }

    /** The default bubble and card background: the theme's android:colorBackground. */
    public static int getBackgroundColor(Context context) {
        return getColor(context, android.R.attr.colorBackground);
    }

    /** The resource (e.g. a drawable) a theme attribute points to; 0 when the theme does not set it. */
    public static int getThemeResourceId(Context context, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is 0 when the attribute holds a direct value such as a colour literal.
        return value.resourceId;
    }

    /**
     * The chat theme's type: {@link #THEME_TYPE_DEFAULT} or {@link #THEME_TYPE_LABELLED}. The
     * library has no theme attribute for it and ships only the default theme, so this is
     * {@link #THEME_TYPE_DEFAULT}.
     */
    public static int getThemeType(Context context) {
        return THEME_TYPE_DEFAULT;
    }
}
