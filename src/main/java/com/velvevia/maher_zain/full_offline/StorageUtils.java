package com.velvevia.maher_zain.full_offline;

import android.os.Environment;

/**
 * The shared storage that the audio cache keeps its files on.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Whether the shared storage is mounted, readable and writable.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
