package com.solrivo;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons, and through refreshAdapter as
 * both the row-tap and row context-menu listener of AudioListAdapter, so every user action on the
 * list and its controls ends up in a method of this class.
 */
public class Audio580974 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean initialized = true;

    /**
     * ACTIVITY_TITLE_FOR_ANALYTICS and ACTIVITY_TYPE_FOR_ANALYTICS are the fixed labels passed to
     * Analytics.logEvent for Play and Refresh events; getActivityTypeForAnalytics also returns the
     * type.
     */
    private static final String ACTIVITY_TITLE_FOR_ANALYTICS = "Audio580974";

    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";

    /**
     * Maximum playlist age passed to the playlist manager by loadPlaylist from onCreate and
     * onRestart; 86400000 ms is 24 × 60 × 60 × 1000. onCreate passes 0 instead when a track-info
     * dialog or an interrupted lookup is being restored.
     */
    private static final long PLAYLIST_CUE_DURATION = 86400000L;  // 24h

    /**
     * Preferences file holding the REPEAT_MODE and PLAYLIST_MODE enum names; the list scroll
     * position is kept elsewhere, in the activity's own getPreferences file.
     */
    private static final String SHARED_PREFS_NAME = "com.solrivo.AudioActivity";
    /**
     * File name given to the playlist manager for every load, save and expand request and to
     * createLoadIntent, so all of them refer to the same stored copy of this playlist.
     */
    private static final String PLAYLIST_FILE = "Audio580974_playlist.json";
    /**
     * Passed to loadCache right after the cache service connects, following a selectCache call
     * with a different fixed name.
     */
    private static final String CACHE_FILE = "Audio580974_cache.dat";
    /**
     * Static, so every instance shares one reachability checker; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Intent extra carrying the player type; each intent built in this class that sets it puts 0.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.solrivo.extra.PLAYER_TYPE";
    /**
     * True when the track resources describe a playlist that the manager service must build; saved
     * across recreation and consulted by onRestart, onStop and onCreate to decide whether to
     * reload, save or expand.
     */
    private boolean playlistExpandable;

    ///////////////////////////////////////////////////////////////////////////
    // InstanceState values

    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
     * stores the AudioItem whose details were being fetched, so a recreated activity knows a
     * lookup was interrupted.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * These two keys restore whether the refresh spinner should start once the menu exists and
     * whether the refresh action is shown at all.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    ///////////////////////////////////////////////////////////////////////////
    // Intent values

    public static final String EXTRA_TRACK_INDEX = "com.solrivo.extra.TRACK_INDEX";

    ///////////////////////////////////////////////////////////////////////////
    // Dialog IDs

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog and removeDialog: DIALOG_TRACK_INFO shows the gathered details, and
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
     * lookup.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    ///////////////////////////////////////////////////////////////////////////
    // Permission request codes

    private static final int PERMISSION_REQUEST_NONE = -1;
    /**
     * The same codes serve as the pending request type and as the runtime-permission request code,
     * so onRequestPermissionsResult can tell which sound type was asked for from the request code
     * alone.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; kept apart from the type codes because
     * the stored pending type is still needed when that screen returns.
     */
    private static final int PERMISSION_REQUEST_SYSTEM = 50;

    ///////////////////////////////////////////////////////////////////////////
    // Context menu group IDs

    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * The group id picks the action while each item's id carries the track position;
     * onCreateContextMenu adds groups 6, 1, 2, 3 and 4, and onContextItemSelected also has
     * branches for the remaining groups.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY_ITEM = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_ITEM = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_SELECT_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REVERT_CACHED_ITEM = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_ITEM = 19;

    ///////////////////////////////////////////////////////////////////////////
    // Member variables

    int themeIndex = -1;
    /**
     * Metadata task currently feeding the track-info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and set to null once its result is handled.
     */
    private LoadTask trackInfoTask;
    /**
     * URL of the last stream whose metadata lookup reported code -3 or -1; isNewHtml compares
     * against it, so that stream skips the network lookup next time and shows empty info. Volatile
     * because a task callback writes it while UI code reads it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are requested: set by the context menu before the progress dialog is
     * shown, consumed by onPrepareDialog, cleared when a result arrives, and saved in the bundle
     * while still set.
     */
    AudioItem trackInfoItem;

    /**
     * Used to save the first fully visible row in onPause and before a refresh, and to scroll back
     * to it after every adapter refresh.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The trackInfo fields hold the text for the track-info dialog; showTrackInfo or the onDetails
     * callback fill them, onPrepareDialog copies them into views, and they round-trip through the
     * saved-state bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description text, captured from the live dialog in
     * onSaveInstanceState and reapplied by onPrepareDialog; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoYear;
    String trackInfoShoutcast;

    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling. When it
     * comes back true from the bundle, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Content view inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Set by startRefreshAnimation when no refresh menu item exists yet; onCreateOptionsMenu
     * starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set from
     * playlistExpandable in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item kept from the last menu build; null when the item was removed or the menu is
     * not built yet, in which case the spinner methods leave the menu alone.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, refreshAdapter and the audio service connection start track 0 and then clear it;
     * onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Cancelled and dropped in onStop if present.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle, stored even when no view exists; saved in the bundle and
     * compared with the no_track string to decide whether new service text may replace it.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private int toolbarColor;
    /**
     * Service object taken from the binder; used for all playback calls and dropped in onDestroy,
     * which is why most callers test it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * State of the cache-service binding; while cacheService is null the context-menu cache
     * actions send intents to the service instead of calling it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheEntry cacheObserver;
    /**
     * The views below are looked up lazily and cached; onStop clears seekBar and trackTitleView so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Control colors set by applyThemeColors; they keep these starting values only when it
     * receives -1 and finds no toolbar theme.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding marks a bindService call in flight so onStart does not bind again before
     * onServiceConnected; serviceBound is true from connection until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context-menu entries and the share action; all start enabled and
     * are checked both when the menus are built and when their items are handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so callbacks from background metadata tasks
     * post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track requested by the AutoPlayTrack extra on a fresh start, or -1; consumed once by
     * onServiceConnected or refreshAdapter, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////////////////
    // Member variables that don't persist across orientation changes

    private int pendingRequestType = PERMISSION_REQUEST_NONE;
    private int pendingTrackIndex = -1;
    /**
     * The list shown and handed to the service; null until built from resources in onCreate or
     * delivered by a playlist manager broadcast.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    ///////////////////////////////////////////////////////////////////////////
    // Service connections and timers

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect the controls are refreshed, blinking restarts if paused on this playlist, and
        // then the playlists are reconciled. If the service already holds a non-empty list that is
        // the same playlist, the activity adopts the service's object so the adapter shows its
        // order and current track; if the service holds nothing, it gets this activity's list. A
        // different non-empty service list is left untouched.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopt the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Position 0 and no auto-resume, so the hand-over starts from the
                        // beginning rather than continuing an earlier offset.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A specific auto-play track wins over the generic pending flag; both are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after the service is known because the mode getters fall back to
            // the service when neither preferences nor a playlist decide.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Records the service and flag, then calls selectCache with a fixed name before loadCache
        // with CACHE_FILE; once this has run the context-menu cache actions call the service
        // directly.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself keeps its reference here, so the checks elsewhere, which test
            // cacheService rather than this flag, still see a service.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it, so consecutive ticks
        // alternate the label; stopBlinking leaves it visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: shows the position, or 0:00 when it reports -1, and reposts
     * itself only while the service is playing, so the chain ends on pause or stop until
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through seekBar keeps the update on the UI thread; once onStop
                        // sets seekBar to null the next run skips everything and the chain ends.
                        seekBar.postDelayed(Audio580974.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Helper methods

    private String formatTrackLabel(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the URI when it
        // is shareable, and wraps the result in the listening_to string. For title "Song", no
        // artist, album "Live" and year "1999" the status is "Song (Live, 1999)". Without a title
        // the URI alone is used, and a null item formats an empty string.
        String status = "";
        if (audioItem != null) {
            CharSequence title = audioItem.title;
            if (title != null && title.length() > 0) {
                CharSequence artist = audioItem.artist;
                CharSequence album = audioItem.album;
                CharSequence year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                status = title.toString();

                if (hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum) {
                            status += ", " + album;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasAlbum) {
                        status += album;
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else if (hasYear) {
                        status += year;
                    }

                    status += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (status.length() > 0) { status += " "; }
                    status += audioItem.uri;
                }
            } else {
                // Reuses title to test the URI for null or empty before using it as the status.
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    status = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }

    private void setSoundWithPermission(int requestType,
        int trackIndex) {
        // Stored first because the permission flow may finish in a dialog callback or in
        // onRequestPermissionsResult, where only these fields remain. Without storage permission
        // the type itself goes out as the request code, after a rationale dialog when the system
        // asks for one.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestType at click time, which still holds the
                                // type stored above unless another request replaced it.
                                ActivityCompat.requestPermissions(Audio580974.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;

                            default:
                                // Negative button: drop the pending request, as the cancel
                                // listener below does for back presses or outside taps.
                                pendingRequestType = PERMISSION_REQUEST_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request),
                    listener,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = PERMISSION_REQUEST_NONE;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // Permission already held: map the request type to its RingtoneManager type; an
            // unknown type sets nothing, but the pending fields are still cleared below.
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = PERMISSION_REQUEST_NONE;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio580974_PlaylistManager to load PLAYLIST_FILE within maxAgeMillis;
     * PlaylistManagerReceiver installs the list on the LOADED broadcast and falls back to
     * expandPlaylist on NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solrivo.Audio580974.PlaylistManager.action.LOAD",
            null, this, Audio580974_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * The task and pending item are cleared at once on the calling thread, so a later cancel or
     * save sees no lookup in progress; the dialog work is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Stream details are used only for a real result; null or the
                    // TrackInfo.empty() object, compared by reference, yields just the item title
                    // and no status text. With stream title "Now" the title becomes the item
                    // title, a blank line, then "Now"; the status lists online or offline from
                    // status != 0, listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo.empty()) {
                        String trackTitle;
                        String shoutcastStatus;
                        String newLine = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        shoutcastStatus = getString((info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                            + newLine
                            + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners,
                            info.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners,
                            info.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate,
                            info.bitrate);

                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = shoutcastStatus;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path fills no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new lookup starts with the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The app list is reordered first when shuffle is turned on. The service's list gets the
        // new mode too but is reshuffled only when there is no app list or hasSameOrder reports
        // that its order differs from the app list; turning shuffle off changes only the mode
        // field.
        Playlist appPlaylist = playlist;
        if (appPlaylist != null) {
            appPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                appPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (appPlaylist == null || !servicePlaylist.hasSameOrder(appPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored as the enum name under PLAYLIST_MODE; getSavedShuffleMode parses it back with
        // valueOf, and commit writes it synchronously.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Menu-driven calls pass null, so only the shuffle and repeat buttons show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only changes the tint to the accent color and keeps whatever drawable is set;
        // SEQUENTIAL and any other value reset the drawable and use the tint color.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applied to the service and the local playlist, then shown on the icon and persisted
        // under REPEAT_MODE as the enum name, which getSavedRepeatMode reads back.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and any unlisted mode show the plain repeat icon in the tint color; ONE_TRACK
        // switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon, both in the accent
        // color.
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(tintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(accentColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // An ImageView holds one color filter, so the SRC_IN accent filter set next is
                    // the one that remains.
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    repeatImageView.setColorFilter(accentColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(tintColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showChoiceDialog(String message,
                            DialogInterface.OnClickListener buttonClickListener,
                            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back presses and outside taps, which press neither button.
        AlertDialog.Builder builder
            = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickListener)
            .setNegativeButton(android.R.string.cancel, buttonClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is visible only when the service is playing and holds this activity's playlist;
        // any other state shows play. Both buttons are looked up on first use.
        boolean playingAudio580974 = isPlaying && isPlayingCurrentPlaylist();


        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingAudio580974) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingAudio580974) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null URL other than the last failed stream; a null URL counts as not
        // new.
        return (html != null && !html.equals(lastBadHtml));
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void requestWriteSettings(int requestType,
                                      int trackIndex) {
        // Stores the pending request, then asks whether to open the system write-settings screen
        // for this package. On OK the screen opens with PERMISSION_REQUEST_SYSTEM and
        // onActivityResult continues the request; on Cancel, back or an outside tap the pending
        // request is dropped.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionRequestIntent =
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionRequestIntent.setData(Uri.parse(
                                "package:com.solrivo"));
                            startActivityForResult(permissionRequestIntent,
                                PERMISSION_REQUEST_SYSTEM);
                            break;

                        default:
                            pendingRequestType =
                                PERMISSION_REQUEST_NONE;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            listener,
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = PERMISSION_REQUEST_NONE;
                    pendingTrackIndex = -1;
                }
            });
        }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is present, a non-empty name is given, and a file
        // exists at the path the service maps that name to.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the current track where possible
    private void mergePlaylist(Playlist newPlaylist) {
        // With no service playlist the new list is handed over directly. If the service list
        // equals the current one, indexes are left alone; if it is another playlist altogether,
        // nothing is handed over. For the same playlist, the service's index is kept when it
        // points at the service's current item; when it is -1 or points elsewhere, that item is
        // searched in the new list by indexOf, then by URI. Example: index -1 and the current URI
        // found at position 2 gives setCurrentIndex(2).
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // PlaylistManagerReceiver assigns the new list to playlist before calling this, so
                // in that path the comparison is made against newPlaylist itself.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service has a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Position 0 so the hand-over does not resume an earlier offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void applyThemeColors(int color) {
        // For -1 the accent becomes the primary color of the toolbar theme when one is set;
        // otherwise the passed color is used. The shuffle and repeat tint comes from
        // getSecondaryColor on the toolbar theme with the accent, or is the accent itself without
        // a theme. Play, pause, previous, next, the title and both time labels take the accent.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
                    accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and telephony present for ringtones; the first failure shows a long toast and
        // stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The index is set on the local list first so the list handed to the service already
        // points at the chosen track. Playback starts only when the adapter has an item at that
        // index and a service is known; otherwise only the index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action also carries the index explicitly.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;
            // If not yet bound, bind with the same intent and leave the UI refresh to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name; any type other than ringtone,
        // notification or alarm throws IllegalArgumentException, and the callers in this class
        // pass only those three.
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so saved state and later no_track
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from this builder, carrying the id, load policy,
        // saved modes and owner class, then sends EXPAND with the resource array ids and asks for
        // the result to be saved under PLAYLIST_FILE. The spinner started here is stopped by the
        // EXPANDED broadcast or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.solrivo.Audio580974.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio580974_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the list built from resources in onCreate.
        builder.id = "Audio580974/playlist_13";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio580974_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio580974_track_files);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio580974_track_titles);
        intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio580974_track_descriptions);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio580974_track_types);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Creates the adapter on first use, otherwise swaps the playlist into it, then scrolls
        // back to the saved position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio580974));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs a playlist and a service, and runs only if the service is stopped or is
        // paused on another playlist; && binds tighter than ||, so a service that is neither
        // stopped nor paused is left alone. autoPlayTrack is consumed either way, and
        // autoPlayPending is cleared unless neither request was set.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode supplies OFF as its default, so it returns null only when no
        // preferences object exists; only then do the playlist, the service and finally OFF
        // decide.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
        // fallback.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name;
        // setRepeatMode writes only name() values.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // getPreferences is the activity's own file; listIndex defaults to 0 when nothing was
        // saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // First fully visible row; -1 means none is fully visible and is stored as 0. The
            // player state and current index are saved beside it when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service exists and holds the same playlist as this activity; most playback
        // UI updates depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M no extra grant is needed to write system settings, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false, which
        // hides the ringtone entry and stops setAsSound from setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted volume counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is remembered in startProgressWhenReady and carried out
        // by onCreateOptionsMenu.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Clears the remembered request too, so a later menu build does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up afresh. When the service holds this playlist and has a track,
        // the bar gets the duration as maximum, the position, both times and a missing title, and
        // the one-second updater is scheduled if playing. Otherwise every control is reset to 0:00
        // and no_track, blinking stops and the rows are redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it still reads no_track, so an error message or other text stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service still holds this playlist; for
                // any user drag with a service present the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylistFile() {
        // The manager takes the list from its static loaded-playlist slot, so the slot is filled
        // before SAVE is sent.
        Intent intent = new Intent("com.solrivo.Audio580974.PlaylistManager.action.SAVE",
                null, this, Audio580974_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        Audio580974_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        // Uses the same getters as the menus, so the icons follow the saved preference first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking() {
        // Blinking stops only once the time view has been found; the label is left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overriding methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the grant now holds and a request is pending,
        // setSoundWithPermission resumes it and may in turn ask for storage permission; otherwise
        // the pending request is dropped.
        if (requestCode == PERMISSION_REQUEST_SYSTEM) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = PERMISSION_REQUEST_NONE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the current playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service only while it holds this playlist;
     * otherwise they just move the local cursor and redraw the rows without playing. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int indx = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra(EXTRA_TRACK_INDEX, indx);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);

                        // Analytic work
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS,
                                "Play",
                                ACTIVITY_TITLE_FOR_ANALYTICS);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * The item id is the track position set in onCreateContextMenu and the group picks the action.
     * An id of -1 or an unknown group goes to the superclass; every handled group returns true
     * even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {

                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access comes first; when it is granted the
                        // storage-permission step follows, otherwise the settings screen is
                        // offered and onActivityResult resumes from there.
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE,
                                id);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                id);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND,
                                id);
                        }
                    }
                    break;
                }

                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // lookup.
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    Playlist firstPlaylistCopy = playlist;
                    if (firstPlaylistCopy != null) {
                        AudioItem item1 = firstPlaylistCopy.getItem(id);
                        if (item1 != null) {
                            trackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_SHARE: {
                    // Shares the formatted label as plain text, falling back to the app name when
                    // it is empty; a missing playlist or item shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        Playlist appPlaylist = playlist;
                        if (appPlaylist != null) {
                            AudioItem item1 = appPlaylist.getItem(id);
                            if (item1 != null) {
                                String text = formatTrackLabel(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_SELECT_TRACK:
                // Both groups play the long-pressed track and log a Play event.
                case CONTEXT_MENU_GROUP_PLAY_TRACK: {
                    playTrack(id);
                    // Analytic work
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS,
                        "Play",
                        ACTIVITY_TITLE_FOR_ANALYTICS);
                    break;
                }

                case CONTEXT_MENU_GROUP_PAUSE: {
                    // Pause and stop act only when the service holds this playlist and the pressed
                    // row is its current track, so the same entry on another row does nothing.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPauseSelectedTrack =
                            (isCurrentPlaylist ? playlist.isCurrentIndex(id) : false);
                        if (canPauseSelectedTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canStopSelectedTrack =
                            (isCurrentPlaylist ? playlist.isCurrentIndex(id) : false);
                        if (canStopSelectedTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE: {
                    // Calls cancelDownload with the item URI; nothing happens without a cache
                    // service.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_REVERT_CACHED_ITEM: {
                    // For the current track of the service's playlist the service seeks to 0 and
                    // the cached progress is reset; for other rows only the cached progress is
                    // reset, and only with a cache service. Rows are redrawn when anything
                    // changed.
                    if (playlist != null && audioService != null) {
                        boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canStopSelectedTrack =
                            (isCurrentPlaylist ? playlist.isCurrentIndex(id) : false);
                        boolean changed = false;
                        if (canStopSelectedTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(id), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_DELETE_CACHED_ITEM: {
                    // With a bound cache service the file is deleted directly; otherwise a DELETE
                    // intent carrying the URI starts the service to do it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            Intent pendingIntent = null;

                            if (cacheService == null) {
                                pendingIntent = new Intent("com.solrivo.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                pendingIntent.putExtra("com.solrivo.extra.FROM_URI",
                                    audioItem.uri);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            if (pendingIntent != null) {
                                startService(pendingIntent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_ITEM: {
                    // Only remote, non-live items are downloaded, either through the bound service
                    // or through a DOWNLOAD intent with auto-play off.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                            Intent pendingIntent = null;

                            if (cacheService == null) {
                                pendingIntent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                pendingIntent.putExtra("com.solrivo.extra.FROM_URI",
                                    audioItem.uri);
                                pendingIntent.putExtra("com.solrivo.extra.AUTOPLAY",
                                    false);
                            } else {
                                cacheService.startDownload(audioItem.uri);
                            }
                            if (pendingIntent != null) {
                                startService(pendingIntent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CACHE_AND_PLAY_ITEM: {
                    // For a remote, non-live item, builds a PLAY intent for AudioService carrying
                    // the index, playlist id, manager action prefix, title and a pending intent
                    // that reloads PLAYLIST_FILE, wraps it in a PendingIntent, and passes that
                    // with auto-play set either to the bound cache service or in a DOWNLOAD
                    // intent.
                    Playlist firstPlaylistCopy = playlist;
                    if (firstPlaylistCopy != null) {
                        AudioItem item1 = firstPlaylistCopy.getItem(id);
                        if (item1 != null && item1.isRemote()
                            && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // flags 0, PendingIntents differing only in extras would be matched as
                            // the same one and keep the old extras.
                            int pendingIntentRequestId = IdGenerator.next();
                            Intent autoPlayIntent = new Intent("com.solrivo.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, id);
                            autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            Playlist plist = playlist;
                            if (plist != null) {
                                autoPlayIntent.putExtra("com.solrivo.extra.PLAYLIST_ID",
                                    plist.id);
                            }
                            autoPlayIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio580974_PlaylistManager.getActionPrefix());
                            String title = item1.title;
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.solrivo.extra.TITLE",
                                    title);
                            }
                            Intent loadPlaylistIntent = Audio580974_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE);
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.
                                getService(this,
                                    IdGenerator.next(),
                                    loadPlaylistIntent,
                                    0);
                            autoPlayIntent
                            .putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT",
                            loadPlaylistPendingIntent);
                            PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this,
                                    pendingIntentRequestId,
                                    autoPlayIntent,
                                    0);
                            // When getService returns null no download starts and an error toast
                            // is shown.
                            if (autoPlayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(
                                        item1.uri,
                                        false,
                                        true,
                                        autoPlayPendingIntent);
                                } else {
                                    Intent cachingIntent =
                                        new Intent("com.solrivo.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cachingIntent.putExtra("com.solrivo.extra.FROM_URI",
                                        item1.uri);
                                    cachingIntent.putExtra("com.solrivo.extra.AUTOPLAY",
                                        true);
                                    cachingIntent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                    startService(cachingIntent);
                                }

                                // Analytic work
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS,
                                    "Play",
                                    ACTIVITY_TITLE_FOR_ANALYTICS);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio580974_activity_title);

        // Get music controls container
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls are inflated into the stub before the button lookups below, which
        // search the inflated views.
        if (stub != null) {
            // Inflate
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button found routes to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton transport = (ImageButton)findViewById(R.id.prev);
        if (transport != null) {
            transport.setOnClickListener(this);
        }
        transport = (ImageButton)findViewById(R.id.next);
        if (transport != null) {
            transport.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        Intent intent = getIntent();

        // restoreListPosition and saveListPosition work through the layout manager set here.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Ensure theme information is up to date
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppId(this);
        }

        boolean fromTrackInfoNotification = false;
        // Restores the track-info state; a saved trackInfoItem means a lookup was interrupted,
        // which later makes the playlist load with a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            fromTrackInfoNotification = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh start reads the AutoPlayTrack extra, so recreation does not trigger
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // See whether playlist is expandable
        boolean wasAlreadyLoaded = Audio580974_PlaylistManager.isLoadingOrExpanding(this);
        // With the manager idle, an expandable playlist is loaded through the manager and any
        // other is built here from resources and shown at once. With a load or expansion already
        // running, the flags are recomputed only on a fresh start and the spinner shows while
        // expanding; the list then arrives through PlaylistManagerReceiver.
        if (!wasAlreadyLoaded) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio580974_track_types, R.array.Audio580974_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist (or reloads it if old)
                long maxAge = (showingTrackInfo || fromTrackInfoNotification) ? 0 : PLAYLIST_CUE_DURATION;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio580974/playlist_13";
                builder = builder
                        .fromResources(this,
                                R.array.Audio580974_track_files,
                                R.array.Audio580974_track_titles,
                                R.array.Audio580974_track_descriptions,
                                R.array.Audio580974_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // See whether playlist was expandable when we started it
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio580974_track_types, R.array.Audio580974_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio580974_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored in lastRotation.
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // Initialize visual elements
        applyThemeColors(-1);
    }

    /**
     * removeDialog discards a managed dialog, so a later showDialog calls this again and rebuilds
     * the view; both close paths of the info dialog clear showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder
                    = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and discards the dialog;
                // without a task only the dialog closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar with its icon, or removed when disabled. The
        // refresh item is kept only when needRefreshAction is set, and a spinner requested before
        // the menu existed starts now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Set the icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again once the superclass signals a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata lookup, drops the service reference and stops the blink timer
        // before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position and re-expands the playlist, and stop sends the stop
        // action. Repeat items need a playlist and mark the item handled; shuffle items change the
        // mode but leave handled false, so the superclass also receives them. toastMessage stays
        // null, so these menu changes show no toast.
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String toastMessage = null;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                // Analytic work
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE_FOR_ANALYTICS,
                        "Refresh",
                        ACTIVITY_TITLE_FOR_ANALYTICS);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus a shareable URI; without
                // a track it uses the label of the playlist's current item, and if still empty the
                // app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) { text += " "; }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, toastMessage);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, toastMessage);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
        case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                    setRepeatMode(repeatMode, toastMessage);
                }
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Saves the scroll position on every pause so a later adapter refresh can restore it.
        super.onPause();

        // Save list position
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // In the info dialog each section's heading, separator line and text are shown together
        // when its text is non-empty and hidden together otherwise; an empty title shows
        // track_has_no_title instead.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView view;

            view = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title)));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its text.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup: live streams use StreamMetadataTask unless their URL is the last
            // failed one, which shows empty info at once; assets use AssetMetadataTask on a
            // descriptor from the app's assets; other items use ChannelLoadTask on the URI. With
            // no item pending only the progress dialog is removed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // Kept set while the task runs so onSaveInstanceState can save it.
                        trackInfoItem = item;
                        StreamMetadataTask.TrackInfoListener streamListener = new StreamMetadataTask.TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the stream as bad.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        final TrackInfo radioItem = TrackInfo.empty();
                        showTrackInfo(item, radioItem);
                    }
                } else {
                    trackInfoItem = item;
                    // The dialog changes are applied through a Runnable posted on handler; a null
                    // result becomes an empty MediaInfo, and an empty tag title falls back to the
                    // item title.
                    DetailsCallback metadataListener = new DetailsCallback() {
                        @Override
                        public void onDetails(MediaInfo info) {
                            final MediaInfo tags = info != null ? info : new MediaInfo();
                            final String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = (title != null && title.length() > 0)
                                                ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        ChannelLoadTask task = new ChannelLoadTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the current shuffle and repeat modes; any repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[],
        int[] grantResults) {
        // Request codes are the sound types, so a grant sets the pending track as that sound,
        // while a denial or an empty result sets nothing. The pending request is cleared in every
        // case, including codes passed to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions,
                    grantResults);
        }

        pendingRequestType = PERMISSION_REQUEST_NONE;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, a
        // SAVED status reloads the file within a day's age, and any other status leaves the list
        // as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio580974_PlaylistManager.readStatus(this);

            // See whether we should re-expand the playlist
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CUE_DURATION);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress until the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog just before saving; when no dialog is
        // showing the key is omitted and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Starts playback of the selected track.
     *
     * @param itemPosition the list index of the selected track
     */
    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions are ignored; any other tap plays the row and logs a Play event.
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);

        // Analytic work
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(Audio580974.ACTIVITY_TYPE_FOR_ANALYTICS,
                "Play",
                Audio580974.ACTIVITY_TITLE_FOR_ANALYTICS);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Rows with a valid index get the track title as header and a track-info entry; the sound
        // and share entries follow their feature flags, with ringtone also requiring telephony.
        // Each entry's id is the row position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The audio service is bound with START unless a binding exists or is pending. Each
        // receiver is registered only while its field is null, and onStop unregisters and nulls
        // them, so each start registers each once. The playback UI is refreshed last from whatever
        // service state is known.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start up the audio service, if necessary
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.solrivo.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solrivo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solrivo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.solrivo.Audio580974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solrivo.Audio580974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solrivo.Audio580974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solrivo.Audio580974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solrivo.Audio580974.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. Then
        // the sync task is cancelled, the service unbound, all receivers unregistered, cached
        // views dropped and the spinner stopped.
        super.onStop();

        // Save now if necessary
        if (playlistExpandable && !Audio580974_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        // -1 means no toolbar color; a real color also becomes the controls background. A
        // controlColor of -1 makes applyThemeColors derive its colors from the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implemented hooks

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio580974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return ACTIVITY_TYPE_FOR_ANALYTICS; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with playback. doInBackground reads its activity field without a null check, so it is
     * assigned before execute. Returns whether any record changed, and onPostExecute redraws the
     * list only then and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio580974 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // hasNetworkConnection takes NetworkState.isCachingEnabled and autoDownload takes
                // NetworkState.isDownloadAllowed; both are read once per run.
                boolean hasNetworkConnection = false;
                boolean autoDownload = false;
                hasNetworkConnection = NetworkState.isCachingEnabled();
                autoDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    Playlist servicePlaylist = null;
                    boolean playlistsMatch = false;
                    // Starts as AudioItem.empty() and becomes the service's current item only when
                    // both playlists match, so isSameAs always has an item to compare.
                    AudioItem currentServiceItem = AudioItem.empty();
                    servicePlaylist = this.activity.audioService.getPlaylist();
                    playlistsMatch = this.activity.playlist.isSamePlaylist(servicePlaylist);
                    if (playlistsMatch) {
                        currentServiceItem = this.activity.audioService.getCurrentItem();
                    }
                    int count = this.activity.playlist.size();
                    for (int i = 0; i <  count && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentServiceItem = item.isSameAs(currentServiceItem);
                            // For items with a record: a cached flag is cleared when caching is
                            // off or the file is gone, and an unflagged DOWNLOADED record is
                            // flagged again if the file exists, or reset to NONE. Example: caching
                            // disabled with the file present still clears the flag, since both
                            // conditions must hold.
                            if (this.activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCachedOrDownloading =
                                        (hasNetworkConnection && this.activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!isCachedOrDownloading) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedOrDownloading =
                                            (hasNetworkConnection && this.activity.isCachedFileAvailable(cacheItem.fileName));
                                        if (isCachedOrDownloading) {
                                            this.activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Uses the state read before the updates above: QUEUED remote
                                // non-live items start downloading when auto download is allowed,
                                // and PLAYING or STREAMING records that are not the service's
                                // current item become STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                        && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistsMatch || !isCurrentServiceItem) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // live playback, even when it had no record yet.
                            if (playlistsMatch && isCurrentServiceItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i <  count && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCachedOrDownloading =
                                            (hasNetworkConnection && this.activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!isCachedOrDownloading) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedOrDownloading =
                                                (hasNetworkConnection && this.activity.isCachedFileAvailable(cacheItem.fileName));
                                        if (isCachedOrDownloading) {
                                            this.activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            // Boxed to Boolean for the cast in onPostExecute.
            return (changed ? true : false);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsCached = (Boolean)result;
            // Cancelled runs or unchanged results leave the list as it is.
            if (!isCancelled() && itemsCached && this.activity.recyclerView != null) {
                RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service holds another playlist. STATE_CHANGED
            // updates the controls for the new state and redraws rows, POSITION_CHANGED moves the
            // bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message
            // as the title.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.solrivo.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf requires the STATE extra to be an exact PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing: {
                        updatePlayPauseButtons(true);
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // refreshPlaybackUi reschedules the one-second progress updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    }

                    // The time label blinks until a later state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop; no_track or no text is left in place.
                        if (statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                            // Leave text alone
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION",
                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }

            } else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = null;

                text = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // Stopped and a real title is showing becomes an empty title, matching the Stopped
                // state handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        // Completed.  Leave text as is.
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.solrivo.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.solrivo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solrivo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's list: restartPlaylist is decided
            // against the old list, the saved modes are copied onto the new one, which is then
            // merged into the service, shown, and handed over again when the service had none or
            // the same playlist. LOADED also saves the file and refreshes playback; EXPANDED stops
            // the spinner. NOT_LOADED falls back to expansion, and ERROR stops the spinner only
            // for ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.solrivo.Audio580974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restartPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = null;
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        restartPlaylist = true;
                    }
                }

                // Modes are read before playlist is replaced, so any fallback to the playlist uses
                // the old list's modes rather than those in the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio580974_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Preserve the repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    // Writes the loaded list back through the manager right away.
                    savePlaylistFile();
                    // N.B. audioService can't be null
                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // Resumes blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService
                            .getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.solrivo.Audio580974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();

            } else if ("com.solrivo.Audio580974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded list, made against the playlist shown before the
                // expansion.
                boolean restartPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = null;
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        restartPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio580974_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Preserve the repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    // N.B. audioService can't be null
                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.solrivo.Audio580974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.solrivo.Audio580974.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText =
                    intent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
