package com.velvevia.maher_zain.full_offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The display facts that {@link ColumnGridLayoutManager} adapts its span count to.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the context's configuration is in landscape orientation.
     */
    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width a requested span count is meant for: the screen's width in portrait, the smaller
     * of its two sides in pixels. For example, a 1920 x 1080 screen gives 1080 in either
     * orientation.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
