package com.torvevio.koria2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes and picks the colours that read on a toolbar theme.
 */
public class ThemeUtils {
    static final int STYLE_LIGHT = 0;
    static final int STYLE_DARK = 1;

    /** The resource an attribute of the context's theme points at, or 0. */
    public static int getThemeAttrRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Whether the given theme is light or dark: STYLE_LIGHT or STYLE_DARK. */
    public static int getThemeStyle(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] {R.attr.isLightTheme});
        boolean light = a.getBoolean(0, true);
        a.recycle();
        return light ? STYLE_LIGHT : STYLE_DARK;
    }

    /** The text colour that reads on a background of the given style. */
    public static int getSwatchColor(int style) {
        return style == STYLE_DARK ? Color.WHITE : Color.BLACK;
    }

    /** The accent colour, dimmed to half, for inactive controls. */
    public static int getTintColor(int style, int accentColor) {
        return (accentColor & 0x00FFFFFF) | 0x80000000;
    }

    public static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
