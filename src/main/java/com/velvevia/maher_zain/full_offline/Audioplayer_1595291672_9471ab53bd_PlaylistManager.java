/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so other components can poll progress
 * through the static readStatus helpers. The loaded or expanded playlist is kept in a static field
 * that the expand and save actions read, so a load or setCurrentPlaylist call has to come first.
 * Cancel requests are caught in onStartCommand on the main thread, where they can flag the store
 * or builder that the worker thread is using.
 */
package com.velvevia.maher_zain.full_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass which manages playlist persistent storage.
 */
public class Audioplayer_1595291672_9471ab53bd_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on earlier in onStartCommand and
     * ignored when it later reaches the worker queue.
     */
    private static final String ACTION_EXPAND = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String PLAYLIST_LOADED = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read by the EXPAND action; each resource ID must name a string array, because the
     * default of 0 is not a valid resource ID.
     */
    public static final String EXTRA_FILES_RES_ID = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * FILENAME is used both in requests and in result broadcasts; STATUS carries a PlaylistStatus
     * name in NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.velvevia.maher_zain.full_offline.PlaylistManager.extra.STATUS";

    /**
     * Name of the SharedPreferences file that holds the status, and the base of the prefix that
     * getPrefix returns.
     */
    private static final String AUDIO_PLAYER_PLAYLIST_MANAGER = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291672_9471ab53bd.PlaylistManager";
    private static final String AUDIO_PLAYER_PLAYLIST_MANAGER_PREFIX = AUDIO_PLAYER_PLAYLIST_MANAGER + '.';

    /**
     * Preference key under which writeStatus stores the status name and readStatus reads it.
     */
    private static final String STATUS = "STATUS";
    
    /**
     * Current Playlist manager status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist store currently loading or saving.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Playlist builder currently expanding playlist.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Has work been cancelled?
     */
    private volatile boolean cancelled;

    /*
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1595291672_9471ab53bd_PlaylistManager() {
        super("Audioplayer_1595291672_9471ab53bd_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file that accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1595291672_9471ab53bd_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        
        // Force PlaylistManager to reload the playlist from file.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1595291672_9471ab53bd_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets callers set the playlist that the EXPAND and SAVE actions will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595291672_9471ab53bd_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a store that is still loading or saving as cancelled, unless the status is SAVING,
        // in which case the store is left alone.
        if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && (this.store.isLoading() || this.store.isSaving())) {
            this.store.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if ((this.builder != null) && (this.builder.isStarted() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so load, expand and save never overlap
     * inside this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                final Playlist playlist;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Also checks the builder, which may be left over from an earlier EXPAND, and the
                // cancelled flag, which stays set for this service instance once a cancel arrives.
                final boolean playlistLoadingCanceled = this.cancelled || (this.store != null && this.store.isCancelled()) || (this.builder != null && this.builder.isCancelled());
                if (playlistLoadingCanceled) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                }

                if (playlistLoadingCanceled) {
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the current static playlist, so it needs an earlier load or
                // setCurrentPlaylist.
                final Playlist playlist = Audioplayer_1595291672_9471ab53bd_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final Playlist expandedPlaylist;
                    // A missing filename extra (null) passes the empty-string test, so with the
                    // flag set the save is attempted and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Builds a new playlist with the same id and name and copies over the
                            // descriptive fields. The tracks come only from the four parallel
                            // resource arrays, not from the current playlist.
                            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.builder.description = playlist.description;
                                this.builder.category = playlist.category;
                                this.builder.author = playlist.author;
                                this.builder.artwork = playlist.artwork;
                                expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel that reaches the builder during addTracks or build takes precedence
                    // over any result it produced.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, so the service already
                        // has the expanded playlist when receivers react.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread, after the EXPANDED broadcast
                            // has been sent.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held; if none has been set, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = Audioplayer_1595291672_9471ab53bd_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel can reach a load or expansion that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                }  
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // Asks the service to stop; queued requests that are still handled see the
                // cancelled flag.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the stored copy is fresh; every other outcome returns null
     * and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                final long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled()) {
                    if (!this.store.hasFailed()) {
                        final long age = (now - this.store.timestamp);
                        // A negative age (timestamp later than now) counts as stale. Example:
                        // maxAge 86,400,000 and age 3,600,000 gives FRESH.
                        if ((maxAgeMillisecs <= 0L) || (age >= 0L && age <= maxAgeMillisecs)) {
                            playlist = this.store.getPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch(FileNotFoundException e) {
                // Only a missing file is reported as NOT_FOUND; other I/O errors become
                // ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getPrefix() {
        return AUDIO_PLAYER_PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * These checks read the stored status, not the field, so they can be used without a service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(AUDIO_PLAYER_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            // An absent key gives UNKNOWN. A stored string that is not a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(AUDIO_PLAYER_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the next readStatus on this device sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field used in broadcasts and the stored copy read by readStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus(STATUS, status);
    }

    /**
     * All failure paths (null playlist, null or empty filename, IOException) end in ERROR_SAVING
     * with an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, filename);
                    // Only reached when save returns without throwing.
                    playlistSaved = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!playlistSaved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastSavedIntent = new Intent();
        broadcastSavedIntent.setAction(PLAYLIST_SAVED);
        broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastSavedIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastSavedIntent);
    }

    /**
     * The status name lets receivers tell which step failed; filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastPlaylistExpandedIntent = new Intent();
            broadcastPlaylistExpandedIntent.setAction(PLAYLIST_EXPANDED);
            broadcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast, so receivers
            // calling getCurrentPlaylist see it.
            Audioplayer_1595291672_9471ab53bd_PlaylistManager.currentPlaylist = playlist;
            broadcastPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(broadcastPlaylistExpandedIntent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastPlaylistLoadedIntent = new Intent();
            broadcastPlaylistLoadedIntent.setAction(PLAYLIST_LOADED);
            broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the current one before receivers are notified, so a
            // later EXPAND or SAVE works on it.
            Audioplayer_1595291672_9471ab53bd_PlaylistManager.currentPlaylist = playlist;
            broadcastPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.localBroadcastManager.sendBroadcast(broadcastPlaylistLoadedIntent);
        }
    }
}
