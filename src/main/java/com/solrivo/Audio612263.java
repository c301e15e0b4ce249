/*
 * Runs a single audio playlist screen. It lists the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle, repeat and seek controls, sends playback commands to AudioService as
 * intents, and reads state back from the bound service object. The playlist is either built from
 * resource arrays in onCreate or, when it is expandable, obtained from
 * Audio612263_PlaylistManager. That manager is started with LOAD, EXPAND or SAVE intents and
 * answers through local broadcasts, which PlaylistManagerReceiver turns into the playlist this
 * screen adopts. onStart binds the audio service and registers the receivers and onStop undoes
 * both, so audioService stays null until the connection callback runs. A per-track context menu
 * picks its action by menu group and carries the playlist index as the item id, and shuffle,
 * repeat and scroll position are persisted in preferences.
 */
package com.solrivo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshPlaylistView receives this activity three times, once as context,
 * once as the item click listener and once as the context menu listener. Row taps therefore arrive
 * in onItemClick, and long-press menus are built in onCreateContextMenu.
 */
public class Audio612263 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Registered in onStart on the local broadcast manager for five service actions and
     * unregistered in onStop, so it only updates the UI while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about some other playlist are dropped here, so playback started from a
            // different screen never moves this screen's seek bar, buttons or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
                String text;
                String stateName = intent.getStringExtra("com.solrivo.extra.STATE");
                intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws on a null or unknown name, so the service must send one of
                // the PlaybackState constant names in this extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // While the service prepares a track, the title is taken from the service and the
                // pause button is shown at once. Blinking stops and the time resets to zero, so
                // the previous track's position is not left on screen.
                case Preparing:
                    if (audioService != null) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    updatePlayPauseButtons(true);
                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // updatePlaybackUi rereads duration and position from the service and, if the
                // service is playing, schedules the once-a-second progress updater.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                // A pause shows the play button and starts the blinker, which toggles the
                // current-time text on and off until stopTimeBlink is called.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;

                // seekBar is set to null in onStop, so it is looked up again here before the
                // reset. Otherwise a stop broadcast arriving after a restart would leave the old
                // position shown.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // A real track title is blanked on stop, but the "no track" message is kept,
                    // so the screen does not flip between an empty line and that message.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws all rows so the adapter can show the new state
                // against the current track. recyclerView is assumed non-null because onCreate
                // sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");

                // Example: an empty text while the service is stopped shows the "no track"
                // message. A non-empty text while stopped, with a real title already showing,
                // becomes "" to match the Stopped branch, which blanks the title.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                           (statusText != null) &&
                           (!statusText.equals(getString(R.string.no_track)))) {
                    message = "";
                }

                setTrackTitle(message);
            } else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solrivo.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line with their message. A missing message
                // leaves the title as it was.
                String msg = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }  // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }  // AudioCacheServiceReceiver

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions. Both branches leave
     * the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solrivo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solrivo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }  // SetRingtoneReceiver

    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE intents. The playlist
     * itself is not carried in the intent; it is read from
     * Audio612263_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Key of the PlaylistStatus name that the manager puts into its ERROR broadcast.
            String extra = "com.solrivo.PlaylistManager.extra.STATUS";

            if ("com.solrivo.Audio612263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old value of the playlist field, before it is replaced
                // below. It is true when the service has no playlist or is holding the same
                // playlist this screen had, and it stays false while the service is unbound. That
                // is why the audioService calls guarded by it cannot run on a null service.
                boolean playerSyncNeeded = false;

                if (audioService != null) {
                    Playlist oldCurrentPlaylist = audioService.getPlaylist();

                    if (oldCurrentPlaylist == null) {
                        playerSyncNeeded = true;
                    } else {
                        playerSyncNeeded = oldCurrentPlaylist.isSamePlaylist(playlist);
                    }
                }

                // The modes are read before the playlist field changes, because getRepeatMode and
                // getShuffleMode can fall back to the playlist's own fields. The user's saved
                // modes then override whatever the loaded file contained.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                // A null result means the manager has nothing to hand over, and the broadcast is
                // then ignored apart from the checks above.
                Playlist p = Audio612263_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // syncServicePlaylist keeps the service on the track it is already playing,
                    // even when the reloaded list has a different order or new items.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written straight back through the manager's SAVE
                    // action. The expanded branch below skips this because expandPlaylist already
                    // asked the manager to save after expanding.
                    savePlaylist();

                    // This second setPlaylist also resets startPosition, so a later play starts at
                    // the beginning of the track rather than at an old saved offset.
                    if (playerSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // The UI was just rebuilt, so if the service is paused on this playlist the
                    // time blink has to be started again to show the paused state.
                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused) &&
                        (timeBlinker != null)) {
                        timeBlinker.start();
                    }
                }
            } else if ("com.solrivo.Audio612263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager cannot supply a saved playlist, expansion from the track
                // resources is requested instead. expandPlaylist also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.solrivo.Audio612263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded branch, without the extra save and the blink
                // restart, because the expansion was requested with save-after-expanding.
                boolean playerSyncNeeded = false;

                if (audioService != null) {
                    Playlist oldCurrentPlaylist = audioService.getPlaylist();

                    if (oldCurrentPlaylist == null) {
                        playerSyncNeeded = true;
                    } else {
                        playerSyncNeeded = oldCurrentPlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist p = Audio612263_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playerSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist was handed over, so the spinner shown by
                // expandPlaylist is always cleared when expansion finishes.
                hideRefreshProgress();
            } else if ("com.solrivo.Audio612263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.solrivo.Audio612263.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by clearing the spinner; other error statuses
                // leave the screen alone. valueOf throws if the manager sends a name that is not a
                // PlaylistStatus constant.
                String statusStr = intent.getStringExtra(extra);

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }  // PlaylistManagerReceiver

    /**
     * Background task that reconciles the cache service's record for each playlist item with the
     * files on disk and, when the audio service is bound, with the player's state. It returns
     * whether any record changed, so onPostExecute can redraw the list only when needed. The loops
     * check isCancelled on every item because onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Stays false unless some record was changed below. Missing services or playlist also
            // give false, and the list is then not redrawn.
            boolean refreshNeeded = false;

            // Both the playlist and the bound cache service are needed. Without the cache service
            // there are no records to reconcile.
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = NetworkState.isCachingEnabled();
                boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
                boolean playlistIsPlaying;

                // Two loops follow. This one also syncs the PLAYING, STREAMING and PAUSED states
                // with the bound player, while the one in the else branch only fixes retained
                // flags and downloaded states against the files.
                if (audioService != null) {
                    playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, currentTrack is AudioItem.empty() instead
                    // of the service's item, so the service's track is not compared against this
                    // list's items.
                    AudioItem currentTrack = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentTrack = item.isSameAs(currentTrack);

                            if (cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                boolean cachedFileExists;

                                // True only when caching is enabled, the record has a non-empty
                                // file name, and that file exists under the cache path. Example:
                                // with caching disabled every retained record is treated as
                                // missing its file and loses its retained flag below.
                                cachedFileExists =
                                    cacheEnabled &&
                                    (cacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(cacheService.getCachedFilePath(cacheItem.fileName))).exists();

                                // Four outcomes: retained without a file clears the flag; not
                                // retained but DOWNLOADED with a file sets the flag; DOWNLOADED
                                // without a file resets the state to NONE; anything else is left
                                // unchanged.
                                if (cacheItem.cached) {
                                    // Retained item
                                    if (!cachedFileExists) {
                                        cacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachedFileExists) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        refreshNeeded = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items only start downloading when auto-download is
                                // allowed, the item is remote and it is not a live stream, since a
                                // live stream has no end to download.
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.startDownload(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                           (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Sync object cache state with audio state
                                    if (playlistIsPlaying && itemIsCurrentTrack) {
                                        // Do not change state
                                    } else {
                                        // A PLAYING or STREAMING mark left from earlier playback
                                        // is turned into STOPPED unless this item is the track the
                                        // service is on for this same playlist.
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The current track's record is then set from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the record as it is.
                            if (playlistIsPlaying && itemIsCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    // Playing
                                    if (audioService.isStreaming()) {
                                        // Streaming
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshNeeded = true;
                                } else if (audioService.isPaused()) {
                                    // Paused
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service nothing is known about playback, so only the
                    // file and flag reconciliation from the first loop is repeated here.
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                boolean cachedFileExists;

                                cachedFileExists =
                                    cacheEnabled &&
                                    (cacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    (new File(cacheService.getCachedFilePath(cacheItem.fileName))).exists();

                                if (cacheItem.cached) {
                                    // Retained item
                                    if (!cachedFileExists) {
                                        cacheService.setItemFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachedFileExists) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // This result feeds onPostExecute. Cancellation part way through still returns the
            // changes made so far, but onPostExecute ignores them when the task was cancelled.
            return refreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. It redraws only when the task was not cancelled, something
         * changed, and the list view exists.
         */
        @Override
        protected void onPostExecute(Boolean refreshNeeded) {
            if (!isCancelled() && refreshNeeded && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }  // CacheSyncTask

    private static boolean firstRun = true;

    /**
     * -1 means the id has not been read yet. onCreate fills it from AppInfo.getAppId, and share
     * texts use it to name the app.
     */
    int themeIndex = -1;
    private Playlist playlist;
    /**
     * pendingRequestCode and pendingItemIndex carry a sound assignment across the permission
     * dialogs and the system settings screen. The code is 1 for ringtone, 2 for notification and 3
     * for alarm, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int swatchColor;
    /**
     * Starting value only; applyThemeColors replaces it in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved in the instance state and compared
     * with the "no track" string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set when the bind connects and cleared in onDestroy. While it is null, playback commands
     * from the controls do nothing.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding
     * marks a bind that is already in flight, so onStart does not issue a second bind before the
     * first one connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries that are offered and the handling of a
     * chosen entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, the toolbar share action is always shown as an icon; otherwise it is removed from
     * the menu.
     */
    private boolean shareInActionBar = true;
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggled by each blinker tick to alternate the visibility of the current-time text.
     */
    private boolean timeBlinkVisible = false;

    /**
     * View references are looked up lazily and cached. onStop sets seekBar and trackTitleView to
     * null so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheEntry loader;
    private boolean cacheBound;

    /**
     * Created on the thread that builds the activity, which is the main thread. Dialog removal and
     * display are posted through it from callbacks and from onPrepareDialog.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is consumed
     * once, either when the service connects or when the playlist view is refreshed, whichever
     * first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, marking a
     * configuration change in progress.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null when the menu has not been built yet or the refresh action
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * show it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources need background expansion. onStop and onRestart use it to decide
     * on saving and reloading.
     */
    private boolean playlistExpandable;
    /**
     * showingTrackInfo is true while the track info dialog (id 2) is meant to be on screen.
     * lastHtml holds the stream URL last fetched or last recorded on error, so reopening the
     * dialog for that URL skips a new fetch.
     */
    boolean showingTrackInfo;
    volatile String lastHtml;

    /**
     * The trackInfo fields hold the content of the track info dialog and the scroll offset of its
     * description, so the dialog can be rebuilt after recreation from the saved instance state.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The metadata task that is currently running. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo.
     */
    LoadTask pendingTask;

    /**
     * On connect, it takes the service object from the binder, marks the service bound and
     * refreshes the UI. It then reconciles the service's playlist with this screen's playlist and
     * runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder iBinder = (ServiceBinder) service;

            audioService = (AudioService) (iBinder.serviceRef.get());
            serviceBound = true;
            updatePlaybackUi();

            // Playback may already be paused on this playlist when the activity comes back, so the
            // blink is restarted to show that.
            if ((audioService != null) &&
                isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused) &&
                (timeBlinker != null)) {
                timeBlinker.start();
            }

            // The playlists are matched before any autoplay so that playTrack works on the list
            // the service actually holds.
            if ((playlist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();

                // An empty or missing service playlist simply takes this one. startPosition 0 and
                // no auto-resume mean nothing plays until the user asks.
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // For the same playlist, this screen adopts the service's instance, so the
                    // current index and state are shared and the adapter shows the live object. A
                    // different non-empty playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        RecyclerView view = recyclerView;
                        AudioListAdapter adapter = (AudioListAdapter) view.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent takes priority over autoPlayFirst. Both
                // are cleared here so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects "audio_cache.dat" and then loads
     * this screen's own cache file, in that order. On disconnect it clears the bound flag and the
     * loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder iBinder = (ServiceBinder) service;

            cacheService = (AudioCacheService) iBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio612263_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Each tick sets the current-time text to the visibility chosen on the previous tick and then
     * flips the flag, so the text alternates between shown and hidden. stopTimeBlink ends the
     * cycle and forces the text visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ?
                                              View.VISIBLE :
                                              View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text, then re-posts itself on the seek bar after 1000 ms, but
     * only while the service reports it is playing. The chain therefore stops on pause, on stop,
     * or once seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getPosition();

                // A position of -1 means the service has no position. The bar still receives -1,
                // but the text is set to 0:00 rather than a formatted negative time.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is already on. If
     * the service holds a different playlist, the method returns without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();

                // Keep the same current item even though the new playlist
                // may contain different items now.
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    // This search runs only when the service's list is not equal to the field
                    // playlist. A service list of a different identity stops here so the service's
                    // own playlist stays in place.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist is loaded in the service.
                        return;
                    }

                    // Example: the old list's index 2 is "b.mp3" but the service is on "c.mp3".
                    // c.mp3 is then searched for in the new list, first as an item and then by
                    // URI, and if found at 5 the new current index becomes 5.
                    int index = oldPlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Find the current track in the new playlist
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                // Fall back to matching by URI
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or any index outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Sync player state
                newPlaylist.playerState = audioService.getState();
            }

            // Reached both after the sync above and when the service had no playlist at all.
            // startPosition is reset so a later play does not resume from an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon tinted with iconColor. SHUFFLE only
     * changes the tint to accentColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist, then to the service's playlist, then to the
     * indicator, and persists it under PLAYLIST_MODE. getShuffleMode reads the mode back from
     * there first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reshuffles this playlist straight away, so the next track order
            // changes immediately.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist cp = audioService.getPlaylist();

            if (cp != null) {
                cp.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled only when its order differs from this
                    // playlist's. When both are the same instance it was already shuffled above
                    // and is not shuffled twice.
                    if ((playlist == null) || (!cp.hasSameOrder(playlist))) {
                        cp.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the new mode is in preferences before getShuffleMode is
        // next called, for example from onPrepareOptionsMenu.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon with iconColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted with accentColor. Any other mode matches OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                button.setColorFilter(colorPrimary);
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the new mode first, then this playlist, the indicator and the REPEAT_MODE
     * preference, so all four agree before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons use the same listener, so it must tell them apart by the which argument. Back
     * or an outside tap goes only to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        // The Cancel button reports BUTTON_NEGATIVE through the shared listener.
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
     * service is on this playlist. Example: with another screen's playlist playing, the play
     * button stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playIsPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the pending sound request before asking. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles. Cancel, any other
     * button, or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // ACTION_MANAGE_WRITE_SETTINGS needs the package URI so the settings
                            // screen opens directly on this app's toggle.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.solrivo"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Second step of the sound assignment. With storage permission already granted, the sound is
     * set at once and the pending fields are cleared. Otherwise either a rationale dialog or the
     * system prompt follows, and onRequestPermissionsResult finishes the job using
     * pendingItemIndex.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int fileAccessPermission = ContextCompat.checkSelfPermission(this, permission);

        // The rationale dialog is shown only when the platform says one is due. Its OK button then
        // requests the permission with pendingRequestCode, which was set above to the same value
        // as requestCode.
        if (fileAccessPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio612263.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code clears the
            // pending fields without setting a sound.
            switch (requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * A single Toast is reused, so a rapid second message replaces the first text instead of
     * queueing another toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor and iconColor and tints the player controls. A color of -1 asks for the
     * toolbar theme's primary color; when the theme attribute is missing, accentColor keeps its
     * previous value. iconColor is the theme's secondary color derived from the accent, or the
     * accent itself when no theme is found. Transport buttons and time texts get the accent and
     * the two mode indicators get iconColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeParam = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeParam != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeParam));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Starts iconColor at the accent so it has a value even when the theme lookup below finds
        // nothing.
        iconColor = accentColor;

        int themeParam = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeParam != 0) {
            int dim = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeParam), accentColor);

            iconColor = dim;
        }

        ImageView button;

        button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);

        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);

        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned. From 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) ?
            false :
            true;
    }

    /**
     * The ringtone service is only started when external storage is mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in order: storage mounted, a playlist present, a valid item, not a live stream,
     * and telephony available when a ringtone is requested. Only then is SetRingtoneService
     * started with the item, the playlist folder and the type. getSoundTypeName throws for any
     * type other than the three RingtoneManager ones.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // No telephony on Wi-Fi-only devices
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds the current-time text. Later calls reuse the cached view, and a missing view
     * makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index in this playlist and then plays the track at that position in the adapter.
     * It only acts when the adapter has an item there and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must not be null here, since it is dereferenced without a check. onCreate
        // sets it before any caller can run.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        // The whole playlist is handed to the service before the play intent, so TRACK_INDEX
        // refers to this list. startPosition 0 and no auto-resume start the track at its
        // beginning.
        if ((item != null) && (audioService != null)) {
            // Update the audio service's playlist so it is the same as this one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Build playback action intent
            Intent intent =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());

            intent.putExtra("com.solrivo.extra.TRACK_INDEX", index);

            // Make play action.
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi take the title fresh from the
            // service rather than keep the old statusText.
            trackTitleView = null;

            // A play started before the bind connects also binds with the same intent.
            // onServiceConnected then refreshes the UI; otherwise it is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Row tap handler from the adapter. It plays the tapped index and logs a Play analytics event.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, for example an adapter position that is no longer valid, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio612263");
    }

    /**
     * Does nothing until currentTimeView has been looked up. When it runs it leaves the time text
     * visible, whatever state the blinker last left it in.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612263_activity_title);
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts. It throws for any other
     * type.
     */
    private String getSoundTypeName(int ringtoneType) {
        String text;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            text = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            text = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            text = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. Once writing is
        // allowed, the chain continues to the storage permission step with the saved code and
        // index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continue the pending sound assignment
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Permission not granted, drop the pending request
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 match the request codes passed by requestStoragePermission. An empty
     * grantResults, as when the request is interrupted, sets no sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // grantResults[0] is read only after the length check, so an interrupted request
            // cannot index an empty array.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending fields are cleared for every request code, granted or not, so a stale index
        // cannot be reused by a later result.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Menu items built in onCreateContextMenu carry the playlist index as the item id and the
     * action as the group id. Each group below reads the track at that index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An id of -1 carries no track index, so the base activity handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
        // Groups 1 to 3 run the chain: write-settings permission if needed, then storage
        // permission, then setAsSound with the type for the group.
        case 1:
            if (ringtoneAllowed) {
                boolean canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    requestStoragePermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
            }

            break;

        case 2:
            if (notificationAllowed) {
                boolean canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    requestStoragePermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
            }

            break;

        case 3:
            if (alarmAllowed) {
                boolean canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    requestStoragePermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
            }

            break;

        // Shares the track's description as plain text through ACTION_SEND. A missing playlist or
        // track shows an error toast instead.
        case 4:
            if (shareAllowed) {
                int errorMsg = 0;
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {
                        String shareMsg;
                        String msg = describeTrack(item2);

                        // If describeTrack gives an empty string, the share falls back to a
                        // "listening to" line naming the app.
                        if (msg.length() == 0) {
                            msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                        }

                        shareMsg = msg;
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                    } else {
                        errorMsg = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorMsg = R.string.error_no_playlist;
                }

                if (errorMsg != 0) {
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            break;

        // Only stores the track and opens the progress dialog (id 3). onPrepareDialog for that id
        // starts the metadata fetch and later swaps in the info dialog.
        case 6:
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);

                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }

            break;

        // Download-then-play, for remote tracks that are not live streams. A PLAY intent for
        // AudioService is wrapped in a PendingIntent and given to the cache download, which can
        // fire it when the file is ready.
        case 11:
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);

                if ((track != null) && track.isRemote()) {
                    if (!track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and the same code are reused by the
                        // platform and their extras would not be replaced.
                        int resultCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent intent =
                            new Intent("com.solrivo.audio.action.PLAY",
                                       null,
                                       this,
                                       AudioService.class);

                        intent.putExtra("com.solrivo.extra.TRACK_INDEX", id);
                        intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);

                        if (thisPlaylist != null) {
                            intent.putExtra("com.solrivo.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        intent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio612263_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && (!trackTitle.isEmpty())) {
                            intent.putExtra("com.solrivo.extra.TITLE", trackTitle);
                        }

                        // A pending LOAD intent for the playlist manager is attached so the
                        // receiver of the play intent can reload this playlist from its JSON file.
                        Intent intent2 = Audio612263_PlaylistManager.createLoadIntent(this, "Audio612263_playlist.json");

                        intent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), intent2, 0));

                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, resultCode, intent, 0);

                        // With the cache service bound, the download is requested directly.
                        // Otherwise the cache service is started with a DOWNLOAD intent carrying
                        // the URI and the autoplay intent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent =
                                    new Intent("com.solrivo.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

                                serviceIntent.putExtra("com.solrivo.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.solrivo.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio612263");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            break;

        // Plain download without autoplay, for remote tracks that are not live streams. It goes
        // through the bound cache service or, when unbound, a DOWNLOAD intent with AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);

                if ((track != null) && track.isRemote()) {
                    if (!track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent =
                                new Intent("com.solrivo.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);

                            serviceIntent.putExtra("com.solrivo.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.solrivo.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.startDownload(track.uri);
                        }
                    }
                }
            }

            break;

        // Cancelling needs the bound cache service; with no binding the menu action does nothing.
        case 13:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem track = playlist.getItem(id);

                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }

            break;

        // Groups 14 and 15 both play the chosen index, like a row tap.
        case 14:
        case 15:
            playTrack(id);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio612263");
            break;

        // Pause is sent only when the service is on this playlist and the chosen row is its
        // current track, so pausing another row has no effect.
        case 16:
            if ((audioService != null) && (playlist != null)) {
                boolean playlistsAreRefEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean itemIsCurrentTrack = playlist.isCurrentIndex(id);

                if (playlistsAreRefEqual && itemIsCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(intent);
                }
            }

            break;

        case 17:
            if ((audioService != null) && (playlist != null)) {
                boolean playlistsAreRefEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean itemIsCurrentTrack = playlist.isCurrentIndex(id);

                if (playlistsAreRefEqual && itemIsCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(intent);
                }
            }

            break;

        // Restart from the beginning. The current track of the playing list is sought to 0 and its
        // stored progress reset; for any other row only the stored cache progress is reset. The
        // list is redrawn in both cases.
        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean playlistsAreRefEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean itemIsCurrentTrack = playlist.isCurrentIndex(id);
                boolean refreshPlaylistUi = false;

                if (playlistsAreRefEqual && itemIsCurrentTrack) {
                    // Restart from the beginning.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(id), 0);
                    }

                    refreshPlaylistUi = true;
                } else if (cacheService != null) {
                    // A row that is not playing has only its remembered position in the cache
                    // record reset, so its next play starts from the beginning.
                    cacheService.setItemProgress(playlist.getItemUri(id), 0);
                    refreshPlaylistUi = true;
                }

                if (refreshPlaylistUi) {
                    RecyclerView view = recyclerView;
                    RecyclerView.Adapter adapter = view.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        // Deletes the cached file through the bound cache service, or starts the service with a
        // DELETE intent when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);

                if (track != null) {
                    if (cacheService == null) {
                        Intent serviceIntent =
                            new Intent("com.solrivo.AudioCache.action.DELETE",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);

                        serviceIntent.putExtra("com.solrivo.extra.FROM_URI", track.uri);
                        startService(serviceIntent);
                    } else {
                        cacheService.deleteCachedFile(track.uri);
                    }
                }
            }

            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }  // onContextItemSelected()

    /**
     * Builds the "listening to" text for a track. With a title it is "Title (Album, Artist,
     * Year)", leaving out missing parts, followed by the URI when the item has a shareable one;
     * without a title only the URI is used. Example: title "Blue", no album, artist "Ann", year
     * "2001" gives "Blue (Ann, 2001)".
     */
    private String describeTrack(AudioItem track) {
        String track_title = "";

        if (track != null) {
            String title = track.title;
            boolean titleIsSet = (title != null) && (title.length() > 0);

            if (titleIsSet) {
                String album = track.album,
                    artist = track.artist,
                    year = track.year;
                boolean albumIsSet = (album != null) && (album.length() > 0);
                boolean artistIsSet = (artist != null) && (artist.length() > 0);
                boolean yearIsSet = (year != null) && (year.length() > 0);
                String trackInfo = title;

                // The parentheses are added only when at least one of album, artist or year is
                // set, so a bare title stays "Blue".
                if (albumIsSet || artistIsSet || yearIsSet) {
                    trackInfo += " (";

                    if (albumIsSet) {
                        trackInfo += album;

                        if (artistIsSet) {
                            trackInfo += ", " + artist;
                        }

                        if (yearIsSet) {
                            trackInfo += ", " + year;
                        }
                    } else if (!artistIsSet) {
                        if (yearIsSet) {
                            trackInfo += year;
                        }
                    } else {
                        trackInfo += artist;

                        if (yearIsSet) {
                            trackInfo += ", " + year;
                        }
                    }

                    trackInfo += ")";
                }

                boolean shoutcastIsSet = track.hasShareableUri();

                if (shoutcastIsSet) {
                    String track_shoutcast;

                    if (trackInfo.length() > 0) {
                        track_shoutcast = trackInfo + " ";
                    } else {
                        track_shoutcast = trackInfo;
                    }

                    trackInfo = track_shoutcast + track.uri;
                }

                track_title = trackInfo;
            } else {
                // Without a title the URI is the whole description; with neither, the format is
                // filled with an empty string.
                boolean uriIsSet = (track.uri != null) && (track.uri.length() > 0);

                if (uriIsSet) {
                    track_title = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, track_title);
    }

    /**
     * Builds the views, restores the saved state, reads the launch extras and then obtains the
     * playlist. An expandable playlist is loaded through the manager service, one already being
     * handled by the manager is left to its broadcasts, and anything else is built synchronously
     * from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612263_activity_title);

        // The music controls come from a ViewStub. If inflation returns null, the stub is hidden
        // so no empty space is left.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later code dereferences recyclerView without null checks, so the layout must contain
        // R.id.recycler. Fixed size lets RecyclerView skip re-measuring when the item contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once; a value already set is kept.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppId(this);
        }

        boolean wasShowingTrackInfo = false;

        // A non-null trackInfoItem means a metadata fetch was under way. It counts as showing
        // track info, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            // Key names must match those written in onSaveInstanceState, including "LastBad7Html".
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These restore the refresh-spinner state so onCreateOptionsMenu can show the spinner
            // again after recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so recreating the activity, for example
        // after a rotation, does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is switched off for this screen; only an explicit
        // AutoPlayTrack can start playback.
        autoPlayFirst = false;

        // When the manager is not already loading or expanding, expandability is decided from the
        // track type and file arrays.
        if (!Audio612263_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackRes =
                com.solrivo.R.array.Audio612263_track_files;
            int typeRes =
                com.solrivo.R.array.Audio612263_track_types;
            playlistExpandable =
                Playlist.isExpandable(this, typeRes, trackRes);

            if (playlistExpandable) {
                // Start loading playlist, in the background.
                // Assume expansion needed and refresh button needed.

                needRefreshAction = true;

                // The max age is 0 instead of 86,400,000 ms (one day) when the track info dialog
                // was open. The result arrives through PlaylistManagerReceiver.
                long maxAge = (wasShowingTrackInfo || showingTrackInfo) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist now, synchronously.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same playlist id is used in expandPlaylist, so playlists built either way
                // match as the same playlist.
                expander.id = "Audio612263/playlist_15";

                int titleRes =
                    com.solrivo.R.array.Audio612263_track_titles;
                int descriptionRes =
                    com.solrivo.R.array.Audio612263_track_descriptions;

                // The synchronous path builds the list from the file, title, description and type
                // arrays and applies the saved modes. refreshPlaylistView then attaches it to the
                // list.
                Playlist.PlaylistExpander loaded = expander.fromResources(this, trackRes, titleRes, descriptionRes, typeRes);
                loaded.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. Only the
            // flags are recomputed on a fresh start, and the spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                int trackFiles =
                    com.solrivo.R.array.Audio612263_track_files;

                int trackTypes =
                    com.solrivo.R.array.Audio612263_track_types;

                playlistExpandable =
                    Playlist.isExpandable(this, trackTypes, trackFiles);
                needRefreshAction = playlistExpandable;
            }

            if (Audio612263_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The display's rotation is stored in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the swatch's dim color.
        applyThemeColors(-1);
    }  // onCreate()

    /**
     * Reads REPEAT_MODE, with OFF as the default name. The result is null only when preferences
     * are unavailable, and valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }  // loadSavedRepeatMode()

    /**
     * Same as loadSavedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }  // loadSavedShuffleMode()

    /**
     * The stored preference wins. Only when it yields null does the mode come from this playlist,
     * then from the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }  // getRepeatMode()

    /**
     * The same fallback order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }  // getShuffleMode()

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while metadata loads. Both
     * are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        // The inflated view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll offset. OK and cancel both clear showingTrackInfo.
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.audio_context_menu_track_info);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();
            break;

        // ProgressDialog
        case 3:
            // Indeterminate spinner dialog. Cancelling it cancels the running metadata task and
            // removes the dialog, so the next showDialog(3) builds a fresh one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Nothing is removed when no task is pending, for example when the fetch already
            // finished and showTrackInfo cleared pendingTask.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });

            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * For id 2 it fills each section of the info view from the trackInfo fields. For id 3 it
     * starts the metadata fetch suited to the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Each section (artist, album, year, status block, description) shows its heading,
            // line and text only when its value is non-empty; otherwise all three are hidden so no
            // empty heading remains.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    boolean titleIsSet = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
                    String title = titleIsSet ? trackInfoTitle : getString(R.string.track_has_no_title);

                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean artistIsSet = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);

                if (artistIsSet) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean albumIsSet = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);

                if (albumIsSet) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean yearIsSet = (trackInfoYear != null) && (trackInfoYear.length() > 0);

                if (yearIsSet) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean shoutcastIsSet = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);

                if (shoutcastIsSet) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean descriptionIsSet = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);

                if (descriptionIsSet) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description has a
                        // height and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }

            break;

        // Dialog 3 picks the fetch: live streams use StreamMetadataTask, assets use
        // AssetMetadataTask with a file descriptor, and other URIs use ChannelLoadTask. Each
        // result ends in showTrackInfo.
        case 3:
            if (trackInfoItem != null) {
                boolean isStream = trackInfoItem.type.isLiveStream();

                if (isStream) {
                    // A stream URL equal to lastHtml is not fetched again; the dialog is filled at
                    // once with an empty TrackInfo.
                    if (isNewHtml(trackInfoItem.uri)) {
                        final AudioItem item = trackInfoItem;

                        trackInfoItem = item;

                        StreamMetadataTask task =
                            new StreamMetadataTask(new StreamMetadataTask.TrackInfoListener() {
                                @Override
                                public final void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(item, info, null);
                                }

                                @Override
                                public final void onError(String url, int err) {
                                    // Only these two codes store the address in lastHtml.
                                    if (err == -3 || err == -1) {
                                        lastHtml = url;
                                    }
                                }
                            });

                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(trackInfoItem, TrackInfo.empty(), null);
                    }
                } else {
                    final AudioItem item = trackInfoItem;

                    trackInfoItem = item;

                    DetailsCallback h = new DetailsCallback() {
                        @Override
                        public final void onDetails(MediaInfo info) {
                            showTrackInfo(item, null, info);
                        }
                    };

                    // Asset paths are prefixed with the playlist's folder when it has one.
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(h);

                        pendingTask = task;

                        try {
                            String uri = item.uri;

                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                uri = playlist.folder + "/" + uri;
                            }

                            AssetManager mgr = getAssets();
                            AssetFileDescriptor fd = mgr.openFd(uri);

                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is dropped and the info
                            // dialog is posted with no tags, so the user still sees the title and
                            // description.
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null, null);
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        // Non-asset, non-stream URIs are read by ChannelLoadTask, which reports
                        // through the same callback as the asset path.
                        ChannelLoadTask task = new ChannelLoadTask(h);

                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no track to describe, for example after recreation with nothing pending,
                // the progress dialog removes itself. The removal is posted so it runs after
                // onPrepareDialog returns.
                final int dialogId = id;

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            trackInfoItem = null;
                            removeDialog(dialogId);
                        }
                    });
                }
            }

            break;
        }
    }

    /**
     * True when the URL is non-null and differs from lastHtml. Example: lastHtml "u1" and url "u2"
     * gives true; url "u1" gives false.
     */
    private boolean isNewHtml(String url) {
        boolean newHtml = (url != null) && (!url.equals(lastHtml));
        return newHtml;
    }

    /**
     * Clears the pending task at once, then on the handler replaces the progress dialog with the
     * info dialog built from the results. The stream status comes from info and the artist, album
     * and year from tags.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info, final MediaInfo tags) {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Only a real result adds the song title under the item title, separated by a
                    // blank line, plus the stream status block; a status of 0 shows offline.
                    // Artist, album and year come from a sound's tags and are cleared otherwise.
                    if ((info != null) && (info != TrackInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" with stream title "Live Set" gives "Radio",
                        // two line separators and then "Live Set". An empty stream title leaves
                        // just "Radio".
                        boolean bodyIsSet = (info.getStreamTitle().length() > 0);

                        trackInfoTitle = bodyIsSet ?
                            (item.title + separator + separator + info.getStreamTitle()) :
                            item.title;

                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, each on its own line.
                        int statusResId = info.status != 0 ?
                                          R.string.metadata_status_online :
                                          R.string.metadata_status_offline;

                        trackInfoShoutcast =
                            getString(statusResId) + separator +
                            getString(R.string.metadata_current_listeners,
                                      info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Without tags these three become empty strings, which hides their sections in
                    // onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description and a scroll offset of 0 are set before showDialog(2),
                    // because onPrepareDialog reads these fields.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflates the options menu, places the share action, and keeps the refresh item only when the
     * playlist needs refreshing. A spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // showRefreshProgress can only set the action view once refreshMenuItem exists, which
            // is why a request made earlier is applied here.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }  // onCreateOptionsMenu()

    /**
     * Items whose branch leaves handled false are also passed to the base activity, which includes
     * both shuffle choices.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // The repeat choices apply only when a playlist exists; otherwise the base activity gets
        // the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

        case R.id.refresh:
            {
                // The scroll position is saved before refreshing, so the refreshed list can return
                // to it through restoreListPosition.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Audio", "Refresh", "Audio612263");
                handled = true;
                break;
            }

        case R.id.share:
            {
                String title;

                // With a track in the service, the share text is built from the service's
                // now-playing text. Otherwise it comes from describeTrack on this playlist's
                // current item.
                if ((audioService != null) && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();

                    // An empty now-playing text or the "no track" message contributes nothing; any
                    // other text is wrapped in the "listening to" format.
                    if ((title == null) || (title.length() == 0) || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }

                    // A shareable URI is appended after a space, or becomes the whole text when
                    // there was no title.
                    AudioItem nowPlaying = audioService.getCurrentItem();

                    if (nowPlaying != null) {
                        if (nowPlaying.hasShareableUri()) {
                            if (title.length() > 0) {
                                title += " " + nowPlaying.uri;
                            } else {
                                title = nowPlaying.uri;
                            }
                        }
                    }
                } else {
                    title = "";

                    if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        title = describeTrack(currentItem);
                    }
                }

                // When no text was produced, the share falls back to naming the app.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
            }

            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;

        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }  // onOptionsItemSelected()

    /**
     * Checks the shuffle and repeat submenu items that match the current modes each time the menu
     * is shown, so they reflect changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item2 = submenu.findItem(id);

                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem item2 = submenu.findItem(id);

                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the track info state so onCreate can rebuild the dialog contents and the
     * refresh-spinner flags after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is saved only while a fetch is pending; onCreate treats its presence as
        // the dialog being shown.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is showing. Otherwise onCreate
        // reads the key's default of 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewView =
                trackInfoView.findViewById(R.id.scrollview);

            if (scrollViewView != null) {
                trackInfoScrollY =
                    scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                                trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }  // onSaveInstanceState()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] stringArray =
            getResources().getStringArray(R.array.activity_000_classes);

        return stringArray;
    }

    @Override
    protected void setContentView() {
        int layoutResId = com.solrivo.R.layout.audio_main;

        setContentView(layoutResId);
    }

    /**
     * Uses the shared static reachability object with "material" to decide whether the parent
     * screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so a single instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentReachability reachability =
            new AndromoActivity.ParentReachability();

    /**
     * Called when the toolbar colors are known. A swatch of -1 leaves the control background
     * unchanged, and the dim color goes to applyThemeColors, where -1 again means deriving the
     * accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int dim) {
        // The controls background is looked up by R.id.music_controls, the id the inflated
        // controls layout must carry.
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(dim);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * For expandable playlists it refreshes ads and picks up the manager's progress made while the
     * activity was stopped. An EXPANDED status leads to a new expansion; a SAVED status reloads
     * the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio612263_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or pending. It
     * then registers the three receivers and refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound &&
            !serviceBinding) {
            serviceBinding = true;

            Intent intent =
                new Intent("com.solrivo.audio.action.START",
                           null,
                           this,
                           AudioService.class);

            intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so registration happens at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");

            filter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            AudioServiceReceiver receiver = new AudioServiceReceiver();

            audioServiceReceiver = receiver;

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.solrivo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.solrivo.Audio612263.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.solrivo.Audio612263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivo.Audio612263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivo.Audio612263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivo.Audio612263.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();

            playlistReceiver = receiver;

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the bind connects, so the UI first shows the unbound state.
        // onServiceConnected refreshes it again.
        updatePlaybackUi();
    }  // onStart()

    /**
     * Syncs the seek bar, times, title, buttons and seek listener with the service. When the
     * service is missing or on another playlist, everything is reset to the no-track state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call rather than reusing the cached field, because
        // onStop sets that field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int maxSeekValue = audioService.getDuration();

                    seekBar.setMax(maxSeekValue);

                    // The title is only replaced when no title view is cached, no status exists,
                    // or the status is the "no track" message, so a text set by a broadcast is not
                    // overwritten.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    int progress = audioService.getPosition();

                    // -1 from getPosition or getDuration means no value, and the display falls
                    // back to 0 and 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress updater only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist.
                        // Programmatic setProgress calls from broadcasts and the updater do not
                        // feed back into the service.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // In the reset state the bar is disabled, times read 0:00, the title shows "no
                // track", and rows are redrawn so none appears as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String title = getString(R.string.no_track);

                setTrackTitle(title);
                stopTimeBlink();

                RecyclerView view = recyclerView;
                RecyclerView.Adapter adapter = view.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }  // updatePlaybackUi()

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it is on this playlist, and otherwise just move this list's
     * selection. The shuffle and repeat indicators cycle the modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service first, so the index sent is valid in the
            // list the service plays.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the audio service's playlist so it is the same as this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Build playback action intent
                    Intent intent =
                        new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    // With no playlist the index sent is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.solrivo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);

                    // Make play action.
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio612263");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, previous and next move only this list's
                // selection and redraw the rows; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView view2 = recyclerView;
                        RecyclerView.Adapter adapter = view2.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView view3 = recyclerView;
                        RecyclerView.Adapter adapter = view3.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                }
            }
        }  // if (view != null)
    }  // onClick()

    /**
     * The scroll position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Shuffle and repeat modes are kept in this named preferences file, separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        String name = "com.solrivo.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        SharedPreferences prefs =
            getSharedPreferences(name, mode);

        return prefs;
    }

    /**
     * Asks the manager to write the current playlist to its JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solrivo.Audio612263.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio612263_PlaylistManager.class);

        String filename =
            "Audio612263_playlist.json";

        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        // The playlist is handed over through the manager's static slot before startService, so
        // the service finds it when it handles the SAVE action.
        Audio612263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solrivo.Audio612263.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio612263_PlaylistManager.class);

        // An empty playlist with this screen's id, modes and owner is placed in the manager's
        // slot, so the expanded result matches this screen's playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio612263/playlist_15";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist p = expander.build();

        Audio612263_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID",
                        com.solrivo.R.array.Audio612263_track_files);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID",
                        com.solrivo.R.array.Audio612263_track_titles);
        intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        com.solrivo.R.array.Audio612263_track_descriptions);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        com.solrivo.R.array.Audio612263_track_types);

        String filename =
            "Audio612263_playlist.json";

        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        // Saving after expansion is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is cleared by the receiver on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
        // status.
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent =
            new Intent("com.solrivo.Audio612263.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio612263_PlaylistManager.class);

        String filename =
            "Audio612263_playlist.json";

        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        // The age is in milliseconds; callers pass 0 or 86,400,000 (one day).
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * is the same playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, restores the scroll
     * position, and then runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The adapter is created once with the row layout for this screen; later calls only swap
        // its playlist.
        if (adapter == null) {
            AudioListAdapter pa =
                new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio612263);
            recyclerView.setAdapter(pa);
        } else {
            AudioListAdapter pa = (AudioListAdapter) adapter;

            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // Scrolls to the listIndex stored by saveListPosition, or 0 when nothing is stored.
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreRefEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so playback already running is never interrupted.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsAreRefEqual)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when it was not played, so it cannot start
                // later by surprise.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistsAreRefEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistsAreRefEqual)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int position =
            layoutManager.findFirstCompletelyVisibleItemPosition();

        // When no row is fully visible, for example in an empty list, 0 is stored.
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs =
            getPreferences(MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", position);

        // playerState and currentTrack are written here; restoreListPosition reads back only
        // listIndex.
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            int currentTrackNum = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrackNum);
        }

        editor.commit();
    }

    /**
     * Reads only listIndex and scrolls to it; the layout manager must exist for the scroll to
     * happen.
     */
    private void restoreListPosition() {
        SharedPreferences prefs =
            getPreferences(MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        int index = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Builds the long-press menu for a row. The group is the action and the item id is the
     * playlist index that onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) &&
            playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item. A null item gets the generic menu
                // title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, mirroring the check in setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Shows the spinner in the refresh item. If the menu item is not yet available, the request is
     * stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Removes the spinner and clears any stored request, so a menu built later shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is busy, so a save is not started during one that
        // is already running.
        if (playlistExpandable &&
            !Audio612263_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so that updatePlaybackUi and setTrackTitle look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }  // onStop()

    /**
     * Cancels any metadata fetch and drops the service reference before the base class tears down.
     * The blinker is stopped so it does not keep toggling the time view.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons with the "no
     * track" message and the saved instance state stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}  // Audio612263 class
