/*
 * Shows a playlist of audio tracks with transport controls, while playback runs in a bound
 * AudioService that reports through in-process LocalBroadcastManager broadcasts.
 * Audio591083_PlaylistManager loads, expands or saves the playlist: the activity starts it with an
 * intent, both sides swap the Playlist through its static shared slot, and a broadcast to
 * PlaylistManagerReceiver signals completion. Bindings and receivers exist only between onStart
 * and onStop, so service fields are often null and are tested before use. Long-press actions set
 * sounds after permission checks, share, manage cached downloads or open a track-info dialog fed
 * by background tasks. Shuffle and repeat persist in shared preferences.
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
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row-click and row-context-menu callbacks,
 * so onClick, onItemClick and onCreateContextMenu receive all user input from the controls and the
 * list. The class keeps two views of the playlist in step, its own field and the service's copy,
 * and most handlers below touch both.
 */
public class Audio591083 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentReachability activityChecker = new AndromoActivity.ParentReachability();
    /**
     * Last swatch color reported by onToolbarSwatchReady that was not -1; it is painted behind the
     * music controls.
     */
    private int toolbarSwatch;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view cannot be found.
     * updatePlaybackUi and the service receiver compare it with the no_track string to decide
     * whether a real title is showing, and it survives recreation through the instance state.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and set to null only in onDestroy, so it is null
     * before the first connection and keeps its last value after unbinding; callers test it before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service reference when bound; the cache actions in onContextItemSelected fall back to
     * sending intents to AudioCacheService while this is null, and isCachedFileAvailable reports
     * false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache flags; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog layout, inflated in onCreateDialog and read again by
     * onPrepareDialog to fill it and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields from here down are written by showTrackInfo on the main thread,
     * rendered by onPrepareDialog for dialog 2, and round-trip through the instance state so the
     * dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null from the context-menu request until
     * showTrackInfo or a failed asset open clears it, and saved as a parcelable so onCreate can
     * tell that a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    LoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata query failed; isNewBadHtml compares against it so
     * the same stream is not queried again. Being volatile, a write is visible to any thread that
     * reads the field afterwards.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the tracks must be built by the playlist manager; it
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0; it is cleared after it
     * fires and reset to false in onCreate.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view is swapped for a progress spinner while the manager
     * expands the playlist; null until the options menu is created, and null when the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was wanted before refreshMenuItem existed; onCreateOptionsMenu
     * reads it and starts the spinner then. It is also saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; it guards the filling
     * of dialog 2 and decides whether onSaveInstanceState reads the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * so both sides then share one object, and the playlist-manager broadcasts replace it with the
     * loaded or expanded list.
     */
    private Playlist playlist;
    private CacheEntry cacheEntry;
    /**
     * The view fields below are found lazily by id and cached; onStop sets trackTitleView and
     * seekBar to null so the next lookup runs against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id for the app name used in share text; -1 means not yet resolved, and onCreate
     * fills it from AppInfo.getAppId.
     */
    int appNameRes = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry a sound request (1 ringtone, 2 notification, 3
     * alarm) and its list row across the confirm dialogs, the system settings screen and the
     * permission callback; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3 so
     * onActivityResult can tell the settings return apart.
     */
    private final static int WRITE_SETTINGS_CODE = 50;
    /**
     * One Toast reused by showToast, so a new message updates it instead of stacking another toast
     * behind it.
     */
    private Toast toast = null;
    /**
     * accentColor and accentTint keep these initial values until applyToolbarColors runs at the
     * end of onCreate. The accent colors play, pause, previous, next and the time labels; the tint
     * colors the shuffle and repeat indicators in their inactive state.
     */
    private int accentColor = -536870913;
    private int accentTint = -536870913;
    /**
     * serviceBound is set by onServiceConnected; serviceBinding marks a bind already requested so
     * onStart does not issue a second bindService. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches gate the ringtone, notification, alarm and share entries of the context menu
     * and the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase for titleBlinker, flipped on every tick.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; dialog and
     * track-info work is routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Row to play once the service is connected, taken from the launch intent's "AutoPlayTrack"
     * extra on a fresh start; -1 means none, and it is reset after use so the track starts only
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks for the AudioService binding requested in onStart or playTrack. On connect the
     * controls are refreshed, the two playlists are reconciled and a pending auto-play or refresh
     * may start a track.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object; the result is tested for null
            // before the playlist work below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes seek bar, time labels and buttons as soon as the service is known, before
            // the playlist reconciliation below.
            updatePlaybackUi();
            isVerbose();
            // If this playlist was left paused, the blinking of the time label restarts so the
            // paused state is visible again.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // isCachingEnabled returns false, so auto-resume is switched off here and in
                    // the adoption branch below.
                    audioService.setAutoResume(isCachingEnabled());
                }
                else
                {
                    // Only the same playlist is adopted; when the service already holds a
                    // different one, it is left untouched and this activity keeps its own copy.
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        // Adopt the service's playlist.
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        // Rebinds the list to the adopted instance so the rows read the service's
                        // current index and state.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                }
                isCachingEnabled();

                // An auto-play request from the launch intent takes priority over refreshPending;
                // both are cleared so neither fires again from refreshList.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Callbacks for an AudioCacheService binding. On connect the shared cache file
     * "audio_cache.dat" is selected and then this screen's "Audio591083_cache.dat" is loaded, in
     * that order; on disconnect cacheEntry is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef
                    .get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio591083_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheEntry = null;
            isCachingEnabled();
        }

    };

    // Fixed debug switches; each always returns the same value.
    private static boolean isUiUpdateEnabled()
    {
        return true;
    }

    private static boolean isVerbose()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    /**
     * Builds the share sentence for one item. With a title, any non-empty album, artist and year
     * follow in parentheses, joined by ", ", and a shareable uri is appended after a space;
     * without a title the uri alone is used. Example: title "Song", no album, artist "Ann", year
     * "1999" gives "Song (Ann, 1999)". The result always passes through the listening_to format,
     * so a null item yields that format applied to an empty string.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String listeningToText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The uri is added only when the item reports a shareable uri, and the space is
                // inserted only after non-empty text.
                if (audioItem.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listeningToText = title;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    listeningToText = audioItem.uri;
                }
            }
        }
        listeningToText = getString(R.string.listening_to, listeningToText);
        return listeningToText;
    }

    /**
     * Second step of setting a sound, reached once write-settings access is confirmed. The request
     * is stored first so the dialog listeners and onRequestPermissionsResult can finish it. If
     * storage permission is missing, it is requested directly, or after a confirm dialog when
     * shouldShowRequestPermissionRationale says an explanation is due; declining or cancelling
     * that dialog clears the pending request. If the permission is already held, the sound is set
     * at once.
     */
    private void requestStoragePermission(final int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored code, so the answer reaches
                                // onRequestPermissionsResult under the same code 1, 2 or 3, which
                                // maps it back to a sound type and reads pendingItemIndex for the
                                // row.
                                ActivityCompat.requestPermissions(Audio591083.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new
                                String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes map 1 to ringtone, 2 to notification and 3 to alarm, matching the context-menu
            // groups and onRequestPermissionsResult; any other code sets nothing but still clears
            // the pending state.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
     * PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.solrivo.Audio591083.PlaylistManager.action.LOAD",
                null, this, Audio591083_PlaylistManager.class);
        loadIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio591083_playlist.json");
        loadIntent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Final step of a track-info lookup, called by the callback handlers and by the early exits of
     * onPrepareDialog. It clears the task and item at once, so a later save of instance state no
     * longer records a pending lookup, then on the main thread closes progress dialog 3, fills the
     * trackInfo fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info, final MediaInfo tags)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastText = "";
                    // TrackInfo.empty() is compared by identity; only a real result adds the
                    // stream title and the listener statistics. Example: stream title "Live Set"
                    // gives the item title, two line separators, then "Live Set".
                    if (info != null && info != TrackInfo.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; the listener counts and
                        // bitrate follow on separate lines joined by the platform line separator.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate,
                                info.bitrate)
                                ;

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come from a sound's tags. A stream has none, so
                    // those sections stay hidden in the dialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle indicator: sequential shows the plain icon in the tint, shuffle keeps the
     * current drawable in the accent color, and any other mode gets the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentTint;
                    break;
                }
                case SHUFFLE:
                {
                    color = accentColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
     * the icon, persists the mode name under "PLAYLIST_MODE" and shows the toast if one is given.
     * The options menu passes null, so menu changes are silent while the indicator button
     * announces them.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
        {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // When onServiceConnected adopted the service's instance, both fields hold the
                    // object shuffled above; a service list whose order already matches ours is
                    // not shuffled a second time.
                    if (!svcPlaylist.hasSameOrder(playlist))
                    {
                        svcPlaylist.shuffle();
                    }
                }
                else
                {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to storage before returning.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat state: off uses the plain icon in the tint, one track uses the repeat-one
     * icon in the accent, all tracks uses the plain icon in the accent; unknown modes get the off
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentTint;
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Sends the repeat mode to the service first, then to the activity's playlist, updates the
     * icon and persists the name under "REPEAT_MODE", the key getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead, so callers clear their pending state in both
     * places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        Dialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is working on this
     * playlist, so another screen's playback leaves the play button visible here.
     */
    private void updateControls(boolean playing)
    {
        boolean isPlaying = false;
        if (playing && isPlayingThisPlaylist())
        {
            isPlaying = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the cached file exists at the path the cache service reports.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last failed stream; a null uri gives false,
     * which makes onPrepareDialog skip the stream query and show empty info.
     */
    private boolean isNewBadHtml(String badHtml)
    {
        boolean ok = badHtml != null;
        if (ok)
        {
            ok = !badHtml.equals(lastBadHtml);
        }
        return ok;
    }

    /**
     * First step of setting a sound when the app cannot yet write system settings. A confirm
     * dialog explains the need; OK opens the system screen for this package with
     * WRITE_SETTINGS_CODE, and onActivityResult continues with the storage permission. Cancel,
     * back or any other button clear the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solrivo"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. Callers
     * pass the field itself, so isEqualTo compares the service's list with the new one. If the
     * service holds a different playlist, it is left alone. Otherwise the service's index is kept
     * while it still points at the service's current item; if not, that item is looked up in the
     * new list by identity, then by uri. Example: the stale index no longer matches, and the new
     * list has the playing uri at 4, so 4 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo(playlist))
                {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which simply installs the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; the Toast is created on first use with short duration and reused
     * afterwards.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives accentColor and accentTint and paints the controls. An argument of -1 means no
     * computed color, so the toolbar theme's primary color is used; any other value is taken as
     * is. The tint starts equal to the accent and is replaced by the toolbar theme's secondary
     * color when that theme resolves; only the shuffle and repeat indicators use it.
     */
    private void applyToolbarColors(int computedAccentColor)
    {
        if (computedAccentColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else
        {
            accentColor = computedAccentColor;
        }
        accentTint = accentColor;
        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Validates a sound request and hands it to SetRingtoneService. Checks run in order: external
     * storage mounted, playlist present, index valid, item not a live stream, and for ringtones
     * only, a phone radio; each failure shows a long toast, most naming the sound type. The
     * service receives the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            String message = Audio591083.this.getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(Audio591083.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(Audio591083.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex))
        {
            audioItem = playlist.getItem(itemIndex);
        }
        if (audioItem != null)
        {
            if (audioItem.type.isLiveStream())
            {
                String err = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType));
                Toast.makeText(Audio591083.this, err, Toast.LENGTH_LONG).show();
                return;
            }
            // A device without telephony can still take notification and alarm sounds; only the
            // ringtone type is refused.
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                String err = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(Audio591083.this, err, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM",
                    audioItem);
            intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
            startService(intent);
            return;
        }
        String message = getString(R.string.error_could_not_get_selected_item);
        Toast.makeText(Audio591083.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Return from the system write-settings screen. If access was granted and a request is still
     * pending, the chain continues with the storage permission; if not, the pending request is
     * dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts playback of one row. The index is set on the activity's playlist and the item is
     * taken from the adapter; without an item or a service nothing is sent. The whole playlist
     * goes to the service and the play action is sent through startService with TRACK_INDEX, so
     * the service keeps running independently of the binding.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(itemIndex);
        }
        if (audioItem == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.solrivo.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // fetch the service's now-playing text.
            trackTitleView = null;
            // An unbound service is bound now and onServiceConnected refreshes the screen; a bound
            // one is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whatever the
     * playback state; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing = false;
        if (audioService != null && playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                playing = true;
            }
        }
        return playing;
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row index, so onContextItemSelected can act without other state. An invalid
     * index adds nothing; a null item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Add 'Get Track Info' item.
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasPhoneService())
            {
                // Add 'Set as Ringtone' item.
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                // Add 'Set as Notification Sound' item.
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                // Add 'Set as Alarm Sound' item.
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                // Add 'Share' item.
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio591083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId = 0;
        String name = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        if (resId != 0)
        {
            name = this.getString(resId);
        }
        return name;
    }

    /**
     * Dispatches long-press actions by group id, with the row index as item id; an item id of -1
     * or an unknown group goes to the superclass, while every handled group returns true. Groups 1
     * to 3 set a sound, 4 shares, 6 opens track info, and 11 to 19 play, download, cancel, pause,
     * stop, rewind or delete cached files for the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is settled first; requestStoragePermission is
                        // reached directly or after the settings screen returns through
                        // onActivityResult.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        String listeningToText = "";
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                listeningToText = buildListeningText(audioItem);
                                // When buildListeningText gives an empty string, the app name is
                                // shared instead.
                                if (listeningToText.length() == 0)
                                {
                                    String app = AppInfo.getAppName(this, appNameRes);
                                    listeningToText = getString(R.string.listening_to, app);
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            }
                            else
                            {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio591083.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(Audio591083.this, message, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Storing the item before showDialog(3) lets onPrepareDialog find it
                            // and start the lookup that fits its kind.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only remote, non-live tracks are downloaded. pendingPlay travels with
                        // the download request as its autoplay action and asks AudioService to
                        // play this row of this playlist.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; intents differing only in extras would otherwise map to an
                            // existing PendingIntent and keep its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.solrivo.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.solrivo.extra.TRACK_INDEX",
                                    index);
                            playIntent.putExtra("com.solrivo.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.solrivo.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio591083_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.solrivo.extra.TITLE",
                                        title);
                            }
                            // The play request also carries a PendingIntent that loads this
                            // playlist's file, next to the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Audio591083_PlaylistManager.createLoadIntent(this,
                                    "Audio591083_playlist.json");
                            playIntent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null)
                            {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes out as a DOWNLOAD intent carrying the autoplay
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solrivo.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.solrivo.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT",
                                            pendingPlay);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio591083");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // Download without playback, by intent when the cache service is not
                            // bound.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrivo.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.solrivo.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the request is ignored.
                    if (this.playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }

                    }
                    break;
                }
                case 14:
                case 15:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio591083");
                    break;
                }
                case 16:
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; otherwise nothing is sent, yet the item still counts as
                    // handled.
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18:
                {
                    // Rewinds the row: the current track is seeked to 0, and with a bound cache
                    // service the stored progress is reset for any row; the list redraws only when
                    // something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean notifyDataChanged = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                String itemUri = playlist.getItemUri(index);
                                audioCacheService.setItemProgress(itemUri, 0);
                            }
                            notifyDataChanged = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                String itemUri = playlist.getItemUri(index);
                                audioCacheService.setItemProgress(itemUri, 0);
                                notifyDataChanged = true;
                            }
                        }
                        if (notifyDataChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Deletes the cached copy, by intent when the cache service is not bound.
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.solrivo.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrivo.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the text even when the view is missing, so statusText always holds the last requested
     * title.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        String name = "Audio".toLowerCase() + "_event";
        return name;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A Playlist built
     * with only the id, the saved modes and the owner class goes into the manager's shared slot
     * first, then the EXPAND intent names the arrays and asks for a save afterwards. The refresh
     * spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solrivo.Audio591083.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio591083_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio591083/playlist_17";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist pl = expander.build();
        Audio591083_PlaylistManager.setSharedPlaylist(pl);

        intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591083_track_files);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591083_track_titles);
        intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591083_track_descriptions);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591083_track_types);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio591083_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshItem();

    }

    /**
     * Shows the current playlist, creating the adapter on first use and rebinding it later, then
     * restores the saved scroll position. With a playlist and a service, a pending auto-play or
     * refresh starts only when the service is stopped, or paused on another playlist, so a track
     * already playing here is not restarted. The auto-play index and refreshPending are cleared
     * whether or not playback started.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio591083);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            refreshPending = false;
        }
    }


    /**
     * Mode settings live in a named file, separate from the activity-private file that
     * getPreferences uses for the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(
                "com.solrivo.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * Saved preferences win: loadRepeatMode returns a value whenever preferences are available,
     * defaulting to OFF, so the playlist, service and OFF fallbacks apply only when it returns
     * null. getShuffleMode follows the same order with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode result = Playlist.RepeatMode.valueOf(modeValue);
            mode = result;
        }
        return mode;
    }

    /**
     * Same pattern for shuffle, defaulting to SEQUENTIAL when the key is absent.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String shuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            final Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf(shuffleMode);
            shuffle = result;
        }
        return shuffle;
    }


    /**
     * Scrolls to the row index saved by saveListPosition, or 0 when none is stored.
     */
    private void restoreListPosition()
    {
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index.
     */
    private void saveListPosition()
    {
        int index = 0;
        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Redraws both indicators from the resolved modes.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityChecker.isReachable(this, "material");
    }

    /**
     * Before Android M this always returns true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            has = Settings.System.canWrite(this);
        }
        return has;
    }

    /**
     * Reports false only when the telephony service exists and reports PHONE_TYPE_NONE; a missing
     * service counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null)
        {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Handles the transport and mode buttons. Play hands the whole playlist to the service and
     * starts at its current index, or 0 without a playlist; pause and stop need a service and send
     * nothing without one.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent = null;
            int id = view.getId();
            switch (id)
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.solrivo.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.solrivo.extra.PLAYER_TYPE",
                                0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio591083");
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // isPlayingThisPlaylist is true only with a service, so audioService is
                    // non-null in this branch. When the service holds another playlist or none,
                    // only this playlist's cursor moves and the list redraws, without playback.
                    boolean isCurrent = isPlayingThisPlaylist();
                    if (isCurrent)
                    {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            String err = getString(R.string.error_no_playlist);
                            Toast.makeText(Audio591083.this, err, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    boolean isCurrent = isPlayingThisPlaylist();
                    if (isCurrent)
                    {
                        intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            String err = getString(R.string.error_no_playlist);
                            Toast.makeText(Audio591083.this, err, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between sequential and shuffle; any mode other than SEQUENTIAL turns
                    // shuffle off.
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    switch (shuffle)
                    {
                        case SEQUENTIAL:
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                            break;
                        case SHUFFLE:
                        default:
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat)
                    {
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
    }

    /**
     * Row taps play that row; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio591083");
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; read-only media counts
     * as unmounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Puts the spinner in the refresh item, or records the wish in startProgressWhenReady when the
     * menu item does not exist yet.
     */
    private void showRefreshItem()
    {
        boolean startWhenReady = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the normal refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs seek bar, times, title and buttons with the service. The seek bar is looked up again
     * each call, and without it nothing changes. When the service is absent or on another
     * playlist, everything resets to 0:00 and no_track and the list redraws. Otherwise the bar
     * range is the duration, a position or duration of -1 shows 0:00, and while playing
     * progressUpdater is scheduled one second out.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when nothing meaningful is shown, so a status or error
            // message set by the receivers survives a refresh.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
            {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int position = audioService.getPosition();
            String playPosition = "0:00";
            if (position != -1)
            {
                seekBar.setProgress(position);
                playPosition = TimeFormat.format(position);
            }
            else
            {
                seekBar.setProgress(0);
            }
            setCurrentTime(playPosition);
            int duration = audioService.getDuration();
            String fileDuration = "0:00";
            if (duration != -1)
            {
                fileDuration = TimeFormat.format(duration);
            }
            setTotalTime(fileDuration);
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // Only user drags seek, and only when this playlist is the service's; the time label
        // follows the drag either way, and programmatic setProgress calls are filtered out by the
        // fromUser test.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

        });
        updateControls(audioService.isPlaying());
    }

    /**
     * Puts the current playlist into the manager's shared slot first, so the manager finds it when
     * it handles the SAVE intent for the playlist file.
     */
    private void savePlaylistToManager()
    {
        Intent intent = new Intent("com.solrivo.Audio591083.PlaylistManager.action.SAVE",
                null, this, Audio591083_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio591083_playlist.json");
        Audio591083_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each tick flips the current-time label between visible and invisible; it is started for the
     * paused state and stopped by stopTitleBlink or onDestroy.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Acts only once the time label has been found; the label is left visible.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null)
        {
            if (currentTimeView != null)
            {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls the service once per second while it plays; the chain ends when playback stops, and
     * does nothing further once onStop has set seekBar to null. A position of -1 is written to the
     * bar as is and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String playPosition = TimeFormat.format(position);
                    setCurrentTime(playPosition);
                }
                else
                {
                    seekBar.setProgress(position);
                    String playPosition = "0:00";
                    setCurrentTime(playPosition);
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                isVerbose();
            }
        }
    };

    /**
     * Applies service broadcasts to the controls. Broadcasts are ignored unless the service holds
     * this playlist, so another screen's playback leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrent = isPlayingThisPlaylist();
            if (!isCurrent)
            {
                return;
            }
            if ("com.solrivo.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.solrivo.extra.STATE");
                intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws for
                // anything else.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                switch (currentState)
                {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updateControls(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused:
                    {
                        updateControls(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // A stop zeroes the position and blanks a real title, but leaves the no_track
                    // text in place.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        isUiUpdateEnabled();
                        updatePlaybackUi();
                        updateControls(true);
                        stopTitleBlink();
                        break;
                    }
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position defaults to 0 when the extra is absent.
                    final int seekPosition = intent.getIntExtra(
                            "com.solrivo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                else
                {
                    isVerbose();
                }
            }
            else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra(
                        "com.solrivo.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text is blanked while the service is
                // stopped and a real title is showing.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do on a track change.
            }
            else if ("com.solrivo.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.solrivo.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }

    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's one,
     * with the saved repeat and shuffle modes laid over it, is synced into the service and shown;
     * a loaded one is also saved back. A failed load triggers expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.solrivo.Audio591083.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded)
            {
                // updateService stays true only when the service exists and either has no playlist
                // or holds this one, which also keeps audioService non-null where it is used
                // below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591083_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null)
                {
                    // The modes are applied after adoption, so saved preferences override whatever
                    // the loaded file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The merged playlist is written back through the manager.
                    savePlaylistToManager();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isUiUpdateEnabled();
                    updatePlaybackUi();
                    isVerbose();
                    // A paused track on this playlist restarts the blink of the time label.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                    isCachingEnabled();
                }
                return;
            }
            if ("com.solrivo.Audio591083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // When no playlist could be loaded, it is rebuilt through expansion.
                expandPlaylist();
                return;
            }
            if ("com.solrivo.Audio591083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio591083_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }
                // The spinner is hidden whether or not an expanded playlist arrived.
                hideRefreshItem();
                return;
            }
            // Only the ERROR broadcast reaches the status check; PLAYLIST_SAVED leads to no
            // action.
            if (!"com.solrivo.Audio591083.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.solrivo.Audio591083.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String status = intent.getStringExtra(
                        "com.solrivo.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status string must be a PlaylistStatus name. ERROR_EXPANDING stops the
                    // spinner; other statuses leave the UI as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }


    /**
     * Reconciles each playlist item's cache record with the files on disk, the network conditions
     * and the service's playback, off the main thread. The activity field is read without a check,
     * so it must be assigned before execute. A cached flag survives only when caching is allowed
     * and its file exists; a DOWNLOADED record becomes cached if its file exists, otherwise it
     * resets to NONE. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio591083 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // wifiConn decides whether cached files are kept and used; anyConn decides whether
                // queued downloads start.
                boolean wifiConn = NetworkState.isCachingEnabled();
                boolean anyConn = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isCurrent)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service holds another playlist, isCurrent is false, so the
                        // isCurrentItem result never matters below.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasCacheItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                if (!(wifiConn && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (wifiConn && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued remote, non-live items start downloading when downloads are
                            // allowed.
                            if (anyConn && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A record left PLAYING or STREAMING for any item other than the
                                // service's current one on this playlist goes back to STOPPED.
                                if (!isCurrent || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The service's current item is marked STREAMING, PLAYING or PAUSED from
                        // the service's live state; a stopped service leaves the record as it is.
                        if (isCurrent && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached and DOWNLOADED reconciliation runs;
                    // records in other states are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasCacheItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                if (wifiConn && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (wifiConn && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; the list redraws only when something
            // changed and the task was not cancelled.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.solrivo.SetRingtoneService.RINGTONE_SET"
                    .equals(action))
            {
                "com.solrivo.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained for a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        Object oldInstance = super.onRetainCustomNonConfigurationInstance();
        return oldInstance;
    }

    /**
     * Builds the screen in a fixed order: the controls stub is inflated before the buttons are
     * looked up, listeners are attached, the list is set up, saved state is restored, and only
     * then is the playlist obtained. If the manager is already loading or expanding, no new
     * request is made and its broadcast will deliver the list; otherwise an expandable playlist is
     * loaded from file and a fixed one is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591083_activity_title);
        // Inflating the stub puts the music controls into the layout, so the findViewById calls
        // below can find the buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1)
        {
            appNameRes = AppInfo.getAppId(this);
        }
        boolean trackMissing = false;
        if (savedInstanceState != null)
        {
            // The keys read here match those written in onSaveInstanceState, including
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackMissing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // A request already in progress will broadcast its result, so none is started; when
        // restoring, the expandable flag comes from the saved state.
        if (Audio591083_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591083_track_types,
                        R.array.Audio591083_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio591083_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591083_track_types,
                    R.array.Audio591083_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is one day; a restored info dialog or an interrupted lookup forces
                // maxAge 0.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackMissing)
                {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A fixed playlist is built from the resource arrays on the spot and shown without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio591083/playlist_17";
                Playlist.PlaylistExpander expander2 = expander.fromResources(this,
                        R.array.Audio591083_track_files,
                        R.array.Audio591083_track_titles,
                        R.array.Audio591083_track_descriptions,
                        R.array.Audio591083_track_types);
                expander2.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 selects the theme colors; onToolbarSwatchReady recolors later when a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Binds to AudioService unless a bind is done or requested, and registers the three receivers
     * on the local broadcast manager, each only if not already registered; onStop undoes both. The
     * final updatePlaybackUi refreshes the controls from whatever service reference is already
     * held.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.solrivo.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.solrivo.Audio591083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.solrivo.Audio591083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.solrivo.Audio591083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.solrivo.Audio591083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.solrivo.Audio591083.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views so nothing updates the
     * screen while it is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio591083_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistToManager();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; titleColor goes to
     * applyToolbarColors, where -1 again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatch = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Remembers the scroll position, player state and current track before the screen goes
        // away.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any metadata lookup and the blinker before the activity is torn down;
        // audioService is dropped here, not in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        // Coming back after a stop, an expandable playlist is refreshed from the manager's last
        // status: EXPANDED re-runs the expansion, SAVED reloads the file with a one-day age limit,
        // and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio591083_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Completes a sound request with the row stored in pendingItemIndex when the first result
        // is a grant; codes other than 1 to 3 go to the superclass. The pending request is cleared
        // in every case.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the current shuffle and repeat modes before the menu
        // shows.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode.equals(Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track-info state so dialog 2 can be rebuilt with the same text. The scroll
        // offset is read from the dialog only while it is showing; otherwise it is not written and
        // restores as 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view2 = trackInfoView.findViewById(R.id.scrollview);
            if (view2 != null)
            {
                trackInfoScrollY = view2.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track-info view with an OK button; OK and cancel both clear
        // showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown during a lookup,
        // and cancelling it stops the task. Content is filled in onPrepareDialog, not here.
        Dialog dialog = null;
        DialogInterface.OnClickListener onClickListener = null;
        DialogInterface.OnCancelListener onCancelListener = null;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();

                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                pdialog.setOnCancelListener(onCancelListener);
                return pdialog;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills dialog 2 from the trackInfo fields, or starts the lookup behind dialog 3. Each
        // optional section of dialog 2 is shown with its heading and divider only when its text is
        // non-empty, and hidden otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView valueTv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (valueTv != null)
                    {
                        // A missing or empty title shows the track_has_no_title text.
                        String title = Audio591083.this.getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        valueTv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setText(trackInfoArtist);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setText(trackInfoAlbum);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setText(trackInfoYear);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setText(trackInfoShoutcast);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setText(trackInfoDescription);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            return;
                        }
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog's content has been laid out.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueTv != null)
                        {
                            valueTv.setVisibility(View.GONE);
                        }
                    }

                }
                else
                {
                    return;
                }
                break;
            case 3:
            {
                // Chooses the lookup from the item kind: live streams query stream metadata unless
                // that uri failed before, asset tracks read tags from the packaged file, and
                // everything else loads from its uri. Each result reaches showTrackInfo through a
                // callback handler.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            trackInfoItem = item;
                            StreamMetadataCallbackHandler streamCallback = new StreamMetadataCallbackHandler(item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                            return;
                        }
                        // A stream that failed before goes straight to the dialog with empty info.
                        showTrackInfo(item, TrackInfo.empty(), null);
                        return;
                    }
                    trackInfoItem = item;
                    TrackMetadataCallbackHandler metadataCallback = new TrackMetadataCallbackHandler(item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Assets live under the playlist folder when one is set; folder
                            // "sounds" and uri "bell.mp3" open "sounds/bell.mp3".
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] {fd});
                            return;
                        }
                        catch (IOException e)
                        {
                            // A missing asset still opens the dialog, with empty info, posted to
                            // the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo.empty(), null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    ChannelLoadTask channelTask = new ChannelLoadTask(metadataCallback);
                    trackInfoTask = channelTask;
                    channelTask.execute(new String[] {item.uri});
                    return;
                }
                // Without an item there is nothing to look up, so the progress dialog is removed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }

    }

    /**
     * Receives stream metadata results and turns them into messages handled on the thread that
     * created it, the main thread in onPrepareDialog, so showTrackInfo runs there. A TrackInfo
     * object in the message means success; any other object is the failing url.
     */
    final class StreamMetadataCallbackHandler extends Handler implements StreamMetadataTask.TrackInfoListener
    {
        AudioItem item;

        StreamMetadataCallbackHandler(final AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            // A failed query has already been handed on by onError.
            if (info != TrackInfo.empty())
            {
                obtainMessage(0, info).sendToTarget();
            }
        }

        @Override
        public void onError(final String url, final int code)
        {
            obtainMessage(0, url).sendToTarget();
        }

        @Override
        public void handleMessage(final Message msg)
        {
            if (msg.obj instanceof TrackInfo)
            {
                showTrackInfo(item, (TrackInfo) msg.obj, null);
            }
            else
            {
                // Remember the stream so it is not queried again.
                lastBadHtml = item.uri;
                showTrackInfo(item, TrackInfo.empty(), null);
            }
        }
    }

    /**
     * Same bridge for tag lookups of assets and other tracks: MediaInfo tags go to showTrackInfo
     * with empty stream info, so the dialog can show artist, album and year.
     */
    final class TrackMetadataCallbackHandler extends Handler implements DetailsCallback
    {
        AudioItem item;

        TrackMetadataCallbackHandler(final AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onDetails(final MediaInfo info)
        {
            // Message code 0 is the only kind; the object type decides the branch in
            // handleMessage.
            obtainMessage(0, info).sendToTarget();
        }

        @Override
        public void handleMessage(final Message msg)
        {
            if (msg.obj instanceof TrackInfo)
            {
                showTrackInfo(item, (TrackInfo) msg.obj, null);
            }
            else
            {
                showTrackInfo(item, TrackInfo.empty(), (MediaInfo) msg.obj);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, pins the share action to the toolbar when enabled, and keeps
        // the refresh item only when a refresh can happen. A spinner requested before the menu
        // existed is started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean superResult = super.onCreateOptionsMenu(inflater, menu, true);
        return superResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles toolbar and overflow actions; anything not marked handled also goes to the
        // superclass.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry always reports that there is no current track.
                String message = getString(R.string.no_current_track);
                Toast.makeText(Audio591083.this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the expansion rebuilds the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio591083");
                handled = true;
                break;
            }
            case R.id.share:
            {
                String text = "";
                // Share prefers the service's now-playing text and its item's shareable uri;
                // without a loaded track it describes this playlist's current item, and an empty
                // result falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.hasShareableUri())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int itemIndex = playlist.getCurrentIndex();
                        if (itemIndex != -1)
                        {
                            AudioItem item0 = playlist.getCurrentItem();
                            text = buildListeningText(item0);
                        }
                    }
                }
                if (text.length() == 0)
                {
                    String app = AppInfo.getAppName(this, appNameRes);
                    text = getString(R.string.listening_to, app);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (item.getItemId() == R.id.shuffle_mode_on)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }
                // Menu choices change the mode silently, unlike the indicator button; the item is
                // not marked handled here, so the superclass also sees it.
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat choices apply only with a playlist.
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                // Stop counts as handled even without a service, in which case nothing is sent.
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

}
