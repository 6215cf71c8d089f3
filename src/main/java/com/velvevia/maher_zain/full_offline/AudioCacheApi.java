package com.velvevia.maher_zain.full_offline;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} asks of the audio cache: downloads, the entries
 * of the current cache file and the files they point to.
 */
public interface AudioCacheApi {

    String getItemDetail(String fromUri);

    void setItemSize(String fromUri, int size);

    boolean startDownload(String fromUri);

    /**
     * Starts downloading fromUri, or reports ALREADY_IN_CACHE when its file is there. When
     * autoplay is set, autoplayIntent is sent once the download is done. Returns false when
     * nothing can be downloaded, such as when storage is unavailable.
     */
    boolean startDownload(String fromUri, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent);

    void selectCacheFile(String filename);

    void cancelDownload(String fromUri);

    void setItemStatusAt(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPinned(String fromUri, boolean pin);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasCacheEntry(String fromUri);

    boolean isCachedItem(String fromUri);

    String getCachedFilePath(String fromUri);

    String getCacheDirectory();
}
