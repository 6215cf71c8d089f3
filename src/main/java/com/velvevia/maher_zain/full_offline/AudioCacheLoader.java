package com.velvevia.maher_zain.full_offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap, registers that map under
 * FILENAME (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND when there is
 * no such file, ERROR when it cannot be read. All echo FILENAME and MERGE_AND_DELETE. The map is
 * a new object, never the one registered before, so that AudioCacheService can tell the loaded
 * cache from its current one and merge the current entries into it.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cache.readFrom(getFileStreamPath(filename));
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        AudioCacheSaver.broadcastResult(this, "com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast." + result, intent);
    }
}
