package com.mivorio.dev804224.app927803;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, for the music controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemeContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The active colour: the primary text colour of the themed context.
     */
    static int getTitleColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The weaker colour: the secondary text colour, or the active one at lower alpha.
     */
    static int getSecondaryColor(Context themed, int active) {
        int secondary = getColor(themed, android.R.attr.textColorSecondary);
        if (secondary != 0 && secondary != active) {
            return secondary;
        }
        return Color.argb(Color.alpha(active) / 2, Color.red(active), Color.green(active), Color.blue(active));
    }

    /**
     * The colour a theme attribute resolves to (a colour or a colour state list), 0 when unset.
     */
    static int getColor(Context context, int colorAttr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {colorAttr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
