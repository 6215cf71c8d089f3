/*
 * Tests AudioCacheService under Robolectric as the app would use it: the service is bound through
 * the Host and started with the START action, and a local receiver records the broadcasts it
 * sends. Each test drives the service through its public methods and then calls host.run before
 * checking item status, files on disk and the recorded broadcasts. The recorded strings in seen
 * are what most assertions read. The tests cover downloads, cancels, deletes, and the saving,
 * loading, switching and merging of cache files.
 */
package com.velvevia.maher_zain.full_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * AudioCacheService as the app starts and binds it, with its downloader, loader, saver and
 * updater run by the Host, downloading from a TestServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.velvevia.maher_zain.full_offline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The AudioCache broadcasts as "KIND uri-or-filename", "PLAY" when a DOWNLOADED came after
     * AudioService was started, and the download notification's progress as "progress/max".
     */
    private final List<String> seen = new ArrayList<>();
    private Host host;
    private TestServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Downloads need mounted external storage; the first test later sets it to removed to
        // check that startDownload then refuses.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        server = new TestServer();
        // The service is bound and started before the receiver is registered, and host.run comes
        // after registration, so broadcasts from the work that START triggers are recorded too.
        service = host.bind(AudioCacheService.class);
        app.startService(new Intent(PREFIX + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        // One filter takes the downloader's PROGRESS action plus the five AudioCache kinds listed
        // below.
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        for (String kind : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + kind);
        }
        // An IntentFilter matches only if it holds every category the intent carries, so adding
        // the default category lets intents that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The kind is whatever follows the last dot, e.g.
                // "...AudioCache.broadcast.DELETED" gives "DELETED".
                String kind = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (kind.equals("PROGRESS")) {
                    // Progress is read from the posted notification rather than the intent, so a
                    // 30000-byte download at its end records "30000/30000".
                    Bundle extras = shadowOf(app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification).extras;
                    seen.add(extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                    return;
                }
                // FROM_URI wins when present, so download and delete broadcasts record the URL,
                // while load and save broadcasts record the cache file name, e.g. "SAVED
                // saved.cache".
                String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
                seen.add(kind + " " + (fromUri != null ? fromUri : intent.getStringExtra(PREFIX + "extra.FILENAME")));
                // PLAY is added only if AudioService is among the started services by the time
                // DOWNLOADED arrives, which the first test's pending intent brings about.
                if (kind.equals("DOWNLOADED") && shadowOf(app).getAllStartedServices().stream()
                        .anyMatch(started -> started.getComponent().getClassName().equals(AudioService.class.getName()))) {
                    seen.add("PLAY");
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        host.run();
    }

    @After
    public void tearDown() {
        // Stops the HttpServer at once, freeing its port after each test.
        server.close();
    }

    @Test
    public void downloadsAndPlaysThenFindsInCacheAndNeedsStorage() throws IOException {
        // The two bodies differ in size and in fill byte, so each cached file's content shows
        // which download it came from.
        byte[] first = new byte[30000];
        byte[] second = new byte[20000];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(second, (byte) 2);
        String firstUrl = server.serve("/first.mp3", first, "audio/mpeg", null);
        String secondUrl = server.serve("/second.mp3", second, "audio/mpeg", null);
        // The pending intent starts AudioService, which is what makes the receiver add PLAY after
        // the first download.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.startDownload(firstUrl, false, true, play));
        assertTrue(service.startDownload(secondUrl));
        host.run();

        for (String url : new String[] {firstUrl, secondUrl}) {
            CacheItem item = service.getCacheItem(url);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            // Comparing references with == is enough here because url is taken from the same array
            // that holds firstUrl.
            assertArrayEquals(url == firstUrl ? first : second, Files.readAllBytes(new File(item.filePath).toPath()));
        }
        assertTrue(seen.containsAll(Arrays.asList("DOWNLOADED " + firstUrl, "PLAY", "DOWNLOADED " + secondUrl, "30000/30000")));

        // A second request for a URL already downloaded is accepted but ends as ALREADY_IN_CACHE,
        // and the foreground state is left stopped.
        assertTrue(service.startDownload(firstUrl));
        host.run();
        assertTrue(seen.contains("ALREADY_IN_CACHE " + firstUrl));
        assertTrue(shadowOf(service).isForegroundStopped());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, startDownload returns false and no download is set up.
        assertFalse(service.startDownload(server.serve("/third.mp3", first, "audio/mpeg", null)));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlAnswer() {
        // A text/html answer ends the item in ERROR, with nothing left at its cache path.
        String url = server.serve("/page", "<html></html>".getBytes(), "text/html; charset=utf-8", null);

        service.startDownload(url);
        host.run();

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        assertFalse(new File(service.getCachedFilePath(url)).exists());
    }

    @Test
    public void cancelsARunningDownloadAndDropsItsFile() {
        // The gate holds the server after 50000 of the 100000 bytes, so the cancel reaches the
        // downloader while the download is still running.
        CountDownLatch gate = new CountDownLatch(1);
        String url = server.serve("/slow.mp3", new byte[100000], "audio/mpeg", gate);

        service.startDownload(url);
        // The started-service intents are run one at a time, first the download and then the
        // cancel, before the gate opens.
        host.start(shadowOf(app).getNextStartedService());
        service.cancelDownload(url);
        host.start(shadowOf(app).getNextStartedService());
        gate.countDown();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getCachedFilePath(url)).exists());
    }

    @Test
    public void deletesADownloadedFile() {
        String url = server.serve("/gone.mp3", new byte[1000], "audio/mpeg", null);
        String late = server.serve("/late.mp3", new byte[1000], "audio/mpeg", null);
        service.startDownload(url);
        service.startDownload(late);
        host.run();
        // The path is taken before the delete, since the file must be checked after it is gone.
        String path = service.getCachedFilePath(url);

        assertTrue(service.deleteCachedFile(url));
        host.run();

        assertFalse(new File(path).exists());
        assertTrue(seen.contains("DELETED " + url));
        // A deleted item goes back to READY and loses its pin.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).pinned);

        // A delete that ends after the service is destroyed is still told.
        assertTrue(service.deleteCachedFile(late));
        service.onDestroy();
        host.run();
        assertTrue(seen.contains("DELETED " + late));
    }

    @Test
    public void savedCacheLoadsInANewService() throws InterruptedException {
        service.selectCacheFile("saved.cache");
        service.setItemStatusAt("http://a/1", 10, CacheItem.Status.ERROR);
        service.setItemPinned("http://a/2", true);
        host.run();
        host.start(service, new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"));
        // A change after the saver wrote the file and before its SAVED arrives is saved later.
        Service saver = host.service(AudioCacheSaver.class);
        host.start(saver, shadowOf(app).getNextStartedService());
        do {
            Thread.sleep(5);
        } while (shadowOf(saver).getStopSelfId() == 0);
        // This change comes after the file was written; the fresh service below still finds it, so
        // it must have been saved again.
        service.setItemStatus("http://a/3", CacheItem.Status.ERROR);
        host.run();
        assertTrue(seen.contains("SAVED saved.cache"));
        service.onDestroy();
        host.run();

        // A new process starts with nothing registered
        AudioCacheService.registerCache("saved.cache", null);
        // The new service is built directly rather than through the Host and is given LOAD_CACHE
        // with start ID 1.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "saved.cache"), 0, 1);
        host.run();
        fresh.selectCacheFile("saved.cache");

        assertEquals(CacheItem.Status.ERROR, fresh.getCacheItem("http://a/1").status);
        assertEquals(10, fresh.getCacheItem("http://a/1").size);
        assertTrue(fresh.getCacheItem("http://a/2").pinned);
        assertEquals(CacheItem.Status.ERROR, fresh.getCacheItem("http://a/3").status);
        fresh.onDestroy();
    }

    @Test
    public void selectingAnotherFileSavesTheOldAndLoadsTheNew() throws IOException {
        // A file written beforehand with one ERROR entry, to be loaded when it is selected.
        AudioCacheMap second = new AudioCacheMap(4, null);
        second.setStatus("http://b/1", CacheItem.Status.ERROR);
        second.writeTo(app.getFileStreamPath("second.cache"));
        // Set while no cache file is selected yet.
        service.setItemStatus("http://a/0", CacheItem.Status.ERROR);
        service.selectCacheFile("first.cache");
        service.setItemStatus("http://a/1", CacheItem.Status.ERROR);
        host.run();
        // What was gathered before the first selection goes to the selected file.
        assertTrue(service.hasCacheEntry("http://a/0"));

        service.selectCacheFile("second.cache");
        host.run();

        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("http://b/1").status);
        // After the switch, entries of the first file are no longer in memory but are found in
        // first.cache, as the read below shows.
        assertFalse(service.hasCacheEntry("http://a/1"));
        AudioCacheMap first = new AudioCacheMap(4, null);
        first.readFrom(app.getFileStreamPath("first.cache"));
        assertEquals(CacheItem.Status.ERROR, first.getStatus("http://a/1"));
    }

    @Test
    public void downloadFinishedAfterTheFileChangedIsRecordedInItsOwnFile() throws IOException {
        String url = server.serve("/late.mp3", new byte[1000], "audio/mpeg", null);
        String page = server.serve("/page", "<html></html>".getBytes(), "text/html", null);
        service.selectCacheFile("started.cache");
        host.run();

        service.startDownload(url);
        // Both downloads start while started.cache is selected, and the selection changes before
        // host.run lets them finish.
        service.startDownload(page);
        service.selectCacheFile("other.cache");
        host.run();

        // The finished download is written to the file that was selected when it started, not to
        // the one now selected.
        assertFalse(service.hasCacheEntry(url));
        assertTrue(seen.contains("DOWNLOADED " + url));
        // The failed download ended too.
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap recorded = new AudioCacheMap(4, null);
        recorded.readFrom(app.getFileStreamPath("started.cache"));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(url));
        assertTrue(recorded.isCached(url));
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() throws IOException {
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setStatus("http://old/1", CacheItem.Status.ERROR);
        old.writeTo(app.getFileStreamPath("old.cache"));
        service.selectCacheFile("kept.cache");
        service.setItemStatus("http://kept/1", CacheItem.Status.ERROR);
        host.run();

        // Entries from old.cache are added to those of kept.cache, and old.cache is then removed.
        service.mergeAndDeleteCache("old.cache");
        host.run();

        assertTrue(service.hasCacheEntry("http://old/1"));
        assertTrue(service.hasCacheEntry("http://kept/1"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void evictsTheOldestUnpinnedEntryAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The map is built with 2, and the listener records each deletion as "uri success".
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File file = app.getFileStreamPath("evicted.mp3");
        assertTrue(file.createNewFile());

        map.setPinned("http://pinned/1", true);
        map.setFilePath("http://unpinned/2", file.getPath());
        map.setStatus("http://new/3", CacheItem.Status.QUEUED);
        // The main looper is idled before the checks, since the test expects the eviction's file
        // delete and listener call to have run by then.
        shadowOf(Looper.getMainLooper()).idle();

        // Adding the third entry pushes out an entry: the pinned one stays although it is the
        // oldest, and the unpinned one goes along with its file.
        assertTrue(map.hasEntry("http://pinned/1"));
        assertFalse(map.hasEntry("http://unpinned/2"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("http://unpinned/2 true"), deleted);
    }
}
