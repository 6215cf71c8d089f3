package com.velvevia.maher_zain.full_offline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    final String id;
    final String name;
    String description;
    String author;
    String artwork;
    String options;
    String category;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a {@link Playlist} with its timestamp to an app-private file and loads it back. The
     * file is a plain {@link Properties} text file: the playlist's metadata, then each track's
     * file, title, description and type under "track." and its index.
     */
    static class PlaylistStore {
        enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a running load.
         */
        volatile LoadState loadState = LoadState.IDLE;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the given app-private file. A file that is missing throws
         * FileNotFoundException, one that cannot be read throws IOException, and one whose
         * content is not a playlist leaves the store failed.
         */
        void load(Context context, String fileName) throws IOException {
            loadState = LoadState.LOADING;
            Properties stored = new Properties();
            try (InputStream in = context.openFileInput(fileName)) {
                stored.load(in);
            }
            try {
                timestamp = Long.parseLong(stored.getProperty("timestamp"));
                Playlist loaded = new Playlist(stored.getProperty("id"), stored.getProperty("name"));
                loaded.description = stored.getProperty("description");
                loaded.author = stored.getProperty("author");
                loaded.artwork = stored.getProperty("artwork");
                loaded.options = stored.getProperty("options");
                loaded.category = stored.getProperty("category");
                int count = Integer.parseInt(stored.getProperty("tracks"));
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String key = "track." + i + ".";
                    loaded.tracks.add(new AudioItem(stored.getProperty(key + "file"), stored.getProperty(key + "title"),
                            stored.getProperty(key + "description"), stored.getProperty(key + "type")));
                }
                playlist = loaded;
                finish(LoadState.LOADED);
            } catch (NumberFormatException ex) {
                finish(LoadState.FAILED);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp to the given app-private file.
         */
        void save(Context context, String fileName) throws IOException {
            loadState = LoadState.SAVING;
            timestamp = System.currentTimeMillis();
            Properties stored = new Properties();
            stored.setProperty("timestamp", Long.toString(timestamp));
            put(stored, "id", playlist.id);
            put(stored, "name", playlist.name);
            put(stored, "description", playlist.description);
            put(stored, "author", playlist.author);
            put(stored, "artwork", playlist.artwork);
            put(stored, "options", playlist.options);
            put(stored, "category", playlist.category);
            stored.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem item = playlist.tracks.get(i);
                String key = "track." + i + ".";
                put(stored, key + "file", item.file);
                put(stored, key + "title", item.title);
                put(stored, key + "description", item.description);
                put(stored, key + "type", item.type);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                stored.store(out, null);
            }
            finish(LoadState.SAVED);
        }

        /**
         * A null value is left out, and loads back as null.
         */
        private static void put(Properties stored, String key, String value) {
            if (value != null) {
                stored.setProperty(key, value);
            }
        }

        /**
         * Ends a load or save, unless it has been cancelled meanwhile.
         */
        private synchronized void finish(LoadState state) {
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        boolean isSaving() {
            return loadState == LoadState.SAVING;
        }
    }

    /**
     * Builds a {@link Playlist} with the given ID and name, its metadata and the tracks of four
     * parallel string arrays. A cancel stops adding tracks.
     */
    static class PlaylistBuilder {
        private final String id;
        private final String name;
        String description;
        String author;
        String artwork;
        String options;
        String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the arrays: its file, title, description and type.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            running = false;
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.options = options;
            playlist.category = category;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
