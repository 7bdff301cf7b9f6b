/*
 * Static helpers that resolve theme attributes for a given Context: colours through styled
 * attributes, resource ids through the theme, and a wrapper context with another theme.
 */
package com.dj.gededawa.laguremixoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and theme resources from the current theme.
 */
final class MaterialColors {

    private MaterialColors() {
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Falls back to black when the theme does not set the attribute; the TypedArray is
            // recycled on every path.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references follows attribute chains; the result is 0 when the theme lacks the
        // attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at half strength, for indicators that are off.
     */
    static int getInactiveColor(Context context, int color) {
        // Alpha is halved with integer division, so opaque 255 becomes 127; the red, green and
        // blue parts stay unchanged.
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }
}
