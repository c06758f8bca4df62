package com.bririlia.networktrafficmonitor2pro.colorpicker;

import android.graphics.Color;

/**
 * Conversions between color ints and the "#AARRGGBB" strings kept in view tags and preferences.
 */
public class Utils {

    /**
     * Writes all four channels, alpha included, as eight hex digits. For example, 0x88000000 gives
     * "#88000000" and Color.RED gives "#FFFF0000".
     */
    public static String convertToRGB(int color) {
        return String.format("#%08X", color);
    }

    /**
     * Reads "#RRGGBB" (taken as opaque) or "#AARRGGBB". Anything else throws
     * IllegalArgumentException.
     */
    public static int convertToColorInt(String argb) {
        return Color.parseColor(argb);
    }
}
