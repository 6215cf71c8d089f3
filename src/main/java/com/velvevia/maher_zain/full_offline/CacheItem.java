package com.velvevia.maher_zain.full_offline;

/**
 * One entry of an {@link AudioCacheMap}: the state of one URI's download and the file it goes to.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    int size;
    String filePath = "";
    /**
     * A pinned entry is never evicted from its cache.
     */
    boolean pinned;
    String detail = "";

    /**
     * The entry of a URI that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
