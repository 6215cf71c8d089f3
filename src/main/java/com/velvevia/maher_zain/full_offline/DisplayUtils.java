package com.velvevia.maher_zain.full_offline;

import android.content.Context;

// SKELETON: to be written
final class DisplayUtils {
    static boolean isLandscape(Context context) { throw new UnsupportedOperationException(); }
    static int getReferenceWidth(Context context) { throw new UnsupportedOperationException(); }
}
