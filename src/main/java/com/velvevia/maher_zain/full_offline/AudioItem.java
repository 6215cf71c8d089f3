package com.velvevia.maher_zain.full_offline;

/**
 * One track of a {@link Playlist}, as given by one entry of the playlist's four string arrays.
 */
public class AudioItem {
    /**
     * The track type of a file bundled in the app's assets.
     */
    static final String TYPE_ASSET = "asset";
    /**
     * The track type of a URL, downloaded by {@link AudioCacheService} before it is played.
     */
    static final String TYPE_REMOTE = "remote";

    /**
     * The asset name of a bundled track, or the URL of a remote one.
     */
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isRemote() {
        return TYPE_REMOTE.equals(type);
    }
}
