package com.velvevia.maher_zain.full_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The launcher activity: the tracks of the current playlist in a grid. A tap plays a track through
 * {@link AudioService}, downloading a remote one first; a long press offers the track's info and,
 * for a remote track, cancelling or deleting its download. The first start builds the playlist
 * from the bundled string arrays and saves it; later starts load the saved file.
 */
public class Audioplayer_1595291673_d6444df1f4 extends Activity {
    /**
     * The ID of the bundled playlist.
     */
    static final String PLAYLIST_ID = "bundled";
    /**
     * The app-private file the playlist is saved to and loaded from.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * The cache file of the playlist's downloads, named after the playlist file.
     */
    static final String CACHE_FILE = PLAYLIST_FILE + ".cache";

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING = 3;

    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_CANCEL_DOWNLOAD = 2;
    private static final int MENU_DELETE_DOWNLOAD = 3;

    /**
     * The message of the last track info load that failed, or null.
     */
    String trackInfoError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoNote;
    String trackInfoDescription;
    boolean trackInfoAvailable;

    /**
     * The view of the info dialog, made by {@link #fillTrackFields}.
     */
    private View trackDialogView;
    /**
     * The bound audio cache, or null until it is connected.
     */
    private AudioCacheApi cacheApi;
    private final TrackAdapter trackAdapter = new TrackAdapter();
    private final UpdateReceiver updateReceiver = new UpdateReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackGrid = findViewById(R.id.track_grid);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackGrid.setAdapter(trackAdapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        String prefix = Audioplayer_1595291673_d6444df1f4_PlaylistManager.getActionPrefix();
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(updateReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.DELETED");
        cacheFilter.addAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(updateReceiver, cacheFilter);

        startService(new Intent("com.velvevia.maher_zain.full_offline.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1595291673_d6444df1f4_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Plays the tapped track. A remote track not downloaded yet is downloaded first, and the
     * audio cache starts the play once the download is done.
     */
    private void playTrack(int position, AudioItem item) {
        Intent playIntent = AudioService.createPlayIntent(this, position, CACHE_FILE);
        if (item.isRemote() && !isDownloaded(item)) {
            if (cacheApi != null) {
                cacheApi.startDownload(item.file, false, true, PendingIntent.getService(this, position, playIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        } else {
            startService(playIntent);
        }
    }

    /**
     * Whether the remote track's file is downloaded and still there.
     */
    private boolean isDownloaded(AudioItem item) {
        return cacheApi != null && cacheApi.isCachedItem(item.file) && new File(cacheApi.getCachedFilePath(item.file)).exists();
    }

    /**
     * Shows the long-press menu of a track: its info, and for a remote track cancelling its
     * download while it is queued or running, and deleting its downloaded file.
     */
    private boolean showTrackMenu(View cell, AudioItem item) {
        PopupMenu popupMenu = new PopupMenu(this, cell);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
        if (item.isRemote() && cacheApi != null) {
            CacheItem.Status status = cacheApi.getCacheItem(item.file).status;
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(Menu.NONE, MENU_CANCEL_DOWNLOAD, Menu.NONE, R.string.cancel_download);
            }
            if (cacheApi.isCachedItem(item.file)) {
                menu.add(Menu.NONE, MENU_DELETE_DOWNLOAD, Menu.NONE, R.string.delete_download);
            }
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case MENU_TRACK_INFO:
                    showTrackInfo(item);
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    cacheApi.cancelDownload(item.file);
                    break;
                default:
                    cacheApi.deleteCachedFile(item.file);
                    break;
            }
            return true;
        });
        popupMenu.show();
        return true;
    }

    /**
     * Shows the loading dialog while the track's info is read, then the info dialog, or a toast
     * when the track's media cannot be read.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_LOADING);
        trackInfoError = null;
        String filePath = item.isRemote() && isDownloaded(item) ? cacheApi.getCachedFilePath(item.file) : null;
        new TrackInfoLoader(this, item, filePath, new TrackInfoListener(this, item)).load();
        if (trackInfoError != null) {
            new TrackInfoErrorPresenter(this).run();
        }
    }

    /**
     * Shows the info dialog with the track's details, or without details when there are none.
     */
    static void applyTrackInfo(Audioplayer_1595291673_d6444df1f4 activity, AudioItem item, TrackInfo trackInfo) {
        if (trackInfo.details != null) {
            new TrackDetailsPresenter(activity, item).onTrackDetails(trackInfo.details);
        } else {
            new NoTrackDetailsPresenter(activity, item).run();
        }
    }

    /**
     * Clears what the info dialog shows.
     */
    static void resetTrackDialog(Audioplayer_1595291673_d6444df1f4 activity) {
        activity.trackInfoTitle = null;
        activity.trackInfoArtist = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoGenre = null;
        activity.trackInfoNote = null;
        activity.trackInfoDescription = null;
        activity.trackInfoAvailable = false;
    }

    /**
     * Makes the info dialog's view anew from the trackInfo fields.
     */
    static void fillTrackFields(Audioplayer_1595291673_d6444df1f4 activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.track_info, null);
        ((TextView) view.findViewById(R.id.info_title)).setText(activity.trackInfoTitle);
        ((TextView) view.findViewById(R.id.info_artist)).setText(activity.trackInfoArtist);
        ((TextView) view.findViewById(R.id.info_album)).setText(activity.trackInfoAlbum);
        ((TextView) view.findViewById(R.id.info_genre)).setText(activity.trackInfoGenre);
        ((TextView) view.findViewById(R.id.info_description)).setText(activity.trackInfoDescription);
        activity.trackDialogView = view;
    }

    /**
     * Drops the info dialog made before, so that the next showDialog builds it with the view
     * fillTrackFields made last.
     */
    @SuppressWarnings("deprecation")
    static void prepareTrackDialog(Audioplayer_1595291673_d6444df1f4 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackDialogView).create();
        }
        if (id == DIALOG_LOADING) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The grid's cells: one per track of the shown playlist, with its title and, for a remote
     * track, its cache status.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private List<AudioItem> tracks = Collections.emptyList();

        void setPlaylist(Playlist playlist) {
            tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.status.setVisibility(item.isRemote() ? View.VISIBLE : View.GONE);
            holder.status.setText(item.isRemote() && cacheApi != null ? cacheApi.getCacheItem(item.file).status.name() : "");
            holder.itemView.setOnClickListener(cell -> playTrack(position, item));
            holder.itemView.setOnLongClickListener(cell -> showTrackMenu(cell, item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View cell) {
            super(cell);
            title = cell.findViewById(R.id.track_title);
            status = cell.findViewById(R.id.track_status);
        }
    }

    /**
     * Shows the playlist the playlist manager loaded or expanded; when none could be loaded, makes
     * the bundled playlist's skeleton current and has it expanded from the string arrays and
     * saved. The audio cache's broadcasts refresh the cells.
     */
    final class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audioplayer_1595291673_d6444df1f4_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                trackAdapter.setPlaylist(Audioplayer_1595291673_d6444df1f4_PlaylistManager.getCurrentPlaylist());
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                Playlist skeleton = new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build();
                Audioplayer_1595291673_d6444df1f4_PlaylistManager.setCurrentPlaylist(skeleton);
                startService(Audioplayer_1595291673_d6444df1f4_PlaylistManager.createExpandIntent(context, R.array.playlist_files,
                        R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, PLAYLIST_FILE));
            } else {
                trackAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes the bound audio cache and selects the playlist's cache file in it.
     */
    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheApi = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheApi.selectCacheFile(CACHE_FILE);
            trackAdapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheApi = null;
        }
    }
}
