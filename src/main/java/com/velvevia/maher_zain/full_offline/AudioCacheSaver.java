package com.velvevia.maher_zain.full_offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.registerCache) to the app-private
 * file of that name and broadcasts SAVED, or ERROR when there is no such cache or the write
 * fails. Both echo FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the given service, started with startForegroundService, in the foreground with a small
     * notification on AudioCacheService's "audio_cache" channel. Its own id keeps the download
     * notification in place when the service stops.
     */
    static void showForegroundNotification(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        broadcastResult(this, "com.velvevia.maher_zain.full_offline.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Broadcasts the result of a cache file request, echoing its FILENAME and MERGE_AND_DELETE.
     */
    static void broadcastResult(Service service, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME",
                request.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME"));
        broadcast.putExtra("com.velvevia.maher_zain.full_offline.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
    }
}
