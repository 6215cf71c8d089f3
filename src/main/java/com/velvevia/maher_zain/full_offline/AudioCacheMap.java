package com.velvevia.maher_zain.full_offline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by URI, in insertion order. Entries are read and changed
 * only under the map's lock, and listeners are told outside it, so the service's main thread and
 * the loader, saver and updater threads can share one map.
 * Setting anything on a URI that has no entry creates the entry; reading a URI that has none
 * answers as {@link CacheItem#empty()} does. At most maxSize entries are held: adding one past it
 * removes the oldest unpinned entry and deletes its file.
 * <p>
 * On file, a map is plain text: one line per entry, with the fields URI, status name, size,
 * pinned, file path and detail separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxSize;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    synchronized String getDetail(String fromUri) {
        return find(fromUri).detail;
    }

    synchronized void setSize(String fromUri, int size) {
        entry(fromUri).size = size;
    }

    synchronized CacheItem.Status getStatus(String fromUri) {
        return find(fromUri).status;
    }

    void setSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    /**
     * Tells the status listener, if one is set, when the status differs from the old one.
     */
    void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem.Status oldStatus;
        synchronized (this) {
            CacheItem item = entry(fromUri);
            oldStatus = item.status;
            item.status = status;
        }
        notifyStatus(fromUri, oldStatus, status);
    }

    /**
     * Whether the entry is recorded as downloaded: it is pinned and has a file path. A download
     * pins its entry, and deleting the downloaded file unpins it again; the file itself may be
     * gone, which callers check.
     */
    synchronized boolean isCached(String fromUri) {
        CacheItem item = find(fromUri);
        return item.pinned && item.filePath.length() > 0;
    }

    synchronized String getFilePath(String fromUri) {
        return find(fromUri).filePath;
    }

    /**
     * The folder for downloaded audio: the app's own folder on the shared storage that
     * {@link StorageUtils#isAvailable()} checks.
     */
    String getDirectory() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.velvevia.maher_zain.full_offline/files/audio";
    }

    /**
     * A file in {@link #getDirectory()} named from the URI: the hex hash code of the whole URI,
     * which keeps URIs with the same last path segment apart, "_" and that segment. For example,
     * "http://host/a/song.mp3" gives ".../audio/" + hex + "_song.mp3".
     */
    String createFilePath(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        return getDirectory() + "/" + Integer.toHexString(fromUri.hashCode()) + "_"
                + (segment != null ? segment : "");
    }

    synchronized void setFilePath(String fromUri, String filePath) {
        entry(fromUri).filePath = filePath != null ? filePath : "";
    }

    synchronized void setPinned(String fromUri, boolean pinned) {
        entry(fromUri).pinned = pinned;
    }

    /**
     * A copy of the entry, so callers cannot change the map behind its lock.
     */
    synchronized CacheItem getItem(String fromUri) {
        return copyOf(find(fromUri));
    }

    synchronized boolean hasEntry(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Takes in every entry of the other map. An entry of the other map replaces this map's entry
     * for the same URI.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> otherEntry : otherItems.entrySet()) {
            CacheItem.Status oldStatus;
            synchronized (this) {
                oldStatus = find(otherEntry.getKey()).status;
                put(otherEntry.getKey(), copyOf(otherEntry.getValue()));
            }
            notifyStatus(otherEntry.getKey(), oldStatus, otherEntry.getValue().status);
        }
    }

    /**
     * Adds the entries written in the file by {@link #writeTo(File)}.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void readFrom(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.size = Integer.parseInt(fields[2]);
                    item.pinned = Boolean.parseBoolean(fields[3]);
                    item.filePath = fields[4];
                    item.detail = fields[5];
                } catch (RuntimeException ex) {
                    throw new IOException("Bad cache entry: " + line, ex);
                }
                synchronized (this) {
                    put(fields[0], item);
                }
            }
        }
    }

    /**
     * Writes every entry to the file, replacing what it held. The lock is held while writing, so
     * two writers of one map cannot leave an older state on file.
     */
    synchronized void writeTo(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.size + "\t" + item.pinned
                        + "\t" + item.filePath + "\t" + item.detail + "\n");
            }
        }
    }

    private CacheItem find(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    /**
     * Puts the entry and, when that makes the map too big, removes the oldest unpinned entry other
     * than this one; its file, if it has one, is deleted in the background and the result goes to
     * the delete listener. With every other entry pinned, the map stays over its size.
     */
    private void put(String fromUri, CacheItem item) {
        boolean added = items.put(fromUri, item) == null;
        if (!added || items.size() <= maxSize) {
            return;
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            if (!oldest.getValue().pinned && !oldest.getKey().equals(fromUri)) {
                iterator.remove();
                deleteFile(oldest.getKey(), oldest.getValue().filePath);
                return;
            }
        }
    }

    private void deleteFile(String fromUri, String filePath) {
        if (filePath.length() > 0) {
            new FileDeleteTask(success -> {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(fromUri, filePath, success);
                }
            }).execute(filePath);
        }
    }

    private void notifyStatus(String fromUri, CacheItem.Status oldStatus, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null && oldStatus != status) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.size = item.size;
        copy.filePath = item.filePath;
        copy.pinned = item.pinned;
        copy.detail = item.detail;
        return copy;
    }
}
