/*
 * Shows a list of audio tracks and drives playback by binding to AudioService and sending it
 * action intents. It mirrors the service's state, received as local broadcasts, into a seek bar,
 * time labels, play/pause buttons and a blinking paused indicator. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio580950_PlaylistManager, whose
 * broadcasts replace the shared playlist field and hand it to the service. Row and context-menu
 * actions cover playback, sharing, a track-info dialog fed by background metadata tasks, cache
 * downloads, and setting a track as ringtone, notification or alarm sound once permissions allow.
 * onStart binds the service and registers the receivers and onStop undoes both, so broadcast
 * updates only arrive between those two calls.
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
 * Acts as its own click, row-click and context-menu listener, which is why refreshList passes this
 * activity three times to the AudioListAdapter constructor.
 */
public class Audio580950 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  /**
   * Context-menu group IDs. Each menu item carries the track index as its item ID and one of these
   * as its group, and onContextItemSelected switches on the group to choose the action.
   * onCreateContextMenu adds only groups 6, 1, 2, 3 and 4.
   */
  private static final int CONTEXT_GROUP_RINGTONE = 1;
  private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXT_GROUP_SHARE = 4;
  private static final int CONTEXT_GROUP_SHOW_TRACK_INFO = 6;

  /**
   * Download, cache and playback groups, handled in onContextItemSelected with the same convention
   * of track index as item ID.
   */
  private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_GROUP_DOWNLOAD_ONLY = 12;
  private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_GROUP_PLAY = 14;
  private static final int CONTEXT_GROUP_PLAY_OFFLINE = 15;
  private static final int CONTEXT_GROUP_PAUSE = 16;
  private static final int CONTEXT_GROUP_STOP = 17;
  private static final int CONTEXT_GROUP_SET_POSITION = 18;
  private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

  /**
   * Managed-dialog IDs for showDialog. GET_TRACK_INFO_DIALOG is the spinner shown while metadata
   * is fetched; showTrackInfo removes it and opens SHOW_TRACK_INFO_DIALOG with the results.
   */
  private static final int SHOW_TRACK_INFO_DIALOG = 2;
  private static final int GET_TRACK_INFO_DIALOG = 3;

  /**
   * Request code for the system write-settings screen, matched in onActivityResult to resume a
   * pending sound assignment.
   */
  private static final int REQUEST_SETTINGS_ACCESS_ON = 50;
  /**
   * Sound kinds that also serve as request codes for requestPermissions, so
   * onRequestPermissionsResult can tell from the code alone which kind of sound to set. They must
   * stay distinct from each other.
   */
  private static final int SET_RINGTONE_PERMISSION_TYPE = 1;
  private static final int SET_NOTIFICATION_SOUND_PERMISSION_TYPE = 2;
  private static final int SET_ALARM_SOUND_PERMISSION_TYPE = 3;

  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
  private int toolbarColor;

  /**
   * -1 means not yet known; onCreate fills it from AppInfo.getAppId, and the share actions use it
   * to name the app when no track text is available.
   */
  int stationIndex = -1;
  /**
   * The sound kind and track index waiting on a permission step, carried across the confirm
   * dialogs, the system settings screen and the permission prompt. -1 in either means nothing is
   * pending, and the outcome handlers reset both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  /**
   * serviceBound becomes true only in onServiceConnected; bindRequested marks a bind in flight so
   * onStart does not bind twice before the connection arrives. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private static boolean sAutoplayEnabled = true;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Local broadcasts from the services and the playlist manager reach the three receivers below
   * through this manager once onStart registers them.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Visibility phase of the paused blink: each blinker tick shows the label when this is true,
   * hides it when false, then flips it.
   */
  private boolean blinkState = false;
  /**
   * Created while the activity is constructed, so runnables posted to it run on the main thread;
   * used to move dialog changes out of the callback that triggers them.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh launch. -1
   * means none; onServiceConnected or refreshList plays it and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Contents of the track-info dialog. onSaveInstanceState writes them out and onCreate reads them
   * back, so a recreated activity can rebuild the dialog without fetching again.
   */
  View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem gettingInfoItem;
  LoadTask trackInfoTask;
  /**
   * Address of the last live stream whose metadata lookup failed; isNewHtml compares against it so
   * the same stream is not queried again. Declared volatile so a write from another thread is seen
   * here; saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  private CacheSyncTask cacheSyncTask;
  /**
   * True when the track resource arrays need expanding through the playlist manager; selects the
   * load-from-file path in onCreate and turns on saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once both a playlist and the service are available; onCreate
   * sets it false.
   */
  private boolean pendingAutoPlay;
  private boolean retainingConfig;

  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu shows the spinner when it finds this set.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
   * saved across recreation.
   */
  private boolean refreshNeeded;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheEntry cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text given to setTrackTitle. Several checks compare it to the no_track string to decide
   * whether a new title may overwrite it, and it is saved across recreation.
   */
  private String statusText;

  /** Binding for AudioService component. */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a serviceRef holder; its get() result may be null, which the null
      // checks below allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Runs before the playlist handover, so the controls first show whatever the service is
      // already doing.
      refreshPlaybackUi();

      if (audioService != null && isPlayingCurrentPlaylist() &&
        audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }

      // Playlist handover: a service with no or an empty playlist is given this one; if it already
      // holds the same playlist, this activity adopts the service's instance so the current index
      // and state match. A different playlist in the service is left alone, so playback of another
      // list is not disturbed.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Autoplay waits until here because playTrack needs audioService; an explicit
        // AutoPlayTrack index wins over pendingAutoPlay, and both are consumed.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Indicators are refreshed last because the handover above may have swapped the playlist
      // whose modes they reflect.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag changes; audioService keeps its last value until onDestroy clears it.
      serviceBound = false;
    }
  };

  private boolean cacheBound;

  /** Binding for AudioCacheService component. */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The cache store is selected first and this activity's own cache file is loaded into it
      // afterwards; loadCache relies on that order.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadCache("Audio580950_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // The cache session is dropped together with the connection.
      cacheSession = null;
    }
  };

  /**
   * Flashes the current-time label while playback is paused: startBlink runs on the Paused state,
   * and stopBlink stops it and forces the label visible.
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
   * Moves the seek bar and time label once a second. It reschedules itself only while the service
   * reports playing, so the loop ends on pause or stop and refreshPlaybackUi starts it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int pos = audioService.getPosition();
        // A position of -1 means none is known and is shown as 0:00.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormat.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  @Override
  public final void onItemClick(int trackIndex) {
    // Negative indexes are ignored, so no play intent or analytics event is sent for them.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);

    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio580950");
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    // Builds the menu only for a valid index of the loaded playlist; otherwise the menu stays
    // empty. The track-info entry needs a non-null item, and the header falls back to a generic
    // title when the item is null.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem selectedItem = playlist.getItem(index);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);
        menu.add(CONTEXT_GROUP_SHOW_TRACK_INFO, index, 0,
          R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony; hasTelephony treats a device with no
      // TelephonyManager as having it.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_GROUP_RINGTONE, index, 0,
          R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0,
          R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0,
          R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(CONTEXT_GROUP_SHARE, index, 0,
          R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item ID is the track index chosen in onCreateContextMenu; -1 is left to the superclass.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    // Handled groups return true at the end, including ones that stop early because a feature is
    // off or the item is missing.
    switch (item.getGroupId()) {
      case CONTEXT_GROUP_RINGTONE:
        if (!ringtoneEnabled) {
          break;
        }

        // Before API 23 canWriteSettings is always true; from 23 on, without the grant the user is
        // asked to open the system settings screen and onActivityResult resumes the request.
        if (canWriteSettings()) {
          setSoundWithPermission(SET_RINGTONE_PERMISSION_TYPE, index);
        } else {
          requestWriteSettings(SET_RINGTONE_PERMISSION_TYPE, index);
        }
        break;
      case CONTEXT_GROUP_NOTIFICATION_SOUND:
        if (!notificationEnabled) {
          break;
        }

        if (canWriteSettings()) {
          setSoundWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_TYPE, index);
        } else {
          requestWriteSettings(SET_NOTIFICATION_SOUND_PERMISSION_TYPE, index);
        }
        break;
      case CONTEXT_GROUP_ALARM_SOUND:
        if (!alarmEnabled) {
          break;
        }

        if (canWriteSettings()) {
          setSoundWithPermission(SET_ALARM_SOUND_PERMISSION_TYPE, index);
        } else {
          requestWriteSettings(SET_ALARM_SOUND_PERMISSION_TYPE, index);
        }
        break;
      case CONTEXT_GROUP_SHARE: {
        if (!shareEnabled) {
          break;
        }

        Intent msgIntent = null;
        String msg;
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            // If the label comes back empty, the shared text names the app for stationIndex
            // instead.
            String text = buildTrackLabel(selectedItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to,
                AppInfo.getAppName(this, stationIndex));
            }
            // ACTION_SEND with type text/plain lets the user pick any app that accepts plain text.
            msgIntent = new Intent(Intent.ACTION_SEND);
            msgIntent.setType("text/plain");
            msgIntent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            msg = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          }
        } else {
          msg = getString(R.string.error_no_playlist);
          Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

        if (msgIntent != null) {
          startActivity(msgIntent);
        }
        break;
      }
      case CONTEXT_GROUP_SHOW_TRACK_INFO:
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(index);
          if (selectedItem != null) {
            // gettingInfoItem must be set before showDialog, because onPrepareDialog reads it to
            // start the metadata fetch.
            gettingInfoItem = selectedItem;
            showDialog(GET_TRACK_INFO_DIALOG);
          }
        }
        break;
      case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
        if (playlist == null) {
          break;
        }

        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem == null) {
          break;
        }
        // Only remote, non-live items can be downloaded; local files and live streams end here.
        if (!selectedItem.isRemote() || selectedItem.type.isLiveStream()) {
          break;
        }

        // A fresh request code per PendingIntent matters because Android matches PendingIntents by
        // component, action and request code but not by extras; with flag 0 a match would reuse
        // the older intent and its stale track index.
        int requestCode = IdGenerator.next();

        Playlist currentPlaylist = playlist;
        String trackTitle = selectedItem.title;

        // Build play intent for AudioService
        Intent playServiceIntent = new Intent("com.solrivo.audio.action.PLAY", null,
          this, AudioService.class);
        // The extras tell AudioService which track of which playlist to play once the download
        // completes; player type 0 matches the value the play button sends, and the title is added
        // only when non-empty.
        playServiceIntent.putExtra("com.solrivo.extra.TRACK_INDEX", index);
        playServiceIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
        if (currentPlaylist != null) {
          playServiceIntent.putExtra("com.solrivo.extra.PLAYLIST_ID",
            currentPlaylist.id);
        }
        playServiceIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX",
          Audio580950_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
          playServiceIntent.putExtra("com.solrivo.extra.TITLE", trackTitle);
        }

        // Also attached: a PendingIntent that starts the playlist manager's load of the playlist
        // file, under its own generated request code.
        Intent loadFromPlaylist = Audio580950_PlaylistManager.createLoadIntent(this, Audio580950_PLAYLIST_FILE);
        PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), loadFromPlaylist, 0);
        playServiceIntent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT", pi);
        PendingIntent playServiceIntentPending = PendingIntent.getService(this,
          requestCode, playServiceIntent, 0);

        // getService can return null, in which case nothing is downloaded and the user sees an
        // error.
        if (playServiceIntentPending == null) {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          break;
        }

        // With the cache service bound it is called directly; otherwise the same download, with
        // autoplay and the play PendingIntent, is requested by starting AudioCacheService with a
        // DOWNLOAD intent.
        if (audioCacheService != null) {
          audioCacheService.download(selectedItem.uri, false, true,
            playServiceIntentPending);
        } else {
          Intent msgIntent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
          msgIntent.putExtra("com.solrivo.extra.FROM_URI", selectedItem.uri);
          msgIntent.putExtra("com.solrivo.extra.AUTOPLAY", true);
          msgIntent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT",
            playServiceIntentPending);
          startService(msgIntent);
        }

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio580950");
        break;
      }
      case CONTEXT_GROUP_DOWNLOAD_ONLY: {
        if (playlist == null) {
          break;
        }
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem == null) {
          break;
        }
        if (!selectedItem.isRemote() || selectedItem.type.isLiveStream()) {
          break;
        }

        // Download without autoplay, through the bound service or, when unbound, a DOWNLOAD intent
        // with AUTOPLAY false.
        if (audioCacheService == null) {
          Intent msgIntent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
          msgIntent.putExtra("com.solrivo.extra.FROM_URI", selectedItem.uri);
          msgIntent.putExtra("com.solrivo.extra.AUTOPLAY", false);
          startService(msgIntent);
        } else {
          audioCacheService.startDownload(selectedItem.uri);
        }
        break;
      }
      case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
        // Cancelling needs the bound cache service; unlike download and delete there is no intent
        // fallback, so nothing happens while it is unbound.
        if (playlist == null || audioCacheService == null) {
          break;
        }
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null) {
          audioCacheService.cancelDownload(selectedItem.uri);
        }
        break;
      }
      // PLAY_OFFLINE shares the PLAY path: both play the track and log the event.
      case CONTEXT_GROUP_PLAY_OFFLINE:
      case CONTEXT_GROUP_PLAY: {
        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio580950");
        break;
      }
      case CONTEXT_GROUP_PAUSE: {
        if (audioService == null || playlist == null) {
          break;
        }

        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track; other rows do nothing. startPosition 0 and autoResume false are set
        // before the intent is sent.
        if (playlist.isSamePlaylist(audioService.getPlaylist())
         && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass()));
        }
        break;
      }
      case CONTEXT_GROUP_STOP: {
        if (audioService == null || playlist == null) {
          break;
        }

        if (playlist.isSamePlaylist(audioService.getPlaylist())
         && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null,
            this, audioService.getClass()));
        }
        break;
      }
      case CONTEXT_GROUP_SET_POSITION: {
        if (audioService == null || playlist == null) {
          break;
        }

        // Rewinds a track to 0. The current track of this playlist is seeked in the service and
        // its stored cache progress reset; any other track only has its cache progress reset,
        // which needs the cache service. The list is redrawn only when something was reset.
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean play = same && playlist.isCurrentIndex(index);
        boolean refreshList = false;
        if (play) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
          }
          refreshList = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
          refreshList = true;
        }
        if (refreshList) {
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case CONTEXT_GROUP_DELETE_DOWNLOAD: {
        if (playlist == null) {
          break;
        }
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem == null) {
          break;
        }

        // Deletion goes through the bound cache service, or through a DELETE intent to
        // AudioCacheService when unbound.
        if (audioCacheService == null) {
          Intent msgIntent = new Intent("com.solrivo.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
          msgIntent.putExtra("com.solrivo.extra.FROM_URI", selectedItem.uri);
          startService(msgIntent);
        } else {
          audioCacheService.deleteCachedFile(selectedItem.uri);
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands this playlist to the service even if it was playing another list, starting at the
    // playlist's current index, or at 0 when there is no playlist. Without a bound service the tap
    // does nothing.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
        serviceIntent.putExtra("com.solrivo.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio580950");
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
      // If the service is on this playlist it moves tracks itself; otherwise only the local
      // current index moves and the list is redrawn, without starting playback.
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Two-state toggle: SEQUENTIAL turns to SHUFFLE, and any other mode turns back to
      // SEQUENTIAL.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
      switch (getRepeatMode()) {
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

  private void refreshPlaybackUi() {
    // Looked up again on every call because onStop clears the seekBar field; a layout without a
    // seek bar makes this whole method a no-op.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    // Without a service, or while the service holds a different playlist, the controls show the
    // idle state: disabled bar, play button, 0:00 times and the no_track title.
    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlink();

      RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);

    // With a loaded track the bar range is the duration. The title is replaced from the service
    // only when no title view has been found, no text is stored, or the no_track placeholder is
    // shown, so messages set by broadcasts stay.
    if (audioService.hasTrack()) {
      int duration = audioService.getDuration();
      int pos = 0;

      seekBar.setMax(duration);
      if (trackTitleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track))) {
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }
      pos = audioService.getPosition();
      String posText;
      if (pos != -1) {
        seekBar.setProgress(pos);
        posText = TimeFormat.format(pos);
      } else {
        seekBar.setProgress(0);
        posText = "0:00";
      }
      setCurrentTimeText(posText);
      // Duration is read again for the label; -1 shows 0:00.
      duration = audioService.getDuration();
      if (duration != -1) {
        posText = TimeFormat.format(duration);
      } else {
        posText = "0:00";
      }
      setTotalTimeText(posText);
      // Starts the once-a-second progress loop only while playing.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000L);
      }
    } else {
      seekBar.setProgress(0);
    }

    // The listener is replaced on each call. Only user drags act: they seek the service when it
    // holds this playlist, and update the time label whenever a service is bound.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public final void onProgressChanged(SeekBar seekBar,
          int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormat.format(progress));
        }
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  private void setCurrentTimeText(String posText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(posText);
    }
  }

  private void setTotalTimeText(String posText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(posText);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only while playing this playlist; otherwise the play button shows, so
    // the two are never visible together.
    boolean usePause = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (usePause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (usePause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is stored even when the view is missing, so the text still reaches
    // onSaveInstanceState.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void stopBlink() {
    // Does nothing until currentTimeView has been found; otherwise stops the blinker and forces
    // the label visible so it cannot stay hidden mid-blink.
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void startBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Puts the bar and time label back at the start; used when the service reports Stopped.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the path the service maps
   * it to exists on disk.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
      new File(audioCacheService.getCachedFilePath(fileName)).exists();
  }

  /**
   * Builds the share text: the title with artist, album and year in brackets, then the shareable
   * URI. For title Song, artist Ann and year 1999 it gives Song (Ann, 1999); with only an album
   * Alb, Song (Alb). With no title the URI alone is used, and the result is always passed through
   * the listening_to string.
   */
  private String buildTrackLabel(AudioItem item) {
    String msg = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += ", " + year;
              }
            } else if (hasYear) {
              title += year;
            }
          }
          title += ")";
        }

        msg = title;
        // The URI is appended only when hasShareableUri allows it, separated from the title by a
        // space.
        if (item.hasShareableUri()) {
          if (msg.length() > 0) {
            msg += " ";
          }
          msg += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          msg = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, msg);
  }

  private void showToast(String message) {
		// Null or empty messages are ignored. One Toast is reused so a quick second message
		// replaces the first one's text.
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
   * SEQUENTIAL gets the accent tint and SHUFFLE the primary tint; any other mode resets icon and
   * tint and returns before the shared tint line.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton menuButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    int shuffleColor;

    if (menuButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          menuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleColor = accentColor;
          break;
        case SHUFFLE:
          shuffleColor = primaryColor;
          break;
        default:
          menuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          menuButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      menuButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local playlist, then to the service's, persists it and updates the
   * icon. The service's copy is reshuffled only when there is no local playlist or hasSameOrder
   * reports that its order differs from the local one.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // Stored under PLAYLIST_MODE; getShuffleMode reads this first, so the stored value wins over
    // the playlist's own field.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * OFF, and any unlisted mode through the default label, get the accent tint; ALL_TRACKS and
   * ONE_TRACK get the primary tint, ONE_TRACK with its own icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView menuButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (menuButton != null) {
      int repeatColor;
      switch (repeatMode) {
        default:
        case OFF:
          repeatColor = accentColor;
          menuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        case ALL_TRACKS:
          repeatColor = primaryColor;
          menuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          menuButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          break;
        case ONE_TRACK:
          repeatColor = primaryColor;
          menuButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;
      }
      // Applied after the switch, so it overrides any filter set inside a case.
      menuButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and the local playlist, redraws the icon and stores it under
   * REPEAT_MODE for getRepeatMode to read back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Called once per dialog ID until removeDialog discards it. The info view is kept in
   * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
   * position.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case SHOW_TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
              // the dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg0) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case GET_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the metadata task and removes the dialog, so the next
        // showDialog builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingInfoItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG);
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
    View view = null;
    TextView textView = null;

    switch (id) {
      case SHOW_TRACK_INFO_DIALOG:
        // Fills the view only while showingTrackInfo is set; each section below shows its heading,
        // rule and text only when its value is non-empty, and hides all three otherwise.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }

        // The title section always shows, with a placeholder when the title is empty.
        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }


        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        view = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }


        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll restore is posted so it runs after the new text is laid out;
            // trackInfoScrollY comes from saved state, or 0 after a fresh fetch.
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
              scroll.post(new Runnable() {
                @Override
                public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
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
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        break;
      case GET_TRACK_INFO_DIALOG:
        // With no item to fetch, the spinner removes itself on a later pass of the handler rather
        // than inside this prepare call.
        final AudioItem item = gettingInfoItem;
        if (item == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(GET_TRACK_INFO_DIALOG);
              }
            });
          }
          break;
        }
        // Live streams are queried only when their address differs from lastBadHtml; a stream that
        // failed last time is shown at once with TrackInfo.empty().
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            gettingInfoItem = item;
            StreamMetadataTask.TrackInfoListener liveListener = new StreamMetadataTask.TrackInfoListener() {
              // A null result records the address as bad and still opens the info dialog.
              public void onTrackInfo(TrackInfo result) {
                if (result == null) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, result, null);
              }

              public void onError(String url, int code) {
                // Only codes -3 and -1 keep the stream's address in lastBadHtml.
                if (code == -3 || code == -1) {
                  lastBadHtml = url;
                }
              }
            };
            StreamMetadataTask liveTask = new StreamMetadataTask(liveListener);
            // Stored so that cancelling the spinner or destroying the activity can cancel the
            // task.
            trackInfoTask = liveTask;
            liveTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackInfo.empty(), null);
          }
          break;
        }

        // Non-stream items get tags instead: assets are read by AssetMetadataTask from an asset
        // file descriptor, other items by ChannelLoadTask from the URI, and both report to the
        // same callback.
        gettingInfoItem = item;
        DetailsCallback fileListener = new DetailsCallback() {
          public void onDetails(MediaInfo result) {
            showTrackInfo(item, null, result);
          }
        };
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
          trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset paths are relative to the playlist folder: folder audio and uri a.mp3 give
            // audio/a.mp3; a null or empty folder leaves the uri unchanged.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException e) {
            // If the asset cannot be opened, the fetch state is cleared and the spinner removed
            // through the handler, with no info dialog.
            e.printStackTrace();
            trackInfoTask = null;
            gettingInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(GET_TRACK_INFO_DIALOG);
                }
              });
            }
          }
        } else {
          ChannelLoadTask localTask = new ChannelLoadTask(fileListener);
          trackInfoTask = localTask;
          localTask.execute(new String[]{item.uri});
        }
        break;
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * -1 means no explicit color: primary is then taken from the toolbar theme when one exists, else
   * the field keeps its current value. The accent starts equal to primary and is replaced by the
   * theme's secondary color when there is a toolbar theme.
   */
  private void applyThemeColors(int toolbarColor) {
    if (toolbarColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
      }
    } else {
      primaryColor = toolbarColor;
    }
    accentColor = primaryColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
    }

    // Transport buttons and the time and title texts use the primary color; the shuffle and repeat
    // indicators use the accent.
    ImageView playBtn = (ImageView)findViewById(R.id.play);
    if (playBtn != null) {
      playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
    if (pauseBtn != null) {
      pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(primaryColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }
    ImageView skipPrev = (ImageView)findViewById(R.id.prev);
    if (skipPrev != null) {
      skipPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView skipNext = (ImageView)findViewById(R.id.next);
    if (skipNext != null) {
      skipNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    // The controls background follows the toolbar color unless it is -1, while titleTextColor is
    // passed on as the color for the buttons and texts, with -1 falling back to the theme.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(titleTextColor);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio580950_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // gettingInfoItem is saved only while a fetch is in flight; onCreate uses its presence to pick
    // maxAge 0 for the playlist load.
    if (gettingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingInfoItem);
    }
    // The key LastBad7Html must match the one read in onCreate.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the key
    // is left out and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  private boolean isNewHtml(String html) {
    // False for null and for the address that failed last; true for anything else.
    return (html == null || html.equals(lastBadHtml)) ? false : true;
  }

  private void populateTrackInfo(AudioItem item, TrackInfo result) {
    String statusText;

    // A null result, or the very object TrackInfo.empty() returns, leaves just the item title and
    // an empty status.
    if (result != null && result != TrackInfo.empty()) {
      String newline = System.getProperty("line.separator");

      // A stream title is placed two line breaks below the item title, for example Radio X, a
      // blank line, then Now Song.
      if (result.getStreamTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // A nonzero status reads as online. The status block has five lines: online state, current
      // and unique listeners, peak, maximum, and bitrate.
      String status = getString(result.status != 0 ?
        R.string.metadata_status_online :
        R.string.metadata_status_offline);
      statusText = status + newline;
      statusText += getString(R.string.metadata_current_listeners,
        result.currentListeners, result.uniqueListeners) + newline;
      statusText += getString(R.string.metadata_peak_listeners,
        result.peakListeners) + newline;
      statusText += getString(R.string.metadata_max_listeners,
        result.maxListeners) + newline;
      statusText += getString(R.string.metadata_bitrate,
        result.bitrate);
    } else {
      trackInfoTitle = item.title;
      statusText = "";
    }

    // Artist, album and year are blanked so only stream status and description appear for this
    // result. showTrackInfo fills them in from a sound's tags.
    trackInfoShoutcast = statusText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the fetch state at once, then posts the UI work to the handler: remove the spinner,
   * fill the fields, reset the scroll and open the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo result, final MediaInfo tags) {
    trackInfoTask = null;
    gettingInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(GET_TRACK_INFO_DIALOG);
          populateTrackInfo(item, result);
          // Tags are applied after populateTrackInfo because it blanks artist, album and year;
          // swapping the order would lose them.
          if (tags != null) {
            trackInfoArtist = tags.artist;
            trackInfoAlbum = tags.album;
            trackInfoYear = tags.year;
          }
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO_DIALOG);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * The intent carries only the file name; the playlist itself is handed over through the
   * manager's static setCurrentPlaylist before the service starts.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.solrivo.Audio580950.PlaylistManager.action.SAVE",
      null, this, Audio580950_PlaylistManager.class);
    saveIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", Audio580950_PLAYLIST_FILE);
    Audio580950_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio580950_activity_title);

    // The control bar is a ViewStub filled with music_controls; -1, which is View.NO_ID, keeps the
    // inflated root's own ID.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(-1);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // All six controls route taps to onClick, each wired only if present in the layout.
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

    ImageButton skipPrev = (ImageButton)findViewById(R.id.prev);
    if (skipPrev != null) {
      skipPrev.setOnClickListener(this);
    }

    ImageButton skipNext = (ImageButton)findViewById(R.id.next);
    if (skipNext != null) {
      skipNext.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    trackList = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that adapter changes do not alter its own size, so updates
    // skip a full relayout.
    trackList.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    if (stationIndex == -1) {
      stationIndex = AppInfo.getAppId(this);
    }

    boolean gettingInfo = false;
    // Restores the track-info dialog data and the refresh-spinner flags; a saved gettingInfoItem
    // marks a fetch that was under way.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingInfoItem != null) {
        gettingInfo = true;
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent launchIntent = getIntent();
    // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
    // start the track again.
    if (launchIntent != null && savedInstanceState == null) {
      autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;
    // If the playlist manager is already loading or expanding, no second request is sent and the
    // result arrives through PlaylistManagerReceiver; the spinner is shown only for an expansion.
    if (Audio580950_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio580950_track_types,
          R.array.Audio580950_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio580950_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } else {
      // Expandable playlists are loaded from the saved file; others are built here directly from
      // the resource arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio580950_track_types,
        R.array.Audio580950_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;

        // Load without an age limit when the track info dialog is being restored.
        long maxAge = 86400000L;
        if (showingTrackInfo || gettingInfo) {
          maxAge = 0;
        }
        // 86400000 ms is 24 hours; the limit travels to the manager as MAX_AGE_MILLISECS.
        startPlaylistLoad(maxAge);
      } else {
        // Uses the same id and load policy as expandPlaylist, with modes from getShuffleMode and
        // getRepeatMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio580950/playlist_12";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                R.array.Audio580950_track_files,
                R.array.Audio580950_track_titles,
                R.array.Audio580950_track_descriptions,
                R.array.Audio580950_track_types);
        resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();

        refreshList();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Theme colors apply until onToolbarSwatchReady supplies others.
    applyThemeColors(-1);
  }

  /**
   * Creates the adapter on the first call and afterwards just swaps its playlist, then restores
   * the saved scroll position. A pending autoplay starts only when the service is stopped, or
   * paused on another playlist, so a track of this list that is already playing or paused is not
   * restarted.
   */
  private void refreshList() {
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audio580950));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      boolean same = false;

      if (autoPlayTrack >= 0) {
        same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
           (audioService.isPaused() && !same)) {
          playTrack(autoPlayTrack);
        }
        // The requested index is consumed even when playback was skipped because the service is
        // busy with this list.
        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
           (audioService.isPaused() && !same)) {
          playTrack(0);
        }
      } else {
        // Nothing pending: return before pendingAutoPlay is touched.
        return;
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the player state and
   * current track, in the activity's own preferences, separate from the getPrefs file.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }
  }

  /**
   * Named preferences file holding the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
      "com.solrivo.AudioActivity",
      MODE_PRIVATE);
  }

  /**
   * loadRepeatMode supplies OFF when nothing is stored, so the playlist and service fallbacks
   * apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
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

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String typeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException if the stored name matches no mode.
      shuffleMode = Playlist.ShuffleMode.valueOf(typeName);
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String typeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(typeName);
    }
    return repeatMode;
  }

  /**
   * Sends the playlist file name and the maximum age to the manager; PlaylistManagerReceiver
   * handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
   */
  private void startPlaylistLoad(long maxAgeMillisecs) {
    Intent loadIntent = new Intent("com.solrivo.Audio580950.PlaylistManager.action.LOAD",
      null, this, Audio580950_PlaylistManager.class);
    loadIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
      Audio580950_PLAYLIST_FILE);
    loadIntent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillisecs);
    startService(loadIntent);
  }

  /**
   * The local current index moves even when nothing plays. Playback needs an adapter item at that
   * index and a service; the playlist is handed over and a play intent sent. If the service is not
   * bound yet, the same intent is used to bind, and the UI refresh waits for onServiceConnected.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
        this, audioService.getClass());
      serviceIntent.putExtra("com.solrivo.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);

      // Cleared so the next setTrackTitle finds the view again.
      trackTitleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
   * service holds a different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.solrivo.extra.STATE");
        intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
        // valueOf needs the exact enum name; a missing or unknown state name throws.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // Preparing already shows the pause button and a zeroed position, before playback
          // actually begins.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing: {
            refreshPlaybackUi();

            updatePlayPauseButtons(true);

            stopBlink();
            break;
          }
          case Paused:
            updatePlayPauseButtons(false);

            startBlink();
            break;
          // Stopped blanks the title unless it already shows no_track.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }

        // After any state change the rows are redrawn so each shows its new status.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
      } else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows no_track; a real text is blanked while the service is stopped and a
        // title is shown, matching the Stopped case above.
        String message = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");
        if (message == null || message.length() == 0) {
          message = getString(R.string.no_track);
        } else {
          if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
            message = "";
          }
        }
        setTrackTitle(message);
      } else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.solrivo.broadcast.ERROR".equals(action)) {
        // A null message leaves the title as it is.
        String message = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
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

  /**
   * True when the service holds the same playlist as this activity, whether playing, paused or
   * stopped; callers use it to decide whether controls act on the service.
   */
  private boolean isPlayingCurrentPlaylist() {
    if (audioService != null) {
      if (playlist != null) {
        return playlist.isSamePlaylist(audioService.getPlaylist());
      }
    }
    return false;
  }

  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Remembers the request and asks for confirmation; OK opens the system write-settings screen for
   * this package, while Cancel or back clears the pending request.
   */
  private void requestWriteSettings(int permissionType, int trackIndex) {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
          Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          Uri uri = Uri.parse("package:com.solrivo");

          writeSettingsIntent.setData(uri);
          startActivityForResult(writeSettingsIntent, REQUEST_SETTINGS_ACCESS_ON);
          break;
          // Negative falls through to default, which clears the request.
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dlg) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };

    String msg = getString(R.string.write_settings_permission_request);
    showConfirmDialog(msg, alertClickListener, cancelListener);
  }

  private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(msg)
          .setPositiveButton(android.R.string.ok, clickListener)
          .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen the pending request resumes if access is now granted;
    // otherwise it is dropped. resultCode is not consulted, only the actual grant.
    if (requestCode == REQUEST_SETTINGS_ACCESS_ON) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Setting a sound also needs WRITE_EXTERNAL_STORAGE. With it granted, the sound is set at once
   * and the request cleared. Otherwise the prompt is preceded by a rationale dialog when Android
   * asks for one, and permissionType doubles as the request code.
   */
  private void setSoundWithPermission(int permissionType, int trackIndex) {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
          PackageManager.PERMISSION_GRANTED) {
      switch (permissionType) {
        case SET_RINGTONE_PERMISSION_TYPE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_SOUND_PERMISSION_TYPE:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_SOUND_PERMISSION_TYPE:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
  break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
      return;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener alertClickListener =
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses pendingPermissionType, set at the top of this method, as the request
                  // code.
                  ActivityCompat.requestPermissions(Audio580950.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingPermissionType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
                  break;
		          }
            }
          };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dlg) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };

        String msg = getString(R.string.file_save_permission_request);
        showConfirmDialog(msg, alertClickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionType);
      }
    }
  }

  /**
   * The request code is the sound kind set in setSoundWithPermission; the sound is set only if the
   * first grant result is GRANTED, and the pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
    String permissions[], int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION_TYPE:
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_SOUND_PERMISSION_TYPE:
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      case SET_ALARM_SOUND_PERMISSION_TYPE:
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
       break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE counts
   * as absent.
   */
  private boolean hasTelephony() {
    TelephonyManager telMgr = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    return telMgr == null || telMgr.getPhoneType() !=
        TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks run in order: external storage mounted, playlist loaded, valid index, not a live
   * stream, and telephony for ringtones. Each failure shows a toast; success starts
   * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int trackIndex, int type) {
    if (!isStorageMounted()) {
      String alarmLabel = soundTypeLabel(type);
      String message = getString(R.string.unable_to_set_no_external_storage,
        alarmLabel);
      Toast.makeText(Audio580950.this, message, Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    }

    if (item != null) {
      if (item.type.isLiveStream()) {
        String alarmLabel = soundTypeLabel(type);
        String message = getString(R.string.unable_to_set_live_stream, alarmLabel);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return;
      }

      if (!hasTelephony()) {
        if (type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
      }
      Intent serviceIntent = new Intent(this, SetRingtoneService.class);
      serviceIntent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM", item);
      serviceIntent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      serviceIntent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", type);
      startService(serviceIntent);
    } else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to labels for error toasts; any other type throws.
   */
  private String soundTypeLabel(int type) {
    int ringtoneLabelId = 0;

    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        ringtoneLabelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        ringtoneLabelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        ringtoneLabelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(ringtoneLabelId);
  }

  /**
   * Returns audio_event.
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Share is forced into the toolbar with its icon when shareMenuVisible, else removed. The
   * refresh item is kept only when refreshNeeded, and a spinner requested earlier is applied now
   * that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();

    mi.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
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

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, true);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu
    // opens.
    MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenu != null) {
      SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
      if (shuffleMenu != null) {
        int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenu != null) {
      SubMenu repeatMenu = repeatModeMenu.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;

        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatMenu.findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed;
    switch (item.getItemId()) {
      // Only shows a no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      case R.id.refresh: {
        // The list position is saved before re-expanding so refreshList can scroll back to it.
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio580950");
        processed = true;
        break;
      }
      case R.id.shuffle_mode_on:
        // Returns false after changing the mode, so the item is also passed to the superclass.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        processed = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;
      case R.id.repeat_mode_all:
        // Repeat items need a playlist; without one they fall through to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        } else {
          processed = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        } else {
          processed = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        } else {
          processed = false;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
          startService(serviceIntent);
        }
        processed = true;
        break;
      // Share text prefers the service's now-playing text, skipping the no_track placeholder, plus
      // the current item's shareable URI; this uses the service's track even when it belongs to
      // another playlist. Without a service or loaded track the local current item is used, and
      // the app name is the last fallback.
      case R.id.share: {
        String msg = "";
        if (audioService != null &&
           audioService.hasTrack()) {

          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, title);
          }

          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.hasShareableUri()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += item1.uri;
          }
        } else {
          if (playlist != null &&
              playlist.getCurrentIndex() != -1) {
            msg = buildTrackLabel(playlist.getCurrentItem());
          }
        }

        if (msg.length() == 0) {
          msg = getString(R.string.listening_to,
            AppInfo.getAppName(this, stationIndex));
        }
        Intent msgIntent = new Intent(Intent.ACTION_SEND);
        msgIntent.setType("text/plain");
        msgIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(msgIntent);
        processed = true;
        break;
      }
      default:
        processed = false;
        break;
    }
    // Items not processed above go to the superclass.
    return processed || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saving in onPause keeps the list position even if the activity is then destroyed;
    // retainingConfig is reset here and set again by onRetainCustomNonConfigurationInstance.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDestroy() {
    // Cancels a running metadata fetch and drops its item.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingInfoItem = null;

    audioService = null;
    // Stops the blinker so it no longer toggles the label.
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binds once with the START action; bindRequested stops a second bind while one is pending,
    // and BIND_AUTO_CREATE creates the service if needed.
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        Intent serviceIntent = new Intent("com.solrivo.audio.action.START",
            null, this, AudioService.class);
        serviceIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so starts and stops stay paired.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");
      filter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
      filter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
      filter.addAction("com.solrivo.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.solrivo.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.solrivo.Audio580950.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the controls; before the service connects this shows the idle state.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saves the playlist when expandable, unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Audio580950_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds and resets both flags so the next onStart binds again; the audioService reference is
    // left as it is.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped here and found again on the next lookup.
    trackTitleView = null;
    seekBar = null;

    // Hides the spinner and clears progressWhenReady.
    hideRefreshAction();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return, an expandable playlist is brought up to date from the manager's last status:
    // EXPANDED re-expands, SAVED reloads the file with the 24-hour limit, and other states do
    // nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      // get what the PlaylistManager was last doing.
      PlaylistStatus status = Audio580950_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  /**
   * Shows the spinner when the refresh item exists; otherwise sets progressWhenReady so
   * onCreateOptionsMenu shows it later. The flag ends true only in the second case.
   */
  private void showRefreshAction() {
    boolean pending = refreshMenuItem == null ? true : false;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    }
    progressWhenReady = pending;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressWhenReady = false;
  }

  /**
   * Registers a playlist built from only the id, load policy and modes as the manager's current
   * playlist, sends the resource array IDs, the file name and save-after-expanding, then shows the
   * spinner. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR result.
   */
  private void expandPlaylist() {
    Intent msgIntent = new Intent("com.solrivo.Audio580950.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio580950_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.id = "Audio580950/playlist_12";
    expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist expandingPlaylist = expander.build();
    Audio580950_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

    msgIntent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio580950_track_files);
    msgIntent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio580950_track_titles);
    msgIntent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio580950_track_descriptions);
    msgIntent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio580950_track_types);
    msgIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
      Audio580950_PLAYLIST_FILE);
    msgIntent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);

    startService(msgIntent);

    showRefreshAction();
  }

  /** Points the given playlist at the track the service is playing and hands it to the service. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing to do without a service or a new playlist.
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepare();
      // If the service already holds something isEqualTo the activity's current playlist, the
      // index step is skipped; otherwise a service playlist that is not the same playlist as the
      // new one ends the sync before setPlaylist.
      if (!servicePlaylist.isEqualTo((Object) playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // The service playlist's index is trusted only when its item matches the service's current
        // item; else the current item is looked up in the new playlist with indexOf, then by URI.
        // An item moved from 3 to 5 is found at 5; if not found the index is -1 and left unset.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem serviceItem = audioService.getCurrentItem();
          if (serviceItem != null) {
            index = newPlaylist.indexOf(serviceItem);
            if (index == -1) {
              index = newPlaylist.indexOfUri(serviceItem.uri);
            }
          } else {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // Playback state is copied across; unless the method returned early above, the service then
      // receives the new playlist with start position 0.
      newPlaylist.playerState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  /**
   * Applies playlist manager results. Both LOADED and EXPANDED adopt the manager's current
   * playlist, reapply the stored modes, sync it with the service and redraw the list.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      boolean adoptServicePlaylist;

      if ("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced, since it compares the service's list with the old
        // one.
        adoptServicePlaylist = audioService != null &&
         (audioService.getPlaylist() == null ||
         audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        Playlist mgrPlaylist = Audio580950_PlaylistManager.getCurrentPlaylist();
        if (mgrPlaylist != null) {
          playlist = mgrPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();
          // A loaded playlist is saved again right away.
          savePlaylist();

          if (adoptServicePlaylist) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
          }

          refreshPlaybackUi();
          // refreshPlaybackUi does not start the blink, so a paused service on this playlist gets
          // it here.
          if (audioService != null && isPlayingCurrentPlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist: expand from resources instead.
        expandPlaylist();
      } else if ("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        adoptServicePlaylist = audioService != null &&
         (audioService.getPlaylist() == null ||
         audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        Playlist mgrPlaylist = Audio580950_PlaylistManager.getCurrentPlaylist();

        if (mgrPlaylist != null) {
          playlist = mgrPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          updateModeIndicators();

          if (adoptServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when the manager returned no playlist.
        hideRefreshAction();
      } else if ("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.solrivo.Audio580950.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING hides the spinner; valueOf throws on an unknown status name.
        String errorName = intent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");
        if (errorName != null) {
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorName);
          switch (errorStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles cache records for the playlist's items with the files on disk and the service's
   * playback state, off the main thread, and redraws the list if anything changed. The activity
   * field must be set before execute, since every step reads through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio580950 activity;

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean isCaching = NetworkState.isCachingEnabled();
        boolean isAutoDownload = NetworkState.isDownloadAllowed();

        // With a service: serviceItem is the service's current item only when it is on this
        // playlist, else AudioItem.empty(), so isCurrent marks just the playing row.
        if (activity.audioService != null) {
          boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem serviceItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // The loop checks isCancelled so the cancel in onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;
            boolean isCurrent = item.isSameAs(serviceItem);

            if (activity.audioCacheService.hasCacheItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

              // File reconciliation: a cached flag whose file is gone, or with caching off, is
              // cleared; a DOWNLOADED record gets the flag when its file exists and drops back to
              // NONE otherwise.
              if (cacheItem.cached) {
                if (!(isCaching && activity.isCachedFileAvailable(cacheItem.fileName))) {
                  activity.audioCacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              // Start queued downloads when queued downloading is enabled.
              CacheItem.CacheState state = cacheItem.state;
              // QUEUED remote non-live items start downloading when downloads are allowed; a
              // PLAYING or STREAMING mark left on a row that is not the service's current one
              // becomes STOPPED.
              if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isRemote() &&
                  !item.type.isLiveStream()) {
                  activity.audioCacheService.startDownload(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) &&
                  (!activePlaylist || !isCurrent)) {
                activity.audioCacheService.setItemStatus(uri,
                  CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current row gets STREAMING or PLAYING while the service plays, or PAUSED when
            // paused, even if hasCacheItem was false for it.
            if (activePlaylist && isCurrent) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(uri,
                    CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(uri,
                    CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(uri,
                  CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a service only file reconciliation runs; rows needing no change are skipped
          // with continue.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String uri = item.uri;

            if (activity.audioCacheService.hasCacheItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached) {
                if (isCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemFlag(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (isCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                  activity.audioCacheService.setItemFlag(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The Boolean comes from autoboxing the changed flag; a cancelled task skips the redraw.
      Boolean changed = (Boolean)result;
      if (!isCancelled()) {
        if (changed && activity.trackList != null) {
          RecyclerView.Adapter adapter = activity.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * File name shared by the load, save and expand intents and by the load PendingIntent.
   */
  private static final String Audio580950_PLAYLIST_FILE = "Audio580950_playlist.json";
}
