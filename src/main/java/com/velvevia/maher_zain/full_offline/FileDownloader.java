package com.velvevia.maher_zain.full_offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI per intent over HTTP to the file AudioCacheService chose for it, one at a
 * time, and broadcasts DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast carries FROM_URI and TO_PATH and echoes the intent's AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT. A download that does not end DOWNLOADED leaves no partial file behind.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.velvevia.maher_zain.full_offline.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.velvevia.maher_zain.full_offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.velvevia.maher_zain.full_offline.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.velvevia.maher_zain.full_offline.extra.TIMESTAMP";

    /**
     * The TIMESTAMP of the latest CANCEL for each URI. Written on the main thread, read by the
     * download between reads.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, at once, rather than after the downloads queued before it: it
     * cancels the URI's download started before the cancel's TIMESTAMP, running or queued. The
     * intent still goes on to the queue, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.merge(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()), Math::max);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        File file = new File(toPath);
        if (!intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.OVERWRITE", false) && file.exists()) {
            send(broadcast(intent, "DOWNLOADED", null));
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            send(broadcast(intent, "CANCELLED", null));
            return;
        }
        send(broadcast(intent, "DOWNLOADING", null));
        String result;
        String errorMessage = null;
        boolean fileOpened = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.velvevia.maher_zain.full_offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (responseCode < 200 || responseCode >= 300) {
                result = "ERROR";
                errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri;
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                result = "ERROR";
                errorMessage = "Unacceptable content type " + mimeType + ": " + fromUri;
            } else {
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(file)) {
                    fileOpened = true;
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!isCancelled(fromUri, timestamp) && (count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        progressBytes += count;
                        Intent progress = broadcast(intent, "PROGRESS", null);
                        progress.putExtra("com.velvevia.maher_zain.full_offline.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.velvevia.maher_zain.full_offline.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
                result = isCancelled(fromUri, timestamp) ? "CANCELLED" : "DOWNLOADED";
            }
        } catch (IOException ex) {
            result = "ERROR";
            errorMessage = ex.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (fileOpened && !"DOWNLOADED".equals(result)) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        send(broadcast(intent, result, errorMessage));
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * The MIME type without parameters, in lower case: "text/html; charset=utf-8" gives
     * "text/html". Null gives "".
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        int separator = contentType.indexOf(';');
        return (separator >= 0 ? contentType.substring(0, separator) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A broadcast of the given kind about the download intent, with its URI, path and echoed
     * extras, and the error message when there is one.
     */
    private static Intent broadcast(Intent download, String kind, String errorMessage) {
        Intent intent = new Intent("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, download.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, download.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME",
                download.getStringExtra("com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY",
                download.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY", false));
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY_INTENT",
                (PendingIntent) download.getParcelableExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY_INTENT"));
        if (errorMessage != null) {
            intent.putExtra("com.velvevia.maher_zain.full_offline.extra.ERROR_MESSAGE", errorMessage);
        }
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
