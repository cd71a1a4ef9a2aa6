package com.WeldaLor.roro;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** @return true when the screen is in landscape, where a grid adapts its column count. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** @return the width a grid is designed for: the screen's portrait width in pixels. */
    public static int getGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is the portrait width in either orientation. For example, a 1080x1920
        // screen and a 1920x1080 screen both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
