package com.velvevia.maher_zain.full_offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download finished for a cache file that is no longer current: in the
 * cache AUDIO_CACHE_FILENAME (the map registered under that name, else the file's entries, else
 * an empty map) it marks KEY DOWNLOADED and pinned with the file PATH, saves the file and
 * registers the map. It broadcasts SAVED, or ERROR when the file cannot be read or written, with
 * KEY, PATH and the intent's AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.velvevia.maher_zain.full_offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.KEY");
        String path = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.PATH");
        File file = getFileStreamPath(filename);
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.readFrom(file);
                } catch (FileNotFoundException ex) {
                    // A cache file not saved yet starts empty
                }
            }
            cache.setFilePath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
            AudioCacheService.registerCache(filename, cache);
            result = "SAVED";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent broadcast = new Intent("com.velvevia.maher_zain.full_offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME", filename);
        broadcast.putExtra("com.velvevia.maher_zain.full_offline.extra.KEY", key);
        broadcast.putExtra("com.velvevia.maher_zain.full_offline.extra.PATH", path);
        broadcast.putExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY", false));
        broadcast.putExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
