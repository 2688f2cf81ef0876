package com.soltazo.fathysafe;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {
    /**
     * Whether grids add columns as they grow wider (R.bool.use_adaptive_columns).
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width in pixels that a grid's asked span count is laid out for: the display's shorter side.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
