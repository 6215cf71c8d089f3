package com.velvevia.maher_zain.full_offline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
