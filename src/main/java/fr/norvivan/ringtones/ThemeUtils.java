/*
 * Static helpers that read a Context's theme: the colour or resource id an attribute gives, a
 * context wrapped with a style, and a colour dimmed to the theme's disabled alpha. Every
 * TypedArray they obtain is recycled before they return.
 */
package fr.norvivan.ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {

    /**
     * Private so that the class is used only through its static methods.
     */
    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute gives, or 0 when it gives none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // The default 0 is also transparent black, so a caller cannot tell an unset attribute from
        // one that is set to that colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute refers to, or 0 when it is unset.
     */
    public static int getStyleAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final resource; an attribute
        // holding a literal value also yields resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context themed with the given style.
     */
    public static Context obtainStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The colour of controls (icons, text) drawn in this theme.
     */
    public static int getControlColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha, for indicators that are off.
     */
    public static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 is used when the theme sets no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Keeps the RGB bits and replaces the alpha byte: alpha 0.5 gives round(127.5) = 128, so
        // 0xFF336699 becomes 0x80336699.
        return (color & 0x00ffffff) | (Math.round(alpha * 255) << 24);
    }
}
