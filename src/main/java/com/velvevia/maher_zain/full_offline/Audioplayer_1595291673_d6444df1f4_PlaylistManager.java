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
 * This service is responsible for managing playlists: loading/saving playlists,
 * (building/fixing the file lists of playlist items).
 * <p>
 * All the actions (for commands given in {@link Intent}s received by this service) are handled sequentially, one after the other.
 * The only exception is for the {@link #ACTION_CANCEL} action, which is handled <b>immediately</b>.
 * Use {@link #ACTION_CANCEL} to <b>cancel</b> the currently ongoing actions and stop the service.
 */
public class Audioplayer_1595291673_d6444df1f4_PlaylistManager extends IntentService {
    /**
     * The playlist load action Intent key.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".action.LOAD");
    /**
     * The playlist save action Intent key.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".action.SAVE");
    /**
     * The playlist expand action Intent key.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".action.EXPAND");
    /**
     * The playlist cancel action Intent key.
     */
    private static final String ACTION_CANCEL = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".action.CANCEL");
    /**
     * The key to Intent extra data for the file name.
     */
    private static final String EXTRA_FILE_NAME = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.FILENAME");
    /**
     * The key to Intent extra data for the playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.PLAYLIST_ID");
    /**
     * The key to Intent extra data for the playlist loading status.
     */
    private static final String EXTRA_STATUS = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.STATUS");
    /**
     * The key to Intent extra data for the resource ID of the string array file names.
     */
    private static final String EXTRA_FILES_RES_ID = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.FILES_RES_ID");
    /**
     * The key to Intent extra data for the resource ID of the string array titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.TITLES_RES_ID");
    /**
     * The key to Intent extra data for the resource ID of the string array descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.DESCRIPTIONS_RES_ID");
    /**
     * The key to Intent extra data for the resource ID of the string array files types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.TRACK_TYPES_RES_ID");
    /**
     * The key to Intent extra data for the maximum age (in milliseconds) of a {@link Playlist} to be loaded.
     * A playlist is loaded only if its stored timestamp is not older than this; a value of 0 or less
     * disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.MAX_AGE_MILLISECS");
    /**
     * The key to Intent extra data for the boolean value which indicates if the playlist should be
     * saved after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevia.maher_zain.full_offline".concat(".PlaylistManager").concat(".extra.SAVE_AFTER_EXPANDING");
    /**
     * The playlist loaded successfully action Intent.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".broadcast.PLAYLIST_LOADED");
    /**
     * The playlist not loaded successfully action Intent.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".broadcast.PLAYLIST_NOT_LOADED");
    /**
     * The playlist saved successfully action Intent.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".broadcast.PLAYLIST_SAVED");
    /**
     * The playlist expanded successfully action Intent.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".broadcast.PLAYLIST_EXPANDED");
    /**
     * The error Intent key to playlist loading/handling.
     */
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager").concat(".broadcast.ERROR");
    /**
     * The key used to store the playlist loading/handling status in preferences.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * The preferences key of this service.
     */
    private static final String PREFS_KEY = "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4".concat(".PlaylistManager");
    /**
     * The last loaded or expanded playlist, also the one saved by the save action.
     */
    private static Playlist currentPlaylist;
    /**
     * The {@link Playlist.PlaylistStore} used to load a {@link Playlist} from file and save a {@link Playlist} to file.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * The {@link Playlist.PlaylistBuilder} used to expand a {@link Playlist} and add tracks informations from string array resources.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * The current status of the playlist loading/handling process.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The manager of broadcasted {@link Intent}s for local playlist handling purposes.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether we have been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service; the given name is used for the worker thread.
     */
    public Audioplayer_1595291673_d6444df1f4_PlaylistManager() {
        super("Audioplayer_1595291673_d6444df1f4_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} with {@link #ACTION_LOAD_PLAYLIST} and the given file name.
     *
     * @param context   the context to create the {@link Intent} in
     * @param fileName  the playlist file name
     * @return          the {@link Intent} with {@link #ACTION_LOAD_PLAYLIST} action configured and the given file name
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1595291673_d6444df1f4_PlaylistManager.class);

        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // Intents built here always carry 0, so these loads skip the age check. The one-day
        // default in onHandleIntent applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the max age check

        return intent;
    }

    /**
     * Creates an {@link Intent} with {@link #ACTION_EXPAND_PLAYLIST}, the four string array
     * resource IDs of the tracks, and the file name to save the expanded playlist to.
     *
     * @param context   the context to create the {@link Intent} in
     * @param fileName  the playlist file name to save to after expanding
     * @return          the {@link Intent} with {@link #ACTION_EXPAND_PLAYLIST} action configured
     */
    static Intent createExpandIntent(Context context, int filesResID, int titlesResID, int descriptionsResID, int typesResID, String fileName) {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, context, Audioplayer_1595291673_d6444df1f4_PlaylistManager.class);

        intent.putExtra(EXTRA_FILES_RES_ID, filesResID);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResID);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResID);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, typesResID);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

        return intent;
    }

    /**
     * Loads the file on the worker thread and returns the playlist only when loading succeeded and
     * the stored timestamp passes the age check. Otherwise it returns null with the status set to
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed store returns null and leaves the
     * status as the caller set it. A maxAgeMillis of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // The store is put in the field before loading so that onStartCommand and onDestroy can
        // mark it cancelled while the load is still running.
        this.playlistStore = store;

        // Load the playlist from file
        if (this.playlistStore != null) {
            try {
                // Check if the loaded playlist is not stale
                long now = System.currentTimeMillis();
                // The current time is taken before the load, so the time spent reading the file
                // does not count toward the playlist's age.
                this.playlistStore.load(this, fileName);

                if(this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) return playlist;

                long elapsedTime = now - this.playlistStore.timestamp;
                // Example: with maxAgeMillis 86400000 (one day), a timestamp 7200000 ms (two
                // hours) before now gives an elapsedTime of 7200000, so the playlist is fresh. A
                // timestamp later than now gives a negative elapsedTime and counts as stale.
                if(maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is notified only of a fresh playlist; a stale one is never
                    // returned.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // If the data file is not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so any component can call it without a running
     * service. Returns UNKNOWN when nothing has been stored. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if(prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // ------------------------- STATIC GETTERS AND SETTERS ------------------------- //

    /**
     * Gets the {@link Intent}s actions prefix to be used for this class's actions.
     *
     * @return  the {@link Intent}s actions prefix to be used for this class's actions
     */
    public static String getActionPrefix() {
        return "com.velvevia.maher_zain.full_offline.Audioplayer_1595291673_d6444df1f4.PlaylistManager.";
    }

    /**
     * Sets the current {@link Playlist}, the one saved by the save action.
     *
     * @param playlist  the {@link Playlist} to set as the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1595291673_d6444df1f4_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gets the last loaded or expanded playlist.
     *
     * @return  the last loaded or expanded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves the given {@link Playlist} to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name is rejected before any store is created. When
        // fileName is null, the error broadcast carries no file name extra.
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null); // denotes that an error has occured

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save the playlist to file

        Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist);
        // The store is put in the field for the same reason as in loadPlaylist. onDestroy leaves
        // it untouched while the status is SAVING.
        this.playlistStore = store;

        if (this.playlistStore == null) {
            return;
        }

        try {
            this.playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null); // denotes that an error has occured
        }
    }

    // ------------------------- Helper methods ------------------------- //

    private void setStatus(PlaylistStatus status) {

        // The field and the preferences always change together. Broadcasts read the field, so a
        // status must be set before the broadcast that reports it.
        this.status = status;

        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if(prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;

        editor.putString(key, status.name());

        // commit writes synchronously, blocking only the worker thread. The new value is visible
        // to readStatus as soon as setStatus returns.
        editor.commit();
    }

    /**
     * Sends the {@link #BROADCAST_PLAYLIST_MANAGER_ERROR} broadcast either for a playlist loading/building error.
     *
     * @param fileName      the file name that caused the error
     * @param playlistID    the playlist ID that caused the error
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the failure status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(fileName != null) {
            intent.putExtra(EXTRA_FILE_NAME, fileName);
        }

        if(playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        // broadcastManager is assigned in onCreate. LocalBroadcastManager delivers only within
        // this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the {@link #BROADCAST_PLAYLIST_SAVED} broadcast indicating that the playlist has been saved
     * successfully.
     *
     * @param fileName  the playlist file name
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    // ------------------------- Convenience action helper methods ------------------------- //

    static boolean isExpanding (ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the field, so they report the last status
     * written by any instance of this service.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // ------------------------- IntentService ------------------------- //

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, the store's load state is left untouched so an ongoing save is
     * not marked cancelled. A running load and the expander are cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any currently running loading or expanding processes
        if(status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {

                playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on a single worker thread, one intent at a time in arrival order,
     * so a long load delays later saves and expands. Cancellation goes through onStartCommand on
     * the main thread instead.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set the current status to loading
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist; the max age defaults to one day
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // One day applies only when the extra is missing; a value of 0 or less disables
                // the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    // Prepare to broadcast an error
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null); // denotes that an error has occured

                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Once a cancel arrives, cancelled stays true for the rest of this service
                // instance, so every later load and expand in it ends as cancelled. An expander
                // cancelled earlier in this instance also counts.
                if (cancelled || (playlistStore != null && this.playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null); // denotes that an error has occured
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast that the playlist has been loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast so receivers can read it
                        // through getCurrentPlaylist.
                        Audioplayer_1595291673_d6444df1f4_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILE_NAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast that the playlist has not been loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the store failed without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILE_NAME, fileName);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from the last successful load or expansion, or
                // the one given to setCurrentPlaylist. With none, it fails at once.
                Playlist playlist = Audioplayer_1595291673_d6444df1f4_PlaylistManager.currentPlaylist;

                if (playlist == null) {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistID = playlist.id;

                // Each ID must name a string array resource. A missing extra gives 0, and
                // getStringArray throws Resources.NotFoundException for an ID that names no
                // resource.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // An empty file name turns the save off. A null one does not, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id); // denotes that the expansion was cancelled
                    return;
                } else if (playlist != null) {
                    // Load the strings from the given resource IDs
                    Resources res = getResources();

                    if (res != null) {
                        // The builder keeps the playlist's ID and name; the other metadata is
                        // copied below and the tracks come from the four arrays.
                        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        // The builder is put in the field before building so that a cancel or
                        // onDestroy can stop it midway.
                        playlistExpander = playlistBuilder;

                        if (playlistExpander == null) {
                            playlist = null;
                        } else {
                            String[] names = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] types = res.getStringArray(typesResID);

                            // Configure the playlist builder to produce a playlist with the same ID and name
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.artwork = playlist.artwork;
                            playlistBuilder.options = playlist.options;

                            playlist = playlistExpander.addTracks(names, titles, descriptions, types).build();
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Cancellation takes precedence over a built result, so a playlist finished just
                // as a cancel arrived is discarded and currentPlaylist keeps its previous value.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID); // denotes that an error has occured
                } else if (playlist != null) { // the playlist is created and initialized
                    setStatus(PlaylistStatus.EXPANDED);
                    // Playlist expanded successfully

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Prepare and send the success status broadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The save below writes this expanded playlist.
                        Audioplayer_1595291673_d6444df1f4_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        // Save the playlist to file...
                        savePlaylist(playlist, fileName);
                    }
                } else { // playlist could not be created
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Playlist hasn't been expanded successfully

                    broadcastError(null, playlistID); // denotes that an error has occurred
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist and the file name and save the playlist
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Saves whatever currentPlaylist holds when this intent is reached in the queue,
                // which may be the result of a load or expand queued before it.
                Playlist playlist = Audioplayer_1595291673_d6444df1f4_PlaylistManager.currentPlaylist;

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread rather than in the queue, so it takes effect while a
            // queued action is running. It flags the service, cancels the active store and
            // expander, and stops the service.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistStore != null) {
                    playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
