/*
 * Exercises two intent-driven playlist manager services under Robolectric: each test starts a
 * service with an action intent, lets the host run it, and checks the intents caught by the local
 * receiver registered in listen. The tests cover expand-then-save, load failures and their status
 * extras, saving, cancelling queued work, the persisted-status helpers, and AudioService playing
 * from a playlist the second manager expanded. Each manager keeps a static current playlist that
 * survives between tests, so it is reset before each test and set or cleared inside tests to force
 * reads from disk.
 */
package com.velvevia.maher_zain.full_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The two managers expose their prefixes through different getters; every action and broadcast
     * name below is one of these prefixes followed by "action." or "broadcast.".
     */
    private static final String PREFIX = Audioplayer_1595291673_d6444df1f4_PlaylistManager.getActionPrefix();
    private static final String OTHER_PREFIX = Audioplayer_1595291672_9471ab53bd_PlaylistManager.getPrefix();
    /**
     * These extra keys are taken from the second manager but are also read from the first
     * manager's broadcasts, so the tests depend on both managers using the same keys.
     */
    private static final String STATUS = Audioplayer_1595291672_9471ab53bd_PlaylistManager.EXTRA_STATUS;
    private static final String FILENAME = Audioplayer_1595291672_9471ab53bd_PlaylistManager.EXTRA_FILENAME;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Holds every intent the receiver gets, in arrival order; run clears it, so it only covers the
     * latest run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Five broadcast names under each of the two prefixes make ten actions, so one receiver
        // catches both managers.
        for (String prefix : new String[] {PREFIX, OTHER_PREFIX}) {
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + action);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the static playlists so a playlist set by an earlier test cannot leak into this
        // one.
        Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1595291672_9471ab53bd_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Returns the last broadcast of the run. If the service broadcasts nothing, get(-1) throws
     * instead of returning null.
     */
    private Intent run(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        host.run();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * The four resource arrays give each track's file, title, description and type. The expand
     * test reads back three tracks, with "track2.wav" and "Track Two" at index 1.
     */
    private static Intent expandIntent(Context context, String fileName) {
        return Audioplayer_1595291673_d6444df1f4_PlaylistManager.createExpandIntent(context, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, fileName);
    }

    private static Playlist skeleton() {
        // Id "offline" and name "Audio Player" are the values that later loads assert on.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("offline", "Audio Player");
        builder.author = "author";
        return builder.build();
    }

    @Test
    public void expandSavesAPlaylistThatALaterLoadReadsBack() {
        Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(skeleton());

        // Expanding sends PLAYLIST_EXPANDED first and PLAYLIST_SAVED last, so run returns the save
        // and index 0 holds the expand.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(expandIntent(app, "saved")).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // With no playlist in memory, the following load has to read the "saved" file back from
        // disk.
        Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audioplayer_1595291673_d6444df1f4_PlaylistManager.createLoadIntent(app, "saved"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("offline", loaded.getStringExtra(Audioplayer_1595291672_9471ab53bd_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Audioplayer_1595291673_d6444df1f4_PlaylistManager.getCurrentPlaylist();
        assertEquals("author", playlist.author);
        assertEquals(3, playlist.tracks.size());
        assertEquals("track2.wav", playlist.tracks.get(1).file);
        assertEquals("Track Two", playlist.tracks.get(1).title);
        assertEquals("The second bundled track", playlist.tracks.get(1).description);
        assertEquals(AudioItem.TYPE_ASSET, playlist.tracks.get(1).type);
        // A successful load leaves the persisted status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1595291673_d6444df1f4_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // A name with no file behind it gives PLAYLIST_NOT_LOADED, not ERROR, and echoes the
        // requested name in the filename extra.
        Intent missing = run(Audioplayer_1595291673_d6444df1f4_PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(STATUS));
        assertEquals("missing", missing.getStringExtra(FILENAME));

        // An empty file name is reported as an ERROR broadcast with ERROR_LOADING rather than as
        // not found.
        Intent unnamed = run(Audioplayer_1595291673_d6444df1f4_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(STATUS));

        new Playlist.PlaylistStore(skeleton()).save(app, "old");
        // Sleeping 20 ms makes the file's age exceed the 10 ms max-age extra, for example saved at
        // t and loaded after t+20, so the load reports STALE.
        Thread.sleep(20);
        Intent old = Audioplayer_1595291673_d6444df1f4_PlaylistManager.createLoadIntent(app, "old")
                .putExtra(Audioplayer_1595291672_9471ab53bd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L);
        assertEquals("STALE", run(old).getStringExtra(STATUS));

        File file = app.getFileStreamPath("garbled");
        // The file exists, but its timestamp cannot be parsed; the load ends as
        // PLAYLIST_NOT_LOADED rather than ERROR.
        java.nio.file.Files.write(file.toPath(), "timestamp=soon\n".getBytes());
        Intent garbled = run(Audioplayer_1595291673_d6444df1f4_PlaylistManager.createLoadIntent(app, "garbled"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", garbled.getAction());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(skeleton());
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audioplayer_1595291673_d6444df1f4_PlaylistManager.class)
                .putExtra(FILENAME, "current");

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(save).getAction());
        // A separate PlaylistStore reads the file, so the check does not depend on the manager's
        // in-memory playlist.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "current");
        assertEquals("offline", store.getPlaylist(app).id);

        Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist reports ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(save).getStringExtra(STATUS));
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpand() {
        Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(skeleton());
        // One service instance receives all three starts before host.run, so the cancel is already
        // queued ahead of the load and the expand.
        Service manager = host.service(Audioplayer_1595291673_d6444df1f4_PlaylistManager.class);

        host.start(manager, new Intent(PREFIX + "action.CANCEL", null, app, Audioplayer_1595291673_d6444df1f4_PlaylistManager.class));
        host.start(manager, Audioplayer_1595291673_d6444df1f4_PlaylistManager.createLoadIntent(app, "missing"));
        host.start(manager, expandIntent(app, "cancelled"));
        host.run();

        // Only two broadcasts arrive, one cancelled status each for the load and the expand, and
        // the expand never writes its "cancelled" file.
        assertEquals(2, broadcasts.size());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(STATUS));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(STATUS));
        assertFalse(app.getFileStreamPath("cancelled").exists());
    }

    @Test
    public void statusHelpersReadThePersistedStatus() {
        // With nothing persisted yet, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1595291673_d6444df1f4_PlaylistManager.readStatus(app));
        // The status lives in SharedPreferences named by PREFIX minus its last character, under
        // the key "STATUS".
        android.content.SharedPreferences prefs = app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);

        // EXPANDING counts for all three helpers.
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1595291673_d6444df1f4_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1595291673_d6444df1f4_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1595291673_d6444df1f4_PlaylistManager.isSavingOrExpanding(app));

        // SAVING satisfies only the saving-or-expanding helper.
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1595291673_d6444df1f4_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1595291673_d6444df1f4_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Audioplayer_1595291673_d6444df1f4_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void theOtherManagerExpandsAndLoadsTheSameWay() {
        Audioplayer_1595291672_9471ab53bd_PlaylistManager.setCurrentPlaylist(skeleton());
        // putExtras copies only the first manager's expand extras, so the action and target
        // component stay those of the second manager.
        Intent expand = new Intent(OTHER_PREFIX + "action.EXPAND", null, app, Audioplayer_1595291672_9471ab53bd_PlaylistManager.class)
                .putExtras(expandIntent(app, "other"));

        assertEquals(OTHER_PREFIX + "broadcast.PLAYLIST_SAVED", run(expand).getAction());
        assertEquals(OTHER_PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // AudioService plays from the expanded playlist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.onStartCommand(AudioService.createPlayIntent(app, 2, null), 0, 1);
        assertTrue(audio.player.isPlaying());
        // Clearing the playlist forces the load below to read the "other" file from disk.
        Audioplayer_1595291672_9471ab53bd_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(OTHER_PREFIX + "broadcast.PLAYLIST_LOADED",
                run(Audioplayer_1595291672_9471ab53bd_PlaylistManager.createLoadIntent(app, "other")).getAction());
        Playlist playlist = Audioplayer_1595291672_9471ab53bd_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio Player", playlist.name);
        assertEquals("author", playlist.author);
        // Index 2 holds the third bundled track, so its title shows that the resource arrays were
        // expanded in order.
        assertEquals("Track Three", playlist.tracks.get(2).title);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1595291672_9471ab53bd_PlaylistManager.readStatus(app));
    }
}
