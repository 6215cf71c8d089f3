package com.velvevia.maher_zain.full_offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track of the current playlist at a time with a {@link MediaPlayer}: a bundled track
 * from the app's assets, a remote track from the file its audio cache downloaded it to.
 */
public class AudioService extends Service {
    /**
     * The play action Intent key.
     */
    static final String ACTION_PLAY = "com.velvevia.maher_zain.full_offline.AudioService.action.PLAY";
    /**
     * The key to Intent extra data for the track's position in the playlist.
     */
    static final String EXTRA_POSITION = "com.velvevia.maher_zain.full_offline.extra.POSITION";
    /**
     * The key to Intent extra data for the name of the cache file a remote track is downloaded in.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME";

    /**
     * The playlist last loaded or expanded, or null before either.
     */
    private static Playlist playlist;

    /**
     * The player of the track playing now, or null.
     */
    MediaPlayer player;

    /**
     * Creates an {@link Intent} that plays the track at the given position; a remote track is
     * played from its file in the given cache file's audio cache.
     */
    static Intent createPlayIntent(Context context, int position, String cacheFilename) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
        return intent;
    }

    /**
     * Keeps the playlist the playlist manager has just loaded for the next plays.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Keeps the playlist the playlist manager has just expanded for the next plays.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getIntExtra(EXTRA_POSITION, -1), intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the track playing, if any, and plays the one at the given position. A track whose
     * media cannot be opened is not played.
     */
    private void play(int position, String cacheFilename) {
        Playlist current = playlist;
        if (current == null || position < 0 || position >= current.tracks.size()) {
            return;
        }
        AudioItem item = current.tracks.get(position);
        // A remote track's cache is registered while AudioCacheService runs with that cache file.
        AudioCacheMap cache = AudioCacheService.getCache(cacheFilename);
        if (item.isRemote() && cache == null) {
            return;
        }
        releasePlayer();
        player = new MediaPlayer();
        try {
            if (item.isRemote()) {
                player.setDataSource(cache.getFilePath(item.file));
            } else {
                try (AssetFileDescriptor descriptor = getAssets().openFd(item.file)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            player.prepare();
            player.start();
        } catch (IOException ex) {
            ex.printStackTrace();
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
