/*
 * Tests the Audioplayer activity under Robolectric with a bound AudioCacheService and a Host that
 * runs the started services. setUp clears static playlist and cache state and makes every asset a
 * distinct data source. It also records each source handed to a MediaPlayer, so the played list
 * tells what was played last. start binds the cache, sets up the activity and runs the host. The
 * helpers find grid cells, pick popup menu items by title and check dialogs. The tests cover the
 * saved playlist, the grid's column count, playing, downloading, cancelling, deleting and track
 * info.
 */
package com.velvevia.maher_zain.full_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<DataSource> played = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // These are static, so a playlist, expansion or cache registration left by an earlier test
        // would otherwise carry over.
        Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistExpanded(null);
        AudioCacheService.registerCache(Audioplayer_1595291673_d6444df1f4.CACHE_FILE, null);
        // An asset's descriptor is named by its offset in the package, so each asset is its own
        // source (Robolectric's resetters undo this and the shadows' data after each test).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source given to a shadow MediaPlayer is appended to played and reported with a
        // 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    private Audioplayer_1595291673_d6444df1f4 start() {
        // The cache service is bound before the activity is set up, and host.run afterwards lets
        // the work started by the activity finish before the test looks at it.
        cache = host.bind(AudioCacheService.class);
        Audioplayer_1595291673_d6444df1f4 activity = Robolectric.buildActivity(Audioplayer_1595291673_d6444df1f4.class).setup().get();
        host.run();
        return activity;
    }

    private static RecyclerView grid(Audioplayer_1595291673_d6444df1f4 activity) {
        return activity.findViewById(R.id.track_grid);
    }

    private static View cell(Audioplayer_1595291673_d6444df1f4 activity, int position) {
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private DataSource asset(String name) throws IOException {
        // Builds the same "asset@offset" key that the descriptor transform gives the player, so it
        // can be compared with played entries.
        return DataSource.toDataSource("asset@" + app.getAssets().openFd(name).getStartOffset());
    }

    private void savePlaylist(AudioItem... tracks) throws IOException {
        // Saving under the activity's playlist ID and file makes start load these tracks instead
        // of the bundled ones.
        Playlist playlist = new Playlist.PlaylistBuilder(Audioplayer_1595291673_d6444df1f4.PLAYLIST_ID, "Saved").build();
        Collections.addAll(playlist.tracks, tracks);
        new Playlist.PlaylistStore(playlist).save(app, Audioplayer_1595291673_d6444df1f4.PLAYLIST_FILE);
    }

    /**
     * Long-presses the track's cell and picks the menu item with the given title.
     */
    private void choose(Audioplayer_1595291673_d6444df1f4 activity, int position, int titleId) {
        // The long click must be handled; the latest popup menu is then searched item by item for
        // the wanted title.
        assertTrue(cell(activity, position).performLongClick());
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + app.getString(titleId));
    }

    private void assertPlaying(DataSource source) {
        // The last source the player got must be the expected one, and the player must still be
        // playing.
        assertEquals(source, played.get(played.size() - 1));
        assertTrue(((AudioService) host.service(AudioService.class)).player.isPlaying());
    }

    /**
     * Robolectric's removeDialog forgets a managed dialog without dismissing it, so a dialog is
     * checked through the one the activity holds under its ID.
     */
    private static Dialog assertInfoDialog(Audioplayer_1595291673_d6444df1f4 activity, String... fields) {
        // The loading dialog must be gone; the fields are compared in the order title, artist,
        // album, genre, description.
        assertNull(shadowOf(activity).getDialogById(Audioplayer_1595291673_d6444df1f4.DIALOG_LOADING));
        Dialog dialog = shadowOf(activity).getDialogById(Audioplayer_1595291673_d6444df1f4.DIALOG_TRACK_INFO);
        assertTrue(dialog.isShowing());
        int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_description};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(fields[i], text(dialog.getWindow().getDecorView(), ids[i]));
        }
        return dialog;
    }

    @Test
    public void firstStartSavesAndShowsTheBundledTracksAndTheNextStartLoadsThem() {
        Audioplayer_1595291673_d6444df1f4 activity = start();
        // The first start shows the three bundled tracks and records the playlist as SAVED.
        assertEquals(3, grid(activity).getAdapter().getItemCount());
        assertEquals("Track Two", text(cell(activity, 1), R.id.track_title));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1595291673_d6444df1f4_PlaylistManager.readStatus(app));

        // With the current playlist cleared, the next start reads the stored playlist, whose
        // status is FRESH.
        Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(null);
        activity = start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1595291673_d6444df1f4_PlaylistManager.readStatus(app));
        assertEquals("Track Three", text(cell(activity, 2), R.id.track_title));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void aLandscapeGridWiderThanTheReferenceWidthHasMoreColumns() {
        RecyclerView grid = grid(start());
        // 2 columns are meant 540 wide (1080 / 2); at 1920, 4 columns of 480 come closest.
        assertEquals(1920, grid.getWidth());
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attached again, the grid keeps its count.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and adding the grid detaches and attaches it again, and the span count must
        // still be 4.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTapOnABundledTrackRightAfterTheFirstExpansionPlaysItsAsset() throws IOException {
        // Position 1 is the bundled track whose asset is track2.wav.
        cell(start(), 1).performClick();
        host.run();
        assertPlaying(asset("track2.wav"));
    }

    @Test
    public void aTapOnARemoteTrackDownloadsThenPlaysItAndTheMenuDeletesIt() throws IOException {
        // Mounted storage is needed for the download to start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (TestServer server = new TestServer()) {
            String url = server.serve("/song.wav", new byte[1024], "audio/wav", null);
            savePlaylist(new AudioItem(url, "Song", "", AudioItem.TYPE_REMOTE));
            Audioplayer_1595291673_d6444df1f4 activity = start();
            assertEquals("READY", text(cell(activity, 0), R.id.track_status));

            cell(activity, 0).performClick();
            host.run();
            // The tap downloads the 1024-byte file to the cache, the cell turns to DOWNLOADED and
            // the player gets the file's path.
            File file = new File(cache.getCachedFilePath(url));
            assertEquals(1024, file.length());
            assertEquals("DOWNLOADED", text(cell(activity, 0), R.id.track_status));
            assertPlaying(DataSource.toDataSource(file.getPath()));

            // Delete download from the menu removes the file and puts the cell back to READY.
            choose(activity, 0, R.string.delete_download);
            host.run();
            assertFalse(file.exists());
            assertEquals("READY", text(cell(activity, 0), R.id.track_status));
        }
    }

    @Test
    public void cancelDownloadFromTheMenuCancelsTheTracksDownload() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CountDownLatch gate = new CountDownLatch(1);
        try (TestServer server = new TestServer()) {
            // A 64 KiB body behind a gate, so the download is still running when the cancel
            // arrives.
            String url = server.serve("/song.wav", new byte[64 * 1024], "audio/wav", gate);
            savePlaylist(new AudioItem(url, "Song", "", AudioItem.TYPE_REMOTE));
            Audioplayer_1595291673_d6444df1f4 activity = start();

            cell(activity, 0).performClick();
            choose(activity, 0, R.string.cancel_download);
            // The downloader gets the download and then the cancel; a download already under way
            // is held at half its body until the cancel is in.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                host.start(intent);
            }
            gate.countDown();
            host.run();
            assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
            assertEquals("CANCELLED", text(cell(activity, 0), R.id.track_status));
            // A cancelled download never reaches the player.
            assertTrue(played.isEmpty());
        }
    }

    @Test
    public void trackInfoShowsTheMetadataOfATrackAndEmptyDetailsOfARemoteTrackNotDownloaded() throws IOException {
        // Metadata is keyed by the same asset source that the retriever is given for track1.wav.
        DataSource track = asset("track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        savePlaylist(new AudioItem("track1.wav", "Bundled", "Its description", AudioItem.TYPE_ASSET),
                new AudioItem("http://127.0.0.1:9/song.wav", "Remote", "Not downloaded", AudioItem.TYPE_REMOTE));
        Audioplayer_1595291673_d6444df1f4 activity = start();

        choose(activity, 0, R.string.track_info);
        Dialog first = assertInfoDialog(activity, "Bundled", "Artist", "Album", "Genre", "Its description");
        // The info dialog is built anew for the next track, with no details this time.
        choose(activity, 1, R.string.track_info);
        assertNotSame(first, assertInfoDialog(activity, "Remote", "", "", "", "Not downloaded"));
    }

    @Test
    public void trackInfoOfAMissingOrUnreadableTrackShowsTheToast() throws IOException {
        // track1.wav's retriever throws, and missing.wav is not among the assets; both must end
        // with the toast and no dialog.
        ShadowMediaMetadataRetriever.addException(asset("track1.wav"), new IllegalArgumentException("unreadable"));
        savePlaylist(new AudioItem("missing.wav", "Missing", "", AudioItem.TYPE_ASSET),
                new AudioItem("track1.wav", "Unreadable", "", AudioItem.TYPE_ASSET));
        Audioplayer_1595291673_d6444df1f4 activity = start();

        for (int position = 0; position < 2; position++) {
            choose(activity, position, R.string.track_info);
            assertNotNull(activity.trackInfoError);
            // One toast per attempt, so the count is 1 after the first track and 2 after the
            // second.
            assertEquals(position + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(Audioplayer_1595291673_d6444df1f4.DIALOG_LOADING));
            assertNull(shadowOf(activity).getDialogById(Audioplayer_1595291673_d6444df1f4.DIALOG_TRACK_INFO));
        }
    }
}
