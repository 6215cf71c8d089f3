package com.velvevia.maher_zain.full_offline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and genre from its media with a {@link MediaMetadataRetriever},
 * at once on the calling thread: a bundled track through its asset's file descriptor, a
 * downloaded remote track through its file. A remote track with no file yet gives a
 * {@link TrackInfo} without details.
 */
class TrackInfoLoader {
    /**
     * The error code of media that cannot be opened, such as a missing asset.
     */
    static final int ERROR_OPEN = -1;
    /**
     * The error code of media that the retriever cannot read.
     */
    static final int ERROR_READ = -3;

    interface ResultListener {
        void onResult(TrackInfo trackInfo);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final String filePath;
    private final ResultListener listener;

    /**
     * @param filePath  the downloaded file of a remote track, or null when there is none; unused
     *                  for a bundled track
     */
    TrackInfoLoader(Context context, AudioItem item, String filePath, ResultListener listener) {
        this.context = context;
        this.item = item;
        this.filePath = filePath;
        this.listener = listener;
    }

    /**
     * Reads the track and tells the listener its result, or the error with {@link #ERROR_OPEN} or
     * {@link #ERROR_READ}.
     */
    void load() {
        if (item.isRemote() && filePath == null) {
            listener.onResult(new TrackInfo(null));
            return;
        }
        TrackDetails details;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (item.isRemote()) {
                retriever.setDataSource(filePath);
            } else {
                try (AssetFileDescriptor descriptor = context.getAssets().openFd(item.file)) {
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            }
            details = new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (IOException ex) {
            listener.onError(ex.toString(), ERROR_OPEN);
            return;
        } catch (RuntimeException ex) {
            listener.onError(ex.toString(), ERROR_READ);
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing was read from it that is still needed
            }
        }
        listener.onResult(new TrackInfo(details));
    }
}
