package com.velvevia.maher_zain.full_offline;

/**
 * Told of each change of a cache entry's status.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
