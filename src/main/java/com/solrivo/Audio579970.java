/*
 * Shows one audio playlist as a list with player controls and drives playback through a bound
 * AudioService. onCreate either builds the playlist at once from resource arrays or asks
 * Audio579970_PlaylistManager to load or expand it, and the result comes back later as a broadcast
 * to PlaylistManagerReceiver. onStart binds the player service and registers three local
 * receivers; onStop saves, unbinds and unregisters them, so broadcasts only reach a started
 * screen. The playlist and audioService fields are shared by every path, and isPlayingCurrent
 * gates most control updates to the case where the service is playing this same playlist. Row
 * context menus add track-info dialogs, sharing, cache downloads and setting a track as a
 * ringtone, notification or alarm sound after the needed permission steps.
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

public class Audio579970 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean verbose = true;

    /**
     * Static, so every instance of this screen shares one reachability helper; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Filled in by playerConnection from the service binder and cleared in onDestroy; it stays
     * null until the asynchronous bind completes, which is why nearly every use checks it first.
     */
    private AudioService audioService;

    /**
     * True between onServiceConnected and unbinding in onStop; playTrack reads it to decide
     * whether it must bind again.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService is called, so a second onStart during a pending connection does not
     * issue another bind; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Local broadcasts stay inside this app's process; the instance is taken in onCreate, before
     * onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives the player broadcasts registered in onStart and mirrors them into the seek bar,
     * time labels, title and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateString, statusMessage, nowPlayingText;

            // Every broadcast is dropped while the service is playing some other playlist, or no
            // service or playlist is present, so that playback elsewhere never moves this screen's
            // controls.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;

                stateString = intent.getStringExtra("com.solrivo.extra.STATE");
                intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws IllegalArgumentException for a name that matches no
                // constant and NullPointerException when the extra is absent, so the sender must
                // always include a valid state name.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here before
                        // being reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlinking();

                        // The title is blanked only when it shows real text; the "no track"
                        // placeholder is left in place so the stopped screen keeps saying there is
                        // nothing playing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the new track's text before audio
                    // starts, and puts position and elapsed time back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position from the service and starts
                        // the once-a-second progressRunnable loop while playing.
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        resetBlinking();

                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed-time view;
                        // any other state stops the blink through resetBlinking.
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }

                // recyclerView is assigned in onCreate, before the receiver can be registered in
                // onStart; refreshing the adapter lets row icons follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                // Position updates are applied only when a seek bar is cached; the same value
                // feeds both the bar and TimeFormat, so the label always matches the thumb.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" placeholder; a non-empty text is
                // replaced by an empty title when the service is stopped and real text is already
                // shown, matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update for a track change
            } else if ("com.solrivo.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; a broadcast with no message text leaves
                // the current title alone.
                statusMessage = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Set by cacheConnection once the cache service binds; while it is null the context-menu
     * actions fall back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These four flags, together with shareMenuAllowed below, decide which context-menu entries
     * are added and whether their handlers act; all start as true here.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    private boolean shareMenuAllowed = true;

    /**
     * Flipped on each run of blinkRunnable; its value decides whether that run shows or hides the
     * elapsed-time view.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Reconciles cache records for every playlist track with the files on storage and with the
     * player's state, off the main thread. The activity field must be set before execute;
     * doInBackground returns a Boolean telling whether any record changed, and onPostExecute
     * redraws the list only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio579970 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            AudioItem track;
            AudioItem current;
            CacheItem info;
            String uri;
            boolean cachingEnabled;
            boolean autoCachingEnabled;
            boolean isPlayingCurrent;
            boolean isCurrent;
            int count;
            int curIndex;
            CacheItem.CacheState state;

            // Both the playlist and a bound cache service are needed; otherwise nothing is
            // examined and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                cachingEnabled = NetworkState.isCachingEnabled();
                autoCachingEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is playing another playlist, current becomes
                    // AudioItem.empty(), so isSameAs can match no track here and only the file
                    // checks apply.
                    isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlayingCurrent) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    count = activity.playlist.size();
                    // isCancelled is tested before each track, so the cancel(true) issued in
                    // onStop ends the scan between tracks instead of finishing the whole playlist.
                    for (curIndex = 0; curIndex < count && !isCancelled(); curIndex++) {
                        track = activity.playlist.getItem(curIndex);
                        if (track != null) {
                            uri = track.uri;
                            isCurrent = track.isSameAs(current);

                            // sync the cache flags with the files on storage
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                info = activity.audioCacheService.getCacheItem(uri);
                                if (info.cached) {
                                    // A flagged item loses its cached flag when caching is off, it
                                    // has no file name, or its file no longer exists, so a file
                                    // deleted outside the app stops being offered as local.
                                    if (!cachingEnabled
                                            || activity.audioCacheService == null
                                            || info.fileName == null
                                            || info.fileName.length() <= 0
                                            || !new File(activity.audioCacheService
                                                          .getCachedFilePath(info.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    // An item marked DOWNLOADED but not flagged is settled either
                                    // way: missing file or disabled caching puts it back to NONE,
                                    // an existing file sets the flag. Both outcomes count as a
                                    // modification.
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cachingEnabled
                                                || activity.audioCacheService == null
                                                || info.fileName == null
                                                || info.fileName.length() <= 0
                                                || !new File(activity.audioCacheService
                                                .getCachedFilePath(info.fileName)).exists()) {
                                            activity.audioCacheService.setItemStatus(
                                                    uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        modified = true;
                                    }
                                }
                                state = info.state;

                                // resume queued downloads when auto-caching is enabled
                                if (autoCachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // update the status of the item that is playing
                            if (isPlayingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player service only the file-flag sync runs, because no
                    // current track or playback state is known.
                    count = activity.playlist.size();
                    for (curIndex = 0; curIndex < count && !isCancelled(); curIndex++) {
                        track = activity.playlist.getItem(curIndex);
                        if (track != null) {
                            uri = track.uri;

                            // sync the cache flags with the files on storage
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                info = activity.audioCacheService.getCacheItem(uri);
                                if (info.cached) {
                                    if (!cachingEnabled
                                            || activity.audioCacheService == null
                                            || info.fileName == null
                                            || info.fileName.length() <= 0
                                            || !new File(activity.audioCacheService
                                                            .getCachedFilePath(info.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cachingEnabled
                                                || activity.audioCacheService == null
                                                || info.fileName == null
                                                || info.fileName.length() <= 0
                                                || !new File(activity.audioCacheService
                                                        .getCachedFilePath(info.fileName)).exists()) {
                                            activity.audioCacheService.setItemStatus(
                                                    uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the raw AsyncTask type passes results as Object; onPostExecute unboxes
            // it again.
            return Boolean.valueOf(modified);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; AsyncTask calls onCancelled rather than this method once
            // the task is cancelled, and the isCancelled test guards the refresh as well.
            boolean modified = ((Boolean) result).booleanValue();
            RecyclerView.Adapter adapter;

            if (!isCancelled()) {
                if (modified && activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Text shown by track-info dialog 2; showTrackInfo fills it and the values are saved in
     * onSaveInstanceState and read back in onCreate so an open dialog survives recreation.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose details are being fetched. Set before showDialog(3), cleared when the fetch
     * finishes or is cancelled; saved as a Parcelable so onCreate can tell a fetch was in
     * progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    LoadTask trackInfoTask;
    private CacheEntry trackInfoAction;
    /**
     * URI of the last live stream whose metadata fetch failed with code -3 or -1; hasNewHtml
     * compares against it to skip refetching that same stream. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is on screen, cleared by its OK button or by cancelling; onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured when instance state is saved and
     * reapplied after layout; showTrackInfo resets it to 0 for newly fetched details.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.isExpandable reports the resource arrays need expanding; the playlist
     * then arrives from Audio579970_PlaylistManager instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Non-null only while the options menu holds a refresh item; showRefreshSpinner and
     * hideRefreshSpinner act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the refresh item is there; also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown on screen; it is replaced when the manager delivers a loaded or expanded
     * playlist and, in onServiceConnected, by the service's own queue when both are the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Views below are looked up lazily and cached; onStop clears seekBar and titleView so they are
     * found again in the next started session.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    /**
     * Last text put into the title, kept even when the view is absent. Compared with the "no
     * track" string to decide whether new text may overwrite it, and saved across recreation.
     */
    private String statusText;

    /**
     * -1 until onCreate assigns AppInfo.getAppId; passed to AppInfo.getAppName when building share
     * text.
     */
    int themeRes = -1;
    private int toolbarColor;
    /**
     * The context-menu choice (1 to 3) and row index waiting on a permission round trip; -1 in
     * both means nothing is pending.
     */
    private int pendingTypeRequest = -1;
    private int pendingTrackRequest = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are available; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * One Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing.
     */
    private Toast toast = null;

    /**
     * Default tint until applyThemeColors derives the theme colours.
     */
    private int accentColor = 0xDFFFFFFF;

    private int iconColor = 0xDFFFFFFF;

    /**
     * Created with the activity on its main thread; metadata callbacks post dialog changes through
     * it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; played once the playlist and
     * the service both exist, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * On return to the screen an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED expands again, SAVED reloads the saved file; any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            status = Audio579970_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the oldest saved playlist
                // age the load may accept.
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the track-info dialog state, the pending fetch and the menu and title flags; onCreate
     * reads the same keys, so a key renamed here must be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view;

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open, since only then does
        // its scroll view hold a meaningful position.
        if (showingTrackInfo && trackInfoView != null) {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // populate the ad view
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Setting a ringtone needs shared storage, so setAsRingtone refuses with a toast unless this
     * reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when a service is bound, a playlist is loaded and the service's playlist is the
     * same playlist; the receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs a per-app grant, read through
     * Settings.System.canWrite; on older versions the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, makes this false, which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // corresponds to magic TelephonyManager.PHONE_TYPE_NONE value of 0
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Produces "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from a track's tags. With title "Song", artist "Band" and no album or year
     * it yields "Song (Band)"; adding album "LP" gives "Song (LP, Band)". A shareable URI is
     * appended after a space, and a track without a title uses its URI alone. The result is always
     * wrapped in the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        String trackTitle, trackAlbum, trackArtist, trackYear;
        boolean popup = false, album = false, artist = false, year = false;

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackAlbum = item.album;
                trackArtist = item.artist;
                trackYear = item.year;
                album = trackAlbum != null && trackAlbum.length() > 0;
                artist = trackArtist != null && trackArtist.length() > 0;
                year = trackYear != null && trackYear.length() > 0;
                popup = album || artist || year;

                text = trackTitle;
                if (popup) {
                    text += " (";
                    if (album) {
                        text += trackAlbum;
                        if (artist) {
                            text += (", " + trackArtist);
                        }
                        if (year) {
                            text += (", " + trackYear);
                        }
                    } else if (artist) {
                        text += trackArtist;
                        if (year) {
                            text += (", " + trackYear);
                        }
                    } else if (year) {
                        text += trackYear;
                    }
                    text += ")";
                }

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += item.uri;
                }
            } else {
                // trackYear is reused here to hold the URI; only a non-empty URI replaces the
                // empty text.
                trackYear = item.uri;
                if (trackYear != null && trackYear.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * statusText is updated even when the view cannot be found, so later placeholder checks and
     * saved state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Caches the elapsed-time view; resetBlinking and blinkRunnable depend on this cached
     * reference being set.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    //region Persistent properties
    private SharedPreferences getPrefs() {
        // A private preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // per-activity preferences used for the scroll position.
        return getSharedPreferences("com.solrivo.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();

        // A missing key yields SEQUENTIAL; a stored name that matches no ShuffleMode makes valueOf
        // throw. The fallbacks in getShuffleMode apply only when this returns null.
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();

        // Same pattern as loadShuffleMode: OFF by default, and valueOf throws on an unknown stored
        // name.
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }
    //endregion Persistent properties

    //region Calculated properties
    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence is the saved preference, then this playlist's mode, then the service's mode,
        // then SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = loadShuffleMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Precedence is the saved preference, then this playlist's mode, then the service's mode,
        // then OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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
    //endregion Calculated properties

    //region UI update methods
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the plain shuffle drawable tinted with iconColor; SHUFFLE keeps the
        // drawable already set and tints it with accentColor, so the highlight colour alone marks
        // shuffle as on.
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;

        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat drawable in iconColor; ONE_TRACK swaps to the repeat-one
        // drawable and ALL_TRACKS keeps the plain one, both tinted with accentColor.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        int color;

        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this playlist, so another list's playback
        // keeps the play button showing here. Exactly one of the two buttons ends up visible.
        isPlaying = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A colour of -1 derives accentColor from the primary colour of the toolbar_theme attribute;
     * any other value is used directly. iconColor then becomes that theme's secondary colour for
     * the accent, or the accent itself when no theme is found.
     */
    private void applyThemeColors(int color) {
        int theme;

        if (color == -1) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;
        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), accentColor);
        }

        // Transport buttons and time and title text take accentColor; only the shuffle and repeat
        // indicators use iconColor, so their mode tints stand apart.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    //endregion UI update methods

    //region Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar when allowed; the refresh item is kept only
        // when needRefresh is set, and a spinner requested earlier is shown now that the item
        // exists.
        MenuInflater menuInflater = getMenuInflater();
        MenuItem item;

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int menuItemId;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                shuffleMode = getShuffleMode();
                menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                menuItemId = R.id.repeat_mode_off;
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the "off" entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        AudioItem partTrack;
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then asks the manager to expand the
                // playlist again; the spinner runs until PLAYLIST_EXPANDED or an expansion error
                // arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio579970");

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's own stop action, so
                    // the command reaches the service whether or not the binding is still active.
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String activityTitle;
                String trackTitle = "";
                String shareText;

                // Share text comes from the service's now-playing text plus the current item's
                // shareable URI; failing that, from the local playlist's current track; failing
                // both, from the app name. The placeholder "no track" text is never shared.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null
                            || trackTitle.length() == 0
                            || trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    } else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    partTrack = audioService.getCurrentItem();
                    if (partTrack != null && partTrack.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += partTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    partTrack = playlist.getCurrentItem();
                    trackTitle = buildTrackLabel(partTrack);
                }
                if (trackTitle.length() == 0) {
                    activityTitle = AppInfo.getAppName(this, themeRes);
                    trackTitle = getString(R.string.listening_to, activityTitle);
                }
                shareText = trackTitle;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }
    //endregion Options menu

    //region Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires its buttons, sets up the list, restores saved state,
        // then builds or requests the playlist and applies theme colours, in that order.
        Intent intent;
        boolean trackInfoPending = false;
        Playlist.PlaylistExpander builder;
        Display display;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio579970_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // When the stub inflates nothing the stub itself is hidden, leaving the controls off
            // screen.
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
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is never null here because the layout set by setContentView contains it; the
        // receivers and click handlers rely on that.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeRes == -1) {
            themeRes = AppInfo.getAppId(this);
        }

        // Saved state restores the track-info fields, the pending fetch and the menu flags; a
        // pending item or an open dialog marks the track info as pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from it and
        // any other playlist is built here at once. When it is loading, the screen waits for its
        // broadcast and only shows the spinner if expansion is under way.
        if (!Audio579970_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio579970_track_types, R.array.Audio579970_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // maximum age of the saved playlist, in milliseconds
                long maxAge = 0L;
                // maxAge stays 0 when a track-info dialog is shown or pending; otherwise the saved
                // playlist may be up to one day old.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A fixed id is given to the built playlist, and its shuffle and repeat modes come
                // from the saved preferences, before refreshAdapter attaches it to the list.
                builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio579970/playlist_10";
                builder = builder.fromResources(this, R.array.Audio579970_track_files,
                        R.array.Audio579970_track_titles,
                        R.array.Audio579970_track_descriptions,
                        R.array.Audio579970_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability while loading; after recreation the
                // restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio579970_track_types, R.array.Audio579970_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio579970_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme; onToolbarSwatchReady
        // may recolour later.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        Intent intent;
        IntentFilter filter;

        super.onStart();

        // read the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            intent = new Intent("com.solrivo.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the connection is
            // delivered later through playerConnection.onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so each started period registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.solrivo.Audio579970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivo.Audio579970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivo.Audio579970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivo.Audio579970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivo.Audio579970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio579970_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        blinkRunnable.stop();
        super.onDestroy();
    }
    //endregion Activity lifecycle

    //region Mode changes
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to both this playlist and the service's queue; the service queue is
        // shuffled only when there is no local playlist or its order differs from the local one.
        // The mode is then committed synchronously to preferences and an optional toast is shown.
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        Playlist serviceQueue = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceQueue = audioService.getPlaylist();
        }
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceQueue.hasSameOrder(playlist)) {
                    serviceQueue.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        prefs = getPrefs();
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Sets the mode on the service and the local playlist, updates the icon, commits it to
        // preferences and shows the optional toast.
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        prefs = getPrefs();
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //endregion Mode changes

    //region Activity UI
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio579970_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int foreground, int background) {
        LinearLayout layout;

        if (foreground != -1) {
            toolbarColor = foreground;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(background);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    //endregion Activity UI

    //region Activity events
    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and sends the current index. Previous and next
        // go through the service when it is playing this playlist, otherwise they only move the
        // local cursor and redraw the list.
        int id;
        Intent intent;
        RecyclerView.Adapter adapter;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        if (view == null) {
            return;
        }

        id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.solrivo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio579970");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes; the repeat indicator cycles OFF
            // → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a click that the adapter cannot map to a row starts
        // nothing.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio579970");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion Activity events

    //region Create/Delete Options menu/context menu
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The row position becomes each item's id and the group number names the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. The
        // ringtone entry also requires telephony.
        AudioItem track;

        if (playlist != null && playlist.isValidIndex(position)) {
            track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // group 6: track info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner cancels the fetch and drops the pending
                                // item, so a late result has no pending track to show.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets the scroll view lay out the freshly set
                            // description before the saved offset is applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // A live stream whose last fetch failed with the same URI is not queried again;
                // the dialog opens at once with empty stream info.
                if (track.type.isLiveStream()) {
                    if (!hasNewHtml(track.uri)) {
                        showTrackInfo(track, TrackInfo.empty(), null);
                        return;
                    }
                    pendingTrackItem = track;
                    StreamMetadataTask.TrackInfoListener listener = new StreamMetadataTask.TrackInfoListener() {
                        public void onTrackInfo(final TrackInfo result) {
                            showTrackInfo(track, result, null);
                        }

                        public void onError(String url, int code) {
                            // Only -3 and -1 mark the stream as bad; other codes leave it.
                            if (code == -3 || code == -1) {
                                lastBadHtml = url;
                            }
                        }
                    };

                    StreamMetadataTask liveStreamTask = new StreamMetadataTask(listener);
                    trackInfoTask = liveStreamTask;
                    liveStreamTask.execute(new String[]{track.uri});
                } else {
                    pendingTrackItem = track;

                    DetailsCallback listener = new DetailsCallback() {
                        public void onDetails(final MediaInfo info) {
                            showTrackInfo(track, null, info);
                        }
                    };

                    // Bundled assets are read through an AssetFileDescriptor; a failure to open it
                    // clears the fetch state, closes the spinner and toasts the track's URI.
                    if (track.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String uri, baseUri;

                            baseUri = track.uri;
                            uri = baseUri;
                            // playlist is null while it is still loading. A non-empty folder is
                            // prefixed to the asset path, so folder "sounds" and uri "a.mp3" open
                            // "sounds/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                uri = playlist.folder + "/" + baseUri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posting the removal lets the spinner's current preparation
                                // return before the dialog is removed.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(track.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are fetched by URI
                        // through ChannelLoadTask.
                        ChannelLoadTask localTask = new ChannelLoadTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{track.uri});
                    }

                }
            } else {
                // With no pending track the spinner is removed again, which happens when it is
                // reshown after the fetch was already cleared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null URI and for the URI that last failed, so only unseen streams trigger a
     * fetch.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called from the fetch tasks' callbacks. Fetch state is cleared at once; the dialog fields
     * are then filled on the handler, which closes the spinner and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo info, final MediaInfo tags) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String result;
                    String lineSeparator;

                    removeDialog(3);
                    // The identity comparison treats the shared empty TrackInfo like no info,
                    // leaving the stream section blank. A stream title "News" on track "Radio"
                    // gives a title of "Radio", two line breaks, then "News".
                    if (info != null && info != TrackInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0
                                ? track.title + lineSeparator
                                + lineSeparator + info.getStreamTitle()
                                : track.title;
                        result = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        result = "";
                    }
                    trackInfoShoutcast = result;
                    // Artist, album and year come from a sound's tags. A stream has none, so
                    // onPrepareDialog hides those rows for its result.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(track.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        AudioItem track;
        int groupId;
        Intent intent;

        // Item id -1 carries no row index, so such items go to the superclass untouched.
        if ((index = item.getItemId()) == -1) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();
        // Groups 1 to 3 first need permission to write system settings, then storage permission,
        // before setAsRingtone runs; groups 11 to 19 act on the cache service or the player for
        // the chosen row.
        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            String activityTitle;
                            String trackTitle;
                            String shareText;

                            trackTitle = buildTrackLabel(track);

                            if (trackTitle.length() == 0) {
                                activityTitle = AppInfo.getAppName(this, themeRes);
                                trackTitle = getString(R.string.listening_to, activityTitle);
                            }
                            shareText = trackTitle;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The play intent is wrapped in a PendingIntent and handed to the cache service, which
            // starts it when the download completes. It also carries a PendingIntent that reloads
            // the saved playlist file, so the player can rebuild the playlist then. Separate
            // IdGenerator request codes keep the two PendingIntents from matching each other.
            case 11: // download, then play
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.solrivo.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solrivo.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("com.solrivo.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solrivo.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio579970_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solrivo.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio579970_PlaylistManager.buildLoadIntent(this,
                                "Audio579970_playlist.json");
                        playIntent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent(
                                        "com.solrivo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.solrivo.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.solrivo.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio579970");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // autoplay off; otherwise the bound service starts it directly.
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.solrivo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.solrivo.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.solrivo.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(track.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio579970");
                break;
            case 16: // pause
                // Pause, stop and rewind act only when the row is the current track of the
                // playlist the service is playing; startPosition 0 and auto-resume off keep the
                // next start from resuming at an old point.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            case 18: // rewind
                boolean notify = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(index), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getItemUri(index), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete download
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.solrivo.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.solrivo.extra.FROM_URI",
                                    track.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    //endregion Create/Delete Options menu/context menu

    //region Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes equal the context-menu groups: 1 ringtone, 2 notification, 3 alarm, with 3
        // mapped to setAsRingtone type 4. Pending values are cleared afterwards whatever the
        // outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackRequest, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackRequest, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackRequest, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingTypeRequest = -1;
        pendingTrackRequest = -1;
    }

    /**
     * Remembers the choice, then checks storage permission. Without it, a rationale dialog or a
     * direct request is shown and the method returns; the answer arrives in
     * onRequestPermissionsResult. With it, the sound is set at once.
     */
    private void checkPermissionThenSet(int type, final int index) {
        String rationale;

        pendingTypeRequest = type;
        pendingTrackRequest = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                rationale = getString(
                        R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending menu group, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Audio579970.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingTypeRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingTypeRequest = -1;
                                        pendingTrackRequest = -1;
                                        break;
                                    default:
                                        pendingTypeRequest = -1;
                                        pendingTrackRequest = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingTypeRequest = -1;
                                pendingTrackRequest = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
                return;
            }
        }

        // request codes 1-3 map to ringtone, notification sound and alarm types
        switch (type) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
        }

        pendingTypeRequest = -1;
        pendingTrackRequest = -1;
    }

    /**
     * Remembers the choice and asks the user to open the system screen for writing settings; the
     * return arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettings(int type, final int index) {
        pendingTypeRequest = type;
        pendingTrackRequest = index;

        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solrivo"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingTypeRequest = -1;
                                pendingTrackRequest = -1;
                                break;
                            default:
                                pendingTypeRequest = -1;
                                pendingTrackRequest = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTypeRequest = -1;
                        pendingTrackRequest = -1;
                    }
                });
    }
    //endregion Permissions

    //region Private methods
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // When write access was granted, the remembered choice continues through the storage
            // permission check; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingTypeRequest != -1 && pendingTrackRequest != -1) {
                    checkPermissionThenSet(pendingTypeRequest, pendingTrackRequest);
                }
            } else {
                pendingTypeRequest = -1;
                pendingTrackRequest = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * One listener handles both buttons, switching on which button was pressed; cancelListener
     * covers back presses and touches outside.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Seeds the manager with a bare playlist carrying the fixed id and current modes, then starts
     * EXPAND with the resource array ids and the save file name. The result returns as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander builder;

        intent = new Intent("com.solrivo.Audio579970.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio579970_PlaylistManager.class);

        builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio579970/playlist_10";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio579970_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio579970_track_files);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio579970_track_titles);
        intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio579970_track_descriptions);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio579970_track_types);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio579970_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.solrivo.Audio579970.PlaylistManager.action.SAVE",
                null,
                this,
                Audio579970_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio579970_playlist.json");

        // The playlist is passed through the manager's static holder before the SAVE command
        // starts, so the service finds it when it runs.
        Audio579970_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void startPlaylistLoad(long maxAge) {
        // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent intent = new Intent("com.solrivo.Audio579970.PlaylistManager.action.LOAD",
                null,
                this,
                Audio579970_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio579970_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    // hands the loaded playlist to the service, carrying over its current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        Playlist serviceQueue;
        int currentPosition;
        AudioItem existingTrack;

        // When the service's queue equals the current playlist, only the playback state is copied.
        // When it is a different playlist entirely, nothing is handed over. Otherwise the loaded
        // playlist's cursor is moved to the service's current track, found by item or by URI; for
        // instance a track at queue index 3 that sits at index 1 in the loaded list sets index 1.
        if (audioService != null && loadedPlaylist != null) {
            serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.prepare();
                if (!serviceQueue.isEqualTo(playlist)) {
                    if (!serviceQueue.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    currentPosition = serviceQueue.getCurrentIndex();
                    // The queue's own index is trusted only when the item there matches the
                    // service's current item.
                    if (currentPosition == -1
                            || !AudioItem.areSame(serviceQueue.getItem(currentPosition),
                            audioService.getCurrentItem())) {
                        // find the service's current track in the loaded playlist
                        existingTrack = audioService.getCurrentItem();
                        if (existingTrack != null) {
                            currentPosition = loadedPlaylist.indexOf(existingTrack);
                            if (currentPosition == -1) {
                                currentPosition = loadedPlaylist.indexOfUri(existingTrack.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentPosition)) {
                        loadedPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service has no queue yet, so a freshly bound service receives
            // the loaded playlist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshAdapter() {
        // Creates the adapter on first use or swaps the playlist into the existing one, restores
        // the scroll position, then handles autoplay. Autoplay runs only when the service is
        // stopped or paused on another playlist, so existing playback of this list is not
        // restarted.
        AudioListAdapter adapter;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio579970));
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playingCurrent;

            if (autoPlayTrack >= 0) {
                playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            } else {
                // Without autoplay work the method returns early and autoPlayPending is left as it
                // was.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void saveScrollPosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        int index;

        if (layoutManager != null) {
            // The first fully visible row is saved; -1, reported when no row is fully visible, is
            // stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences uses this activity's own file, apart from the mode preferences in
            // getPrefs.
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // A missing saved index scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int index;

        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks storage, the playlist, the index, that the item is not a live stream, and telephony
     * for the ringtone type (1), then passes the item, its folder and the type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsRingtone(int position, int type) {
        Intent intent;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the sound types used by setAsRingtone, 1, 2 and 4, to their display names; any other
     * value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int titleId;

        switch (type) {
            case 1:
                titleId = R.string.ringtone;
                break;
            case 2:
                titleId = R.string.notification_sound;
                break;
            case 4:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    private void showRefreshSpinner() {
        // Before the refresh item exists the request is only recorded in progressRunning; once the
        // spinner is actually shown the flag goes back to false.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call. While the service plays this playlist, the
        // bar's maximum is the duration, a position of -1 shows as 0:00, and user drags seek the
        // service. Otherwise the bar is disabled and reset, and the title shows "no track".
        int position;
        int duration;
        String positionText, durationText;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's text replaces the title only when none is cached or it still
                    // shows the placeholder, so an error message already shown stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // update elapsed time text
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    // update total time text
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTime(durationText);

                    // update progress
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressRunnable keeps rescheduling
                        // itself only while the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                positionText = durationText = "0:00";
                setCurrentTime(positionText);
                setTotalTime(durationText);

                setTrackTitle(getString(R.string.no_track));
                resetBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the pause blink and forces the elapsed time visible, so a blink stopped mid-cycle does
     * not leave the time hidden. It relies on the cached time view and does nothing before that
     * view is found.
     */
    private void resetBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; otherwise the shared toast's text is replaced and
        // shown again.
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Moves the local cursor, reads the item from the adapter and, when the service is bound,
     * hands it this playlist with auto-resume off and sends the play command for that index.
     * Without the bind flag, the same intent is also used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem track;
        AudioListAdapter adapter;
        Intent intent;

        adapter = (AudioListAdapter) recyclerView.getAdapter();
        track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.solrivo.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next title update look it up afresh.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    //endregion Private methods

    //region Broadcast receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved modes, sync it into the service, redraw the list and icons; LOADED also saves it and
     * refreshes the controls, EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean switchQueueToLoaded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            if ("com.solrivo.Audio579970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because it compares the service's
                // queue against the playlist that was shown until now.
                switchQueueToLoaded = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio579970_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (switchQueueToLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrent()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.solrivo.Audio579970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solrivo.Audio579970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                switchQueueToLoaded = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio579970_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (switchQueueToLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.solrivo.Audio579970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solrivo.Audio579970.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status text matches no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion Broadcast receivers

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the bound service, refreshes the controls and starts the blink when this playlist
        // is paused. It then adopts the service's queue when it is the same playlist, or hands
        // over ours when the service has none, and finally plays any pending autoplay track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            // get service
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;

            // initialize UI
            updateSeekBar();

            if (audioService != null) {
                if (isPlayingCurrent()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            // adopt the service's playlist if it is the same one, otherwise hand ours over
            Playlist serviceQueue;
            if (playlist != null && audioService != null) {
                serviceQueue = audioService.getPlaylist();
                // A non-empty queue holding a different playlist is left alone, so connecting
                // never interrupts another list's playback.
                if (serviceQueue != null && serviceQueue.size() != 0) {
                    if (playlist.isSamePlaylist(serviceQueue)) {
                        playlist = serviceQueue;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service is told which cache file to use and loads this screen's
        // cache data.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            // cache service
            audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
            cacheBound = true;

            // select the cache file
            audioCacheService.selectCache("audio_cache.dat");

            // load the cache
            audioCacheService.loadCache("Audio579970_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoAction = null;
        }
    };

    // toggles the elapsed time view while paused
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        // Each run flips the elapsed-time view between visible and invisible, producing the blink
        // shown while playback is paused.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        // Copies the service position into the bar and label, then reposts itself after 1000 ms
        // while the service is playing. A position of -1 sets the bar to -1, which the progress
        // bar clamps to 0, and shows 0:00.
        @Override
        public void run() {
            int position;
            String positionText;

            if (audioService != null) {
                if (seekBar != null) {
                    // update elapsed time text
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    // continue if we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

}
