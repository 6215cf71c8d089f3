package com.velvevia.maher_zain.full_offline;

// SKELETON: to be written
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    String getDetail(String fromUri) { throw new UnsupportedOperationException(); }
    void setSize(String fromUri, int size) { throw new UnsupportedOperationException(); }
    CacheItem.Status getStatus(String fromUri) { throw new UnsupportedOperationException(); }
    void setSizeAndStatus(String fromUri, int size, CacheItem.Status status) { throw new UnsupportedOperationException(); }
    void setStatus(String fromUri, CacheItem.Status status) { throw new UnsupportedOperationException(); }
    boolean isCached(String fromUri) { throw new UnsupportedOperationException(); }
    String getFilePath(String fromUri) { throw new UnsupportedOperationException(); }
    String getDirectory() { throw new UnsupportedOperationException(); }
    String createFilePath(String fromUri) { throw new UnsupportedOperationException(); }
    void setFilePath(String fromUri, String filePath) { throw new UnsupportedOperationException(); }
    void setPinned(String fromUri, boolean pinned) { throw new UnsupportedOperationException(); }
    CacheItem getItem(String fromUri) { throw new UnsupportedOperationException(); }
    boolean hasEntry(String fromUri) { throw new UnsupportedOperationException(); }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
