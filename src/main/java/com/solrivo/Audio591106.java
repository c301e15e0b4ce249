/*
 * Shows a playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls. Playback
 * runs through intents sent to a bound AudioService, while Audio591106_PlaylistManager loads,
 * expands and saves the list in the background. onCreate builds or requests the playlist, onStart
 * binds the service and registers local broadcast receivers, and onStop saves, unbinds and
 * unregisters. The playlist field and the audioService reference are the shared state, and
 * isCurrentPlaylistActive, true when the service holds this list, gates most UI updates.
 * Context-menu actions pass through permission steps before SetRingtoneService starts, and track
 * info moves from a progress dialog through a metadata task to an info dialog.
 */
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList hands this one instance to AudioListAdapter in all three
 * roles.
 */
public class Audio591106 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean startupFlag = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentReachability parentNavHelper = new AndromoActivity.ParentReachability();

    /**
     * Toolbar swatch background applied to the controls bar; onToolbarSwatchReady stores it only
     * when the swatch is not -1.
     */
    private int controlsColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. updateSeekBar
     * and the receivers compare it with the no_track string to decide whether to overwrite or
     * blank the title, and it survives rotation under the "StatusText" bundle key.
     */
    private String statusText;
    /** The bound audio service, if any. */
    private AudioService audioService;
    /**
     * onStart creates and registers it, and onStop unregisters it and sets it back to null, so the
     * null check in onStart guards against registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection once the cache service connects. Each cache action checks it: when it
     * is null, download and delete requests go to AudioCacheService as intents instead, and
     * cancel, progress reset and CacheSyncTask work are skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache states; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info layout inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // ------------------------------------------------------------------------
    // Track info state
    // ------------------------------------------------------------------------

    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. showTrackInfo sets them, onSaveInstanceState stores
     * them and onCreate restores them, so onPrepareDialog can rebuild the dialog after rotation
     * without querying the track again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the load, and cleared by showTrackInfo or a cancel. It is saved as
     * "GettingTrackInfo" so that a rotation during the load brings it back.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    LoadTask infoTask;
    /**
     * Stream URL of the last live-stream metadata request that failed with code -3 or -1.
     * isNewBad7 compares against it so that URL is not queried again. It is written from the
     * StreamMetadataTask error listener and kept across rotation as "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether the list is loaded, saved on stop and re-synced on restart through
     * Audio591106_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are present. onCreate
     * sets it to false, and refreshList and onServiceConnected clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu. It is null when the menu is not built yet or
     * refresh is not offered; showing and hiding the spinner both tolerate null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a spinner is wanted but not yet shown. showRefreshProgress sets it when no menu item
     * exists, and onCreateOptionsMenu shows the spinner and clears it once the item appears. It is
     * saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it to true for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 (track info) is open; its OK button and cancel clear it. onCreate uses
     * the saved value to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. onServiceConnected may swap it for the service's copy, and the
     * manager receiver replaces it with each loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheEntry cacheRequest;

    // ------------------------------------------------------------------------
    // Views
    // ------------------------------------------------------------------------

    private SeekBar seekBar;
    /**
     * The setters look up the views below lazily and cache them here; onStop clears the title view
     * so that it is looked up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppId; AppInfo.getAppName uses it when
     * share text falls back to the app name.
     */
    int themeIndex = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and list position of a ringtone
     * request that is waiting on a permission or on the write-settings screen. A value of -1 in
     * either field means nothing is pending, and each exit of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and modes; applyThemeColors replaces the semi-transparent white
     * default.
     */
    private int shuffleColor = 0xdfffffff;
    /**
     * Tint for inactive mode indicators. applyThemeColors sets it to the theme's secondary color,
     * or to shuffleColor when the toolbar theme is missing.
     */
    private int repeatColor = 0xdfffffff;
    /** Whether or not we are currently bound to the audio service. */
    private boolean serviceBound = false;
    /** Whether we've issued a bindService() on the service connection. */
    private boolean bindRequested = false;
    /**
     * These switches add the matching context-menu entries and allow their actions in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu pins the share item to the toolbar; when false, the item is
     * removed.
     */
    private boolean shareAsAction = true;
    /**
     * Visibility to apply on the next blinker tick while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from metadata-task callbacks
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is read only on a fresh
     * start so rotation does not replay it; -1 means none, and it is reset after the first use.
     */
    private int autoPlayTrack = -1;

    /** Service client connection. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on bind: it takes the service instance, refreshes the controls and then reconciles
        // playlists. If the service already holds this playlist, the service's copy replaces the
        // screen's, so its current track and order are kept. If the service has no playlist, the
        // screen's list is handed over. Pending auto-play runs last, so it plays from the
        // reconciled list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the code below null-checks
            // audioService before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // If a service has just started, the seek bar needs updating
            updateSeekBar();
            // A paused session of this playlist makes the elapsed-time label blink.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // AudioService has a (presumably updated) playlist. Copy theirs to ours
                        playlist = serviceList;
                        // Both branches reset the service's start position and turn auto-resume
                        // off whenever a list is shared here.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // AudioService is uninitialized. Copy ours to theirs
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over pendingAutoPlay. Both flags are
                // cleared so the play request happens once per bind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The mode getters read preferences first, so the indicators follow the saved choice
            // rather than the mode stored on the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops. audioService keeps its last reference until onDestroy,
            // which lets playTrack rebind through the same connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the shared cache store before loading this screen's cache file, in that order.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio591106_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick switches the elapsed-time view between visible and hidden; blinkState holds which
     * comes next, and stopBlink makes the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second for the position. It reposts itself only while the service
     * reports playing, so polling ends by itself after pause or stop, and updateSeekBar posts it
     * again on the next Playing state.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                // -1 means no position yet. The bar is given -1, which ProgressBar clamps to its
                // range, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Build the "listening to" text for an item.
     * @param item The item
     * @return The text
     */
    private String buildTitle(AudioItem item) {
        // Starts with the title, then adds a parenthesised list of artist, album and year in that
        // order, joined by ", " and skipping empty parts. Example: title "Song", artist "Band", no
        // album and year "1999" give "Song (Band, 1999)"; with only an album it is "Song (Album)".
        // A shareable URI is added after a space. Without a title the URI alone is used, and a
        // null item gives an empty title. Every path wraps the result in the listening_to string.
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request so later callbacks can finish it, then checks storage write permission.
     * If granted, the ringtone type for id (1 ringtone, 2 notification, 3 alarm) is set at once
     * and the pending fields are cleared. If not, the system request runs with id as its request
     * code, possibly after a rationale dialog, and onRequestPermissionsResult completes it.
     */
    private void requestPermissionAndSet(int id, int itemIndex) {
        pendingRequestCode = id;
        pendingRequestArg = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals id here, so the result
                                        // reaches the matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio591106.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Any button other than OK, a neutral one included, abandons
                                    // the pending request the same way Cancel does.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the rationale with back or an outside touch also abandons
                            // the request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        } else {
            // Ids other than 1 to 3 set nothing but still clear the pending state below.
            switch (id) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. onCreate passes one day normally and 0 when track-info state is being
     * restored. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.solrivo.Audio591106.PlaylistManager.action.LOAD",
                null, this, Audio591106_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio591106_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Called from metadata-task callbacks. The task and the pending item are cleared at once, and
     * the dialog work is posted to the handler so it runs on the UI thread. There the progress
     * dialog is removed, the info fields are filled, and showDialog(2) makes onPrepareDialog copy
     * the fields into the view.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info, final MediaInfo tags) {
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Stream info counts only when it is not the empty marker. Example: item title
                    // "Radio" with stream title "Live set" becomes "Radio", two line separators,
                    // then "Live set". A status of 0 picks the offline text and any other value
                    // the online text.
                    if (info != null && info != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + nl + nl + info.getStreamTitle() : item.title;
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Non-stream items, and streams whose query returned the empty marker,
                        // show the item title with no listener section.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from a sound's tags and are blanked otherwise, so
                    // values from an earlier dialog don't show. onPrepareDialog hides the blank
                    // sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBad7(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle indicator.
     * @param shuffleMode The shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current icon and tints it with the active color. SEQUENTIAL and any
        // other value reset the icon and use the inactive color; default falls through into the
        // SEQUENTIAL case.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode
     * @param shuffleMode The ShuffleMode
     * @param toastText Toast message to show if not null or empty
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The screen's list is shuffled once per call that selects SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list takes the same mode. It is reshuffled only when its order differs
        // from the screen's list or the screen has none, so a list the service shares with the
        // screen is not shuffled a second time.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under "PLAYLIST_MODE" as the enum name, which loadShufflePref later parses with
        // valueOf; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Update the repeat indicator
     * @param repeatMode RepeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
        // the active color, and ALL_TRACKS the plain icon in the active color. Unknown values look
        // like OFF.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode
     * @param repeatMode The RepeatMode
     * @param toastText Toast message to show if not null or empty
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode goes to the service and to the screen's playlist, so both hold it even when the
        // service is playing another list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Persisted as the enum name under "REPEAT_MODE"; getRepeatMode reads it back before it
        // looks at any playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, told apart by its which argument; back or an outside
        // touch goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Playing counts only when the service plays this screen's list, so playback from another list
     * leaves the Play button visible. When both buttons exist, exactly one of Play and Pause is
     * visible afterwards.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Check whether the cached file for a cache path exists. */
    private boolean isCachedFilePresent(String path) {
        // Resolves the cache path to a file through the cache service. A null or empty path, or no
        // bound cache service, counts as absent.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for a non-null URI that differs from the last failed stream URL; while lastBad7Html is
     * null, every non-null URI counts as new.
     */
    private boolean isNewBad7(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Asks the user before opening the system screen that grants WRITE_SETTINGS to this package.
     * Request code 50 lets onActivityResult resume the pending ringtone request.
     */
    private void requestWriteSettings(final int id, final int itemIndex) {
        pendingRequestCode = id;
        pendingRequestArg = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                myIntent.setData(Uri.parse("package:com.solrivo"));
                                startActivityForResult(myIntent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track.
     * @param newPlaylist The new playlist
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds a different
        // playlist, it returns early and the service keeps that list. Otherwise the service's
        // current track is carried into the new list. Callers assign the new list to playlist
        // first, so isEqualTo compares the service list with the new one and skips the index
        // search when they match.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the playing item;
                    // otherwise the item is looked up in the new list, first as an item and then
                    // by URI. Example: the service's index is 3 but the item there is not current;
                    // the search finds it at 5, and 5 becomes the new list's current index. An
                    // invalid result leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The player state is copied whether or not the index search ran.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist skips the checks above and simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Show toast
     * @param text Text
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Apply theme colors to the player controls.
     * @param iconColor icon color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int iconColor) {
        // -1, which is also the int value of opaque white, means take the color from the toolbar
        // theme. If that theme attribute is missing, shuffleColor keeps its previous value.
        // repeatColor then starts as shuffleColor and is replaced by the theme's secondary color
        // when the theme exists.
        if (iconColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                shuffleColor = iconColor;
            }
        } else {
            shuffleColor = iconColor;
        }
        repeatColor = shuffleColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), shuffleColor);
        }
        // Play, pause, prev, next, the title and both time labels take the active color. The two
        // mode indicators take the inactive color until updateShuffleIndicator or
        // updateRepeatIndicator tints them again.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(shuffleColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(shuffleColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(shuffleColor);
        }
    }

    /**
     * Set an item as ringtone, notification sound or alarm sound
     * @param itemIndex index of selected item in list
     * @param type RingtoneManager.TYPE_
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        // Checks run in this order: external storage mounted, playlist present, index valid with
        // an item, item not a live stream, and, for the ringtone type, a phone-capable device.
        // Each failure shows a long toast naming the cause and stops. On success
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Set the total play time.
     * @param timeString The time
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Start the audio service on a track
     *
     * @param index The track to play.
     */
    private void playTrack(int index) {
        // Moves the playlist's current index first, then reads the item from the adapter. Nothing
        // starts without an adapter item or a service reference, although the index has already
        // moved. The play intent goes through startService so the service keeps running apart from
        // the binding.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solrivo.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // Reached when the service reference outlived an unbind or disconnect. The rebind lets
            // onServiceConnected refresh the seek bar, so this path returns early.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Set the current play time.
     * @param timeString The time
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm type.
     */
    private String getTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Change the track title.
     * @param text The text
     */
    private void setTrackTitle(String text) {
        // statusText is set even when the view is missing, so later comparisons and the saved
        // state still see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist, then load it.
     */
    private void expandPlaylist() {
        // Seeds the manager, through its static setLoadedPlaylist, with an empty playlist that
        // carries the id, load policy, current modes and owner class. It then sends EXPAND with
        // the resource array ids and asks for a save after expanding. The id matches the one
        // onCreate gives the list it builds from resources. A PLAYLIST_EXPANDED or ERROR broadcast
        // ends the spinner started here.
        Intent intent = new Intent("com.solrivo.Audio591106.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio591106_PlaylistManager.class);
        // Build empty playlist for new data to be merged into
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio591106/playlist_19";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio591106_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591106_track_files);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591106_track_titles);
        intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591106_track_descriptions);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591106_track_types);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio591106_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved position. Auto-play fires only when the service is stopped, or is paused on a
     * different list, so ongoing playback is not interrupted. Both auto-play branches clear both
     * flags even when nothing was played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591106));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean serviceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatch)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Get the prefs for this activity
     * @return SharedPreferences
     */
    private SharedPreferences getPrefs() {
        // Named preference file that holds the shuffle and repeat modes, separate from the
        // per-activity preferences that hold the list position; mode 0 is MODE_PRIVATE.
        return getSharedPreferences("com.solrivo.AudioActivity", 0);
    }

    /**
     * Get the currently active repeat mode
     * @return RepeatMode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatPref falls back to OFF when nothing is stored, so it returns null only when
        // getSharedPreferences does. The playlist and service fallbacks below apply only in that
        // case.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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

    /**
     * Get the currently active shuffle mode
     * @return ShuffleMode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored preference (defaulting to SEQUENTIAL), then the
        // playlist, then the service, and finally SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    /**
     * Load stored repeat mode setting
     * @return RepeatMode or null if no prefs
     */
    private Playlist.RepeatMode loadRepeatPref() {
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name; the
        // same holds for the shuffle preference below.
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Load stored shuffle mode setting
     * @return ShuffleMode or null if no prefs
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Restore list position
     */
    private void restoreListPosition() {
        // Reads "listIndex" from this activity's own preferences; the default is the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save list position when pausing
     */
    private void saveListPosition() {
        // Stores the first fully visible row; -1, returned when no row is fully visible, is saved
        // as 0. The playlist's player state and current index go into the same commit.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * The central check: the service is known, the screen has a playlist, and the service's
     * playlist is the same playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M this permission is granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE devices are
        // refused the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /** Check whether external storage is mounted */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        // Shows the spinner now if the menu item exists. Otherwise refreshInProgress records the
        // request, and onCreateOptionsMenu shows the spinner once the item exists.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // Shown once the menu item is available
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Also drops any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Set up seekbar
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no service, or while it plays another list, the controls go to an idle state with
        // the no-track title and no blinking, and the list is redrawn.
        if (audioService == null || !isCurrentPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The bar's maximum is the duration in the service's units, and TimeFormat formats the
            // same values for the labels.
            seekBar.setMax(audioService.getDuration());
            // The service text replaces the title only when no title has been shown yet: no cached
            // view, no text, or the no-track placeholder. A title set by a broadcast is left
            // alone.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String timeString;
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timeString = TimeFormat.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTime(timeString);
            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                timeString = TimeFormat.format(totalDuration);
            } else {
                timeString = "0:00";
            }
            setTotalTime(timeString);
            if (audioService.isPlaying()) {
                // (re)start the progress runnable
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            // No current play item, zero the seek position
            seekBar.setProgress(0);
        }
        // The fromUser flag ignores programmatic updates. A user drag seeks the service only while
        // this list is active, but the elapsed-time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Runs last, so the buttons match the service's state after the bar is set up.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Save playlist
     */
    private void savePlaylist() {
        // The static hand-off is set before the SAVE intent is sent, so the manager receives the
        // current playlist.
        Intent intent = new Intent("com.solrivo.Audio591106.PlaylistManager.action.SAVE",
                null, this, Audio591106_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio591106_playlist.json");
        Audio591106_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop blinking time display
     */
    private void stopBlink() {
        // The label is made visible again so that stopping mid-blink does not leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play the tapped item
     * @param position RecyclerView item position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio591106");
    }

    /**
     * Populate the context menu for a list item
     * @param menu ContextMenu menu to populate
     * @param position The item's index in the list
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info), and item ids carry the list position; onContextItemSelected decodes both. An
        // invalid position adds no entries, and the ringtone entry also needs a phone-capable
        // device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591106_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names for up navigation come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the "material" argument.
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If the permission is now held
        // and a request is pending, requestPermissionAndSet continues with the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) { // WRITE_SETTINGS permission request
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestPermissionAndSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands the screen's playlist to the service and starts at the playlist's current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solrivo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio591106");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it changes tracks itself. Otherwise only the
            // screen's current index moves and the list is redrawn to show it; next does the same
            // below.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Respond to context menu selection
     *
     * @param item The menu item that was selected
     * @return true if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position and the group id is the action, as set up in
        // onCreateContextMenu.
        int position = item.getItemId(), type = item.getGroupId();
        Intent intent;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (type) {
            // Ringtone, notification and alarm share one chain. Without WRITE_SETTINGS the system
            // screen comes first and returns through onActivityResult. Next comes the storage
            // permission step in requestPermissionAndSet and onRequestPermissionsResult, and
            // finally setRingtoneFromItem.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Shares buildTitle's text as plain text, falling back to the app name if that text is
            // empty.
            case 4: // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String playTitle = buildTitle(audioItem);
                            if (playTitle.length() == 0) {
                                playTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog(3) then starts the
            // metadata load.
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Only remote, non-live items can be downloaded. A play intent is wrapped in a
            // PendingIntent that the cache service gets for after the download. It carries the
            // position, playlist id, manager prefix, an optional title, and a PendingIntent built
            // from the manager's load intent for the saved playlist file. Both request codes come
            // from IdGenerator, so PendingIntents for different items are not matched to one
            // another by the system.
            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.solrivo.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solrivo.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.solrivo.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solrivo.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio591106_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solrivo.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio591106_PlaylistManager.buildLoadIntent(this, "Audio591106_playlist.json");
                        playIntent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With a PendingIntent in hand, the download goes to the bound cache
                        // service if there is one, otherwise through a DOWNLOAD intent with the
                        // auto-play extras.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solrivo.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.solrivo.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio591106");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility rule as case 11, but with no auto-play intent.
            case 12: // Download without auto play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivo.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.solrivo.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Stop download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Playing from cache and restarting both replay the item through playTrack.
            case 14: // Play from cache
            case 15: // Restart
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio591106");
                break;
            // Pause and Stop act only on the item that is the current track of the list the
            // service is playing.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, the player seeks to 0 and the stored progress is reset. For
            // other items only the stored progress is reset, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18: // Go to beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by sending a DELETE intent
            // when unbound.
            case 19: // Delete
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.solrivo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivo.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass. Handled groups return true even when their
            // guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls, restores track-info and refresh state, and then obtains a playlist:
     * from the manager when it is expandable, or built directly from the resource arrays
     * otherwise. Service binding and the broadcast receivers are set up in onStart, after the
     * requests this method sends.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591106_activity_title);
        // The controls layout is inflated into the stub. NO_ID keeps the inflated root's own id
        // rather than giving it a new one, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Linear layout for vertical scrolling
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppId(this);
        }
        boolean requestedUpdateOnStart;
        // Track info that was showing or still loading sets requestedUpdateOnStart, which loads
        // the playlist below with a maximum age of 0 instead of one day.
        if (savedInstanceState != null) { // Restore value of members from saved state
            requestedUpdateOnStart = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = requestedUpdateOnStart;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A load that was running at rotation also counts. Because pendingItem is back,
            // onPrepareDialog(3) has an item to load when that dialog is shown again.
            if (pendingItem != null) {
                requestedUpdateOnStart = true;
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
            // The spinner and refresh-item state come back so the rebuilt menu matches the one
            // before rotation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            requestedUpdateOnStart = false;
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start so that rotation does not repeat the
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading for an earlier instance, no second request is made and
        // its broadcast carries the result. In that case the expandable flag is recomputed only
        // when no saved state supplies it.
        if (!Audio591106_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591106_track_types, R.array.Audio591106_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !requestedUpdateOnStart ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built directly from the four resource arrays, with the same
                // id expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio591106/playlist_19";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio591106_track_files,
                        R.array.Audio591106_track_titles,
                        R.array.Audio591106_track_descriptions,
                        R.array.Audio591106_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio591106_track_types, R.array.Audio591106_track_files);
            }
            if (Audio591106_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // rotation stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme; onToolbarSwatchReady may replace
        // them later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress dialog shown
     * while info loads. onPrepareDialog fills dialog 2 or starts the load for dialog 3 each time
     * one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Built once. OK and cancel only clear showingTrackInfo, so the dialog stays
                // managed and onPrepareDialog refills it on the next showDialog(2).
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the load and removes the dialog, so a later showDialog(3)
                // creates a fresh one. With no task running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareAsAction is set, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded is set, and a spinner requested earlier
        // is shown on it now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata task, stops the blinker and drops the service reference; onStop
     * releases the binding itself.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        blinker.stop();
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Respond to options menu
     *
     * @param item The menu item that was selected
     * @return true if handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so refreshList can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio591106");
                handled = true;
                break;
            // Repeat menu items count as handled only when a playlist exists; otherwise the
            // superclass also receives them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            // Prefers the service's now-playing text and shareable URI whenever the service has a
            // track, whatever list it came from. Otherwise it uses buildTitle on the screen's
            // current item, and finally the app name.
            case R.id.share:
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildTitle(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and clears the retain flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section (artist, album, year, listener info, description) shows its
        // heading, divider and text when its value is non-empty, and hides all three otherwise. An
        // empty title shows the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txt != null) {
                    txt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the current content height, so an earlier
                        // call could stop short.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the load for pendingItem. Live streams query stream metadata unless
            // the URL failed last time, in which case the info shows at once with empty data.
            // Other items read tags from an asset file descriptor or, for non-assets, through
            // ChannelLoadTask. Successful loads end in showTrackInfo, which replaces this dialog
            // with the info dialog.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBad7(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamMetadataTask.TrackInfoListener listener = new StreamMetadataTask.TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                showTrackInfo(audioItem, info, null);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Only codes -3 and -1 keep the address in lastBad7Html.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBad7Html = url;
                                }
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo.empty(), null);
                    return;
                }
                pendingItem = audioItem;
                DetailsCallback listener = new DetailsCallback() {
                    @Override
                    public final void onDetails(MediaInfo info) {
                        showTrackInfo(audioItem, null, info);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoTask = task;
                    try {
                        final String uri = audioItem.uri;
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // else the uri alone; for example, folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3".
                        final String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio591106.this,
                                            getString(R.string.metadata_unable_to_get_track_info),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                ChannelLoadTask task = new ChannelLoadTask(listener);
                infoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, as when the progress dialog is shown again without one, the
            // same removal and toast happen.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio591106.this,
                                getString(R.string.metadata_unable_to_get_track_info),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read through the
     * preference-first getters.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context-menu groups 1 to 3 passed by requestPermissionAndSet. An
        // empty grant array, from a cancelled request, sets nothing. The pending fields are reset
        // afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * For expandable playlists, a return to this screen calls AdManager.refresh and re-syncs from
     * the manager's status. EXPANDED expands again, SAVED reloads with a one-day maximum age, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio591106_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read from the live dialog only while
     * it is open; otherwise no offset is written and onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only while a load is running; onCreate reads a missing key back as null.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds once per start: bindRequested prevents a second bind while the first is still pending.
     * Each of the three receivers is registered with the local broadcast manager only if it is not
     * registered already. updateSeekBar may run before the connection completes, showing idle
     * controls that onServiceConnected then refreshes.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.solrivo.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solrivo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solrivo.Audio591106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solrivo.Audio591106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solrivo.Audio591106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solrivo.Audio591106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solrivo.Audio591106.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds if
     * bound and unregisters all three receivers. The cached title view and seek bar are dropped so
     * they are looked up again, and the spinner state is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio591106_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only after a completed connection, and resets both flags so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch and leaves the controls bar as it was. iconColor is
     * passed on unchanged, so -1 there also falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrivo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solrivo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // ------------------------------------------------------------------------
    // PlaylistManager receiver
    // ------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * On LOADED and EXPANDED, the new list replaces the screen's, keeps the current shuffle
         * and repeat modes, and is merged into the service. NOT_LOADED starts an expansion, and
         * ERROR can end the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrivo.Audio591106.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old screen list. A bound service that was playing this list, or had none, is
                // handed the new list below.
                boolean serviceMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the replacement because the getters can fall back to
                // the playlist's own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio591106_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Preserve repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back right away; the expanded branch below has no
                    // such call, since expandPlaylist asked for a save after expanding.
                    savePlaylist();
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.solrivo.Audio591106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list was loaded, so the manager expands the resources instead.
                expandPlaylist();
                return;
            }
            if ("com.solrivo.Audio591106.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio591106_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Preserve repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The expansion began with a spinner, so the spinner ends here whether or not a
                // list arrived.
                hideRefreshProgress();
                return;
            }
            // The combined test reduces to the ERROR action, and only an ERROR_EXPANDING status
            // stops the spinner. valueOf throws if the status text is not a PlaylistStatus name.
            if (!"com.solrivo.Audio591106.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.solrivo.Audio591106.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ------------------------------------------------------------------------
    // AudioService broadcast receiver
    // ------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another list, so this screen's
            // controls follow only its own playback.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is parsed by name with valueOf, so it must be a PlaybackState
                // name.
                String stateName = intent.getStringExtra("com.solrivo.extra.STATE");
                intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the Pause button and zeroes the progress before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the controls and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updateSeekBar, which restarts the once-a-second
                    // progress polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the list shows the current item's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Empty text shows the no-track placeholder. Non-empty text is blanked while the
            // service is stopped and the title shows something other than that placeholder.
            if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // The combined test reduces to the ERROR action; its message, when present, replaces
            // the title, and TRACK_CHANGED takes no action here.
            if (!"com.solrivo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solrivo.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    /** Synchronizes cache item states with the playlist and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio591106 activity;

        /**
         * Walks the playlist once, stopping early if cancelled, and aligns each item's cache
         * record with the files on disk and with the player. The result is whether any record
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network settings are read once per pass, before the loop.
                boolean allowCaching = NetworkState.isCachingEnabled();
                boolean allowDownloading = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Get currently playing item
                    boolean serviceMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, serviceMatch is false, so every PLAYING
                    // or STREAMING record in this list drops to STOPPED and no item is treated as
                    // current.
                    AudioItem currentItem = serviceMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned record keeps its pin only while caching is allowed and
                                // its cached file exists.
                                if (cacheItem.cached) {
                                    // Clear the pin if the pinned file is missing
                                    if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned record is pinned if its file is
                                    // usable, and otherwise reset to NONE; for example, caching
                                    // turned off with the file present gives NONE.
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed and
                                // the item is remote and not a live stream. PLAYING or STREAMING
                                // records for anything but the current track drop to STOPPED.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!serviceMatch || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing and PAUSED while paused. This marks the pass changed
                            // whenever the current item is in this list and the player is playing
                            // or paused.
                            if (serviceMatch && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and downloaded-file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Redraws the list only after a pass that was not cancelled and that changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
