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
import android.content.res.Resources;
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
 * Acts as its own click listener for the control-bar buttons and as the adapter's item-click and
 * context-menu listener, so all three kinds of user input arrive at methods of this activity.
 */
public class Audio591077 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  // Constants
  private static final int MY_DIALOG_TRACK_INFO                 = 2;
  /**
   * Managed dialog ids for showDialog: the progress dialog is shown first, and its onPrepareDialog
   * starts the metadata fetch; the task callback then removes it and shows the info dialog with
   * the collected fields.
   */
  private static final int MY_DIALOG_GETTING_TRACK_INFO         = 3;

  /**
   * These request codes double as the sound type: setAsSound and requestWriteSettings store them
   * in pendingRequestType, and both onRequestPermissionsResult and setAsSound map each one back to
   * a RingtoneManager type.
   */
  private static final int PERMISSION_REQUEST_SET_AS_RINGTONE     = 1;
  private static final int PERMISSION_REQUEST_SET_AS_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_SET_AS_ALARM        = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult compares against it to
   * resume or drop the pending sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS                 = 50;

  /**
   * Context menu items carry one of these as their group id, which chooses the action, while the
   * item id is the playlist position; onContextItemSelected decodes both.
   */
  private static final int MENU_GROUP_SET_RINGTONE     = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM        = 3;
  private static final int MENU_GROUP_SHARE            = 4;
  private static final int MENU_GROUP_INFO             = 6;
  private static final int MENU_GROUP_PLAY_AND_CACHE   = 11;
  private static final int MENU_GROUP_PLAY_AFTER_CACHE = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD  = 13;
  private static final int MENU_GROUP_PLAY             = 14;
  private static final int MENU_GROUP_PLAY_TEXT        = 15;
  private static final int MENU_GROUP_PAUSE            = 16;
  private static final int MENU_GROUP_STOP             = 17;
  private static final int MENU_GROUP_STOP_AND_RESET   = 18;
  private static final int MENU_GROUP_DELETE           = 19;

  /**
   * 86400000 ms is 24 hours; passed as the maximum age of the saved playlist file when starting a
   * load. onCreate passes 0 instead while track info is shown or being fetched.
   */
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

  /**
   * The same file name is sent with every load, save and expand request, and inside the load
   * intent attached to play-and-cache requests, so all of them address one saved playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio591077_playlist.json";
  /**
   * Id given to every playlist this activity builds, both the resource-built one and the seed
   * handed to the manager for expansion.
   */
  private static final String PLAYLIST_NAME = "Audio591077/playlist_18";
  private static final String ACTIVITY_NAME = "com.solrivo.AudioActivity";
  /**
   * Keys in the preferences returned by getPrefs; values are enum constant names written with
   * name() and read back with valueOf.
   */
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
  private static final String PLAYLIST_ORDER_MODE_PREF = "PLAYLIST_MODE";
  /**
   * Keys in the activity's own getPreferences store, written by saveListPosition;
   * restoreListPosition reads LIST_INDEX_KEY back.
   */
  private static final String LIST_INDEX_KEY = "listIndex";
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String PLAYING_INDEX_KEY = "currentTrack";

  /**
   * Parallel resource arrays describing the tracks; they are passed together to fromResources and
   * to the expand intent, so their entries must line up by index.
   */
  private static final int TRACK_FILES_RES_ID = R.array.Audio591077_track_files;
  private static final int TRACK_TITLES_RES_ID = R.array.Audio591077_track_titles;
  private static final int TRACK_DESCRIPTIONS_RES_ID = R.array.Audio591077_track_descriptions;
  private static final int TRACK_TYPES_RES_ID = R.array.Audio591077_track_types;

  private static boolean initialized = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with a fixed
   * key.
   */
  private static AndromoActivity.ParentReachability activityChecker = new AndromoActivity.ParentReachability();

  private int toolbarColor;
  private String statusText;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Cancelled and cleared in onStop; its doInBackground checks isCancelled each loop step.
   */
  private Audio591077.CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * True when the resource tracks need expansion by the playlist manager; it decides whether
   * onStop saves, onRestart reloads, and it is kept across recreation in the instance state.
   */
  private boolean playlistIsExpandable;
  private boolean shouldAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when a refresh animation is asked for before the options menu exists; onCreateOptionsMenu
   * starts the animation once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable playlists
   * and carried over in the instance state.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * -1 until onCreate fills it from AppInfo; used to look up the app name for share text.
   */
  int appIndex = -1;
  /**
   * The sound type and list position waiting on a permission or settings grant; -1 in either means
   * nothing is pending, and each grant, denial or cancel path resets both.
   */
  private int pendingRequestType = -1;
  private int pendingItemPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private View trackInfoView;
  private CacheEntry cacheEntry;
  private Toast toast = null;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Both colours are replaced in onCreate by applyThemeColors and again by onToolbarSwatchReady;
   * primary tints active controls, secondary the inactive shuffle and repeat indicators.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * serviceBound is set by the connection callback and bindRequested when bindService is called;
   * onStart binds only when both are false, so a bind in flight is not repeated.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 for none; the service connection
   * or refreshList plays it once and then resets it.
   */
  private int autoPlayTrack = -1;

  /**
   * Track info dialog contents: filled by showTrackInfo, written to and read from the instance
   * state so the dialog survives recreation, and copied into the views by onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The running metadata task, if any; cancelled by the progress dialog's cancel listener and by
   * onDestroy, and cleared by showTrackInfo when a result arrives.
   */
  LoadTask infoTask;
  /**
   * The item whose info is being fetched; non-null means the progress dialog is pending, and it is
   * saved as a Parcelable so onCreate can tell a fetch was under way.
   */
  AudioItem pendingInfoItem;
  /**
   * Last stream URL whose metadata request ended with a recording error code; isNewHtml compares
   * against it so that URL shows empty info instead of being fetched again. Volatile because the
   * task's error callback writes it.
   */
  volatile String lastBadHtml;


  /**
   * Reconciles the cache service's per-item flags and states with the files on disk and with the
   * service's playback state, off the UI thread, and returns whether the list needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be assigned before execute; doInBackground dereferences it without a null check.
     */
    Audio591077 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean syncStatusNeeded = false;

      if ((activity.playlist != null) &&
        (activity.audioCacheService != null))
      {
        boolean mayCache = NetworkState.isCachingEnabled();
        boolean mayDownload = NetworkState.isDownloadAllowed();

        if (activity.audioService != null)
        {
          // When the service is on another playlist, currentItem is AudioItem.empty(), so isSameAs
          // below can match no real item and no row is treated as current.
          boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int itemCount = activity.playlist.size();
          // The isCancelled check in the loop condition lets cancel(true) from onStop end the scan
          // between items.
          for (int i = 0; (i < itemCount) && (!isCancelled()); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String targetUri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (activity.audioCacheService.hasCacheItem(targetUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(targetUri);

                // If the item is flagged, then check to see if the flag
                // needs to be removed
                if (cacheItem.cached)
                {
                  // A flagged item stays flagged only if caching is enabled and its file still
                  // exists; for example, turning caching off while the file remains still removes
                  // the flag.
                  boolean usable = (mayCache) && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (!usable)
                  {
                    activity.audioCacheService.setItemFlag(targetUri, false);
                    syncStatusNeeded = true;
                  }
                }
                else
                {
                  // The item is not flagged, so check to see if it should be
                  // and also that its state is set correctly.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    // A DOWNLOADED item whose file is present and caching allowed gets its flag
                    // back; otherwise its state falls back to NONE so it is no longer treated as
                    // downloaded.
                    boolean usable = (mayCache) && activity.isCachedFileAvailable(cacheItem.fileName);

                    if (usable)
                    {
                      activity.audioCacheService.setItemFlag(targetUri, true);
                    }
                    else
                    {
                      activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.NONE);
                    }
                    syncStatusNeeded = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;
                // A queued item starts downloading only when downloads are allowed and it is a
                // remote, non-live track.
                if ((mayDownload) &&
                  (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isRemote()) &&
                    (!item.type.isLiveStream()))
                  {
                    activity.audioCacheService.startDownload(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) ||
                  (state == CacheItem.CacheState.STREAMING))
                {
                  // A PLAYING or STREAMING mark left on an item that is no longer the service's
                  // current track is demoted to STOPPED.
                  if ((!playingPlaylist) ||
                    (!isCurrentItem))
                  {
                    activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.STOPPED);
                    syncStatusNeeded = true;
                  }
                }
              }

              // If this item is the current playing/paused item in the current
              // playlist, then update it
              if ((playingPlaylist) &&
                (isCurrentItem))
              {
                // Copies the service's state onto the current item: playing becomes STREAMING or
                // PLAYING depending on isStreaming, paused becomes PAUSED; in any other state
                // continue skips the redraw request for this item.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.PAUSED);
                }
                else
                {
                  continue;
                }

                syncStatusNeeded = true;
              }
            }
          } //for
        }
        else
        {
          // Without a bound service only the flag reconciliation runs; the continue statements
          // skip the redraw request for items whose flag and state needed no change.
          int itemCount = activity.playlist.size();
          for (int i = 0; (i < itemCount) && (!isCancelled()); ++i)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String targetUri = item.uri;
              if (activity.audioCacheService.hasCacheItem(targetUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(targetUri);

                // If the item is flagged, then check to see if the flag
                // needs to be removed
                if (cacheItem.cached)
                {
                  boolean usable = (mayCache) && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (!usable)
                  {
                    activity.audioCacheService.setItemFlag(targetUri, false);
                  }
                  else
                  {
                    continue;
                  }

                }
                else
                {
                  // The item is not flagged, so check to see if it should be
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean usable = (mayCache) && activity.isCachedFileAvailable(cacheItem.fileName);

                    if (usable)
                    {
                      activity.audioCacheService.setItemFlag(targetUri, true);
                    }
                    else
                    {
                      activity.audioCacheService.setItemStatus(targetUri, CacheItem.CacheState.NONE);
                    }
                  }
                  else
                  {
                    continue;
                  }
                }

                syncStatusNeeded = true;
              }
            }
          } //for
        }
      }

      // Boxed so it passes through the raw AsyncTask result type; doInBackground always returns a
      // Boolean, so the unboxing in onPostExecute never meets null.
      return (Object)syncStatusNeeded;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      boolean syncStatusNeeded = (Boolean)result;

      // A cancelled task skips the redraw, and the adapter is refreshed only when at least one
      // item changed.
      if ((!isCancelled()) &&
        (syncStatusNeeded))
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Registered in onStart and unregistered in onStop; translates AudioService broadcasts into
   * control-bar updates.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @SuppressWarnings("Duplicates")
    @Override
    public void onReceive(Context context, Intent broadcastIntent)
    {
      String action = broadcastIntent.getAction();
      // Every broadcast is ignored unless the service holds this activity's playlist, so another
      // playlist's playback never touches this screen.
      if (!isPlayingPlaylist())
      {
      }
      else if ("com.solrivo.broadcast.STATE_CHANGED".equals(action))
      {
        String stateValue = broadcastIntent.getStringExtra("com.solrivo.extra.STATE");
        broadcastIntent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
        // The state extra must be the exact name of a PlaybackState constant; Enum.valueOf throws
        // on an unknown name or a null extra.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

        switch (state)
        {
          // A new track is about to start: the title is taken from the service, the pause button
          // shown, blinking stopped and the position reset to 0:00.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }

          case Playing:
          {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          }

          // Pausing starts the blinker so the elapsed time flashes; Playing, Preparing and Stopped
          // all call stopTimeBlink, which leaves the time visible.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
            {
              blinker.start();
            }
            break;

          case Stopped:
          {
            // onStop nulls seekBar, so it is looked up again here before being reset.
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // The title is cleared unless it already shows the no-track text; the
            // NOW_PLAYING_TEXT_CHANGED branch uses the same test.
            if ((statusText != null) &&
              (!statusText.equals(getString(R.string.no_track))))
            {
              setTrackTitle("");
            }
            break;
          }

          default:
            break;
        } //switch

        // After any state change every row is rebound; recyclerView is set in onCreate, so no null
        // check is made on it.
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
          // The same value drives the progress and the TimeFormat text, so it shares units with
          // the maximum set from getDuration in updatePlaybackUi.
          int seekPosition = broadcastIntent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        }
      }
      else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = broadcastIntent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes the no-track string; with the service stopped, any other
        // status text already shown, such as an error from the ERROR branch, is replaced by an
        // empty title.
        if ((nowPlayingText == null) ||
          (nowPlayingText.length() == 0))
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else
        {
          if ((audioService != null) &&
            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
            (statusText != null) &&
            (!statusText.equals(getString(R.string.no_track))))
          {
            nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.solrivo.broadcast.ERROR".equals(action))
      {

        String error = broadcastIntent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");
        // A missing message leaves the current title as it is.
        if (error != null)
        {
          setTrackTitle(error);
        }
      }
    }
  } //AudioServiceReceiver


  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent broadcastIntent)
    {
    }
  } //AudioCacheServiceReceiver


  /**
   * Receives the playlist manager's results; each successful load or expansion replaces this
   * activity's playlist and pushes it into the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @SuppressWarnings({"deprecation", "Duplicates"})
    @Override
    public void onReceive(Context context, Intent broadcastIntent)
    {
      String action = broadcastIntent.getAction();

      if ("com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, so it compares the service's playlist with the old
        // one: true when the service has none or holds the same playlist.
        boolean servicePlaylistChanged = (audioService != null) &&
          ((audioService.getPlaylist() == null) ||
            (audioService.getPlaylist().isSamePlaylist(playlist)));

        // Preserve the repeat mode and shuffle mode from the saved settings - don't
        // use those from the received playlist, which may not have them.
        Playlist.RepeatMode saveRepeatMode = getRepeatMode();
        Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

        // The manager publishes its result through this static holder rather than in the intent;
        // savePlaylistToFile and expandPlaylist fill the same holder.
        Playlist expandedPlaylist = Audio591077_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = saveRepeatMode;
          playlist.shuffleMode = saveShuffleMode;

          // updateServicePlaylist runs before the list refresh so the new playlist already carries
          // the service's current index and player state when the rows are bound.
          updateServicePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded playlist is written back to the file straight away, via the same path onStop
          // uses.
          savePlaylistToFile();

          // When the service was empty or held this playlist, it is pointed at the new instance
          // and will start from position 0.
          if (servicePlaylistChanged)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();

          // If the service is paused on this playlist, the elapsed time resumes blinking after the
          // refresh.
          if ((audioService != null) &&
            (isPlayingPlaylist()) &&
            (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (blinker != null)
            {
              blinker.start();
            }
          }
        }
      }
      else if ("com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // The saved playlist could not be loaded, so expand it again
        expandPlaylist();
      }
      else if ("com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as PLAYLIST_LOADED except nothing is saved here, since expandPlaylist
        // already asked the manager to save after expanding, and the refresh animation stops even
        // if no playlist came back.
        boolean servicePlaylistChanged = (audioService != null) &&
          ((audioService.getPlaylist() == null) ||
            (audioService.getPlaylist().isSamePlaylist(playlist)));

        // Preserve the repeat mode and shuffle mode from the saved settings - don't
        // use those from the received playlist, which may not have them.
        Playlist.RepeatMode saveRepeatMode = getRepeatMode();
        Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

        Playlist currentPlaylist = Audio591077_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;
          playlist.repeatMode = saveRepeatMode;
          playlist.shuffleMode = saveShuffleMode;

          updateServicePlaylist(playlist);

          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (servicePlaylistChanged)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.solrivo.Audio591077.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status is read under a different extra prefix from the actions; only ERROR_EXPANDING
        // has an effect, stopping the refresh animation.
        String errorString = broadcastIntent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");
        if (errorString != null)
        {
          PlaylistStatus error = PlaylistStatus.valueOf(errorString);
          switch (error)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  } //PlaylistManagerReceiver


  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent broadcastIntent)
    {
      // Both ringtone service results are accepted, but neither changes anything on screen.
      String action = broadcastIntent.getAction();

      if ("com.solrivo.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        //Nothing to do
      }
      else if ("com.solrivo.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  } //SetRingtoneReceiver


  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      //Get the service instance
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      //Update the seekbar
      updatePlaybackUi();

      //If this playlist is paused, blink the current time
      if ((audioService != null) &&
        (isPlayingPlaylist()) &&
        (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (blinker != null)
        {
          blinker.start();
        }
      }

      // If we have a playlist, the service may need it.  We'll verify in either case.
      if ((playlist != null) &&
        (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        // An empty service gets this playlist with auto-resume off; a service on the same playlist
        // is adopted instead, so the list shows the service's instance with its current index.
        if ((servicePlaylist == null) ||
          (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        else
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // An explicit track from the launch intent takes precedence over shouldAutoPlay; both are
        // reset so autoplay happens once.
        if (autoPlayTrack >= 0)
        {
          playItem(autoPlayTrack);
          autoPlayTrack = -1;
          shouldAutoPlay = false;
        }
        else if (shouldAutoPlay)
        {
          playItem(0);
          shouldAutoPlay = false;
        }
      }

      // Icons are refreshed last because the playlist, and so the fallback modes, may have just
      // been swapped.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  }; //audioConnection


  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      //Get the service instance
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.loadCache("Audio591077_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheEntry = null;
    }
  }; //cacheConnection

  //Blinks the current time while playback is paused
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      // Each tick flips visibility, so a paused time is hidden on every other tick; stopTimeBlink
      // stops the blinker and forces the view visible again.
      if (currentTimeView != null)
      {
        if (blinkOn)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkOn = !blinkOn;
      }
    }
  }); //blinker


  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id holds the playlist position and the group id the action, as set in
    // onCreateContextMenu; handled groups return true.
    int position = item.getItemId();
    if (position == RecyclerView.NO_POSITION)
    {
      return super.onContextItemSelected(item);
    }

    int categoryId = item.getGroupId();

    switch (categoryId)
    {
      case MENU_GROUP_INFO:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Only the item is recorded here; the progress dialog's onPrepareDialog reads
            // pendingInfoItem and starts the fetch.
            pendingInfoItem = audioItem;
            showDialog(MY_DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }

      case MENU_GROUP_SET_RINGTONE:
      {
        if (ringtoneEnabled)
        {
          // Each sound action checks write-settings access first; without it, requestWriteSettings
          // remembers type and position and onActivityResult resumes them once the user returns.
          if (canWriteSettings())
          {
            setAsSound(PERMISSION_REQUEST_SET_AS_RINGTONE, position);
          }
          else
          {
            requestWriteSettings(PERMISSION_REQUEST_SET_AS_RINGTONE, position);
          }
        }

        break;
      }

      case MENU_GROUP_SET_NOTIFICATION:
      {
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            setAsSound(PERMISSION_REQUEST_SET_AS_NOTIFICATION, position);
          }
          else
          {
            requestWriteSettings(PERMISSION_REQUEST_SET_AS_NOTIFICATION, position);
          }
        }

        break;
      }

      case MENU_GROUP_SET_ALARM:
      {
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            setAsSound(PERMISSION_REQUEST_SET_AS_ALARM, position);
          }
          else
          {
            requestWriteSettings(PERMISSION_REQUEST_SET_AS_ALARM, position);
          }
        }

        break;
      }

      case MENU_GROUP_SHARE:
      {
        if (shareEnabled)
        {
          Intent shareIntent = null;

          if (playlist == null)
          {
            int resId = R.string.error_no_playlist;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
          }
          else
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem == null)
            {
              int resId = R.string.error_could_not_get_selected_item;
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
            else
            {
              // Share text comes from buildListeningText; the app-name wording is used when that
              // text is empty.
              String sharableContent = buildListeningText(audioItem);
              if (sharableContent.length() == 0)
              {
                sharableContent = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, sharableContent);
            }
          }

          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }

        break;
      }

      case MENU_GROUP_PLAY_AND_CACHE:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if ((audioItem.isRemote()) &&
              (!audioItem.type.isLiveStream()))
            {
              // The play request is wrapped in a PendingIntent that the cache service fires when
              // the download completes; a fresh IdGenerator code keeps separate requests distinct.
              int playRequestCode = IdGenerator.next(); // Allows multiple cancels
              Playlist currentPlaylist = playlist;
              String titleString = audioItem.title;
              Intent playIntent = new Intent("com.solrivo.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.solrivo.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
              {
                playIntent.putExtra("com.solrivo.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX", Audio591077_PlaylistManager.getActionPrefix());
              if ((titleString != null) &&
                (!titleString.isEmpty()))
              {
                playIntent.putExtra("com.solrivo.extra.TITLE", titleString);
              }
              // The nested load PendingIntent lets the audio service reload this playlist from its
              // file when it receives the play request.
              Intent loadIntent = Audio591077_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              playIntent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
              if (playPendingIntent == null)
              {
                int resId = R.string.error_unable_to_start_audio_service;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
              }
              else
              {
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent with the same URI and autoplay pending intent starts the
                // service.
                if (audioCacheService != null)
                {
                  audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                }
                else
                {
                  Intent cacheIntent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.solrivo.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.solrivo.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio591077");
              }
            }
          }
        }
        break;
      }

      case MENU_GROUP_PLAY_AFTER_CACHE:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            if ((audioItem.isRemote()) &&
              (!audioItem.type.isLiveStream()))
            {
              // Downloads without autoplay, using the bound cache service when available and a
              // DOWNLOAD intent otherwise.
              if (audioCacheService == null)
              {
                Intent cacheIntent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.solrivo.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.solrivo.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
              else
              {
                audioCacheService.startDownload(audioItem.uri);
              }
            }
          }
        }
        break;
      }

      case MENU_GROUP_CANCEL_DOWNLOAD:
      {
        // Cancelling needs the bound cache service; without it nothing happens.
        if ((playlist != null) &&
          (audioCacheService != null))
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }

      case MENU_GROUP_PLAY:
      case MENU_GROUP_PLAY_TEXT:
      {
        playItem(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio591077");
        break;
      }

      case MENU_GROUP_PAUSE:
      {
        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track; any other row is ignored.
        if ((audioService != null) &&
          (playlist != null) &&
          (playlist.isSamePlaylist(audioService.getPlaylist())) &&
          (playlist.isCurrentIndex(position)))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }

      case MENU_GROUP_STOP:
      {
        if ((audioService != null) &&
          (playlist != null) &&
          (playlist.isSamePlaylist(audioService.getPlaylist())) &&
          (playlist.isCurrentIndex(position)))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }

      case MENU_GROUP_STOP_AND_RESET:
      {
        // The current track is seeked to 0 and its saved progress cleared; another row only has
        // its cache progress cleared, and only if the cache service is bound. The list is redrawn
        // when either reset happened.
        boolean reset = false;

        if ((audioService != null) &&
          (playlist != null))
        {
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
            (playlist.isCurrentIndex(position)))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);

            if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
            }
            reset = true;
          }
          else
          {
            if (audioCacheService != null)
            {
              audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
              reset = true;
            }
          }

          if (reset)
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

      case MENU_GROUP_DELETE:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the cache service is not bound.
            if (audioCacheService == null)
            {
              Intent deleteIntent = new Intent("com.solrivo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.solrivo.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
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
        return super.onContextItemSelected(item);
    }

    return true;
  }


  @SuppressWarnings({"deprecation", "Duplicates"})
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Obtained first because the receivers registered in onStart use it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    boolean showingInfo = false;

    setToolbarTitle(R.string.Audio591077_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout instead
      // of taking one from the stub.
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null)
      {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Each control is optional in the layout; those present send clicks to onClick.
    playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    // The recycler must exist in the layout, since several methods call getAdapter on it without a
    // null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    //use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appIndex == -1)
    {
      appIndex = AppInfo.getAppId(this);
    }

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys must match the ones written in onSaveInstanceState exactly.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a fetch was under way; this, together with showingTrackInfo,
      // sets the playlist load's max age to 0.
      showingInfo = pendingInfoItem != null;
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
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent(); //check for modified state information
    // Launch extras are read only on a fresh start, so recreating the activity does not replay the
    // requested track.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    shouldAutoPlay = false;

    // If the manager is already working, no new request is sent; the activity waits for its
    // broadcast and only starts the animation while it expands.
    if (Audio591077_PlaylistManager.isLoading(this))
    {
      if (savedInstanceState == null)
      {
        playlistIsExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
        needRefreshAction = playlistIsExpandable;
      }

      if (Audio591077_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    else
    {
      playlistIsExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;
        // For example, with the info dialog closed and nothing pending the saved file may be up to
        // 24 hours old; otherwise the max age is 0.
        long refreshInterval = ((!showingTrackInfo) && (!showingInfo)) ? PLAYLIST_MAX_AGE_MILLISECS : 0;
        startPlaylistLoad(refreshInterval);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the resource arrays, with the
        // saved modes, and shown at once without the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, TRACK_FILES_RES_ID, TRACK_TITLES_RES_ID, TRACK_DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
        resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = this.getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the colour from the toolbar theme; onToolbarSwatchReady may
    // call it again later with a swatch colour.
    applyThemeColors(-1);
  } //onCreate


  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share action is pinned to the toolbar; the refresh item stays only for expandable
    // playlists, and an animation requested earlier starts now that refreshItem exists.
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @SuppressWarnings("Duplicates")
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    //This method is called by Android whenever the options menu is requested (by pressing the menu key for
    //example). It can be used to disable/enable menu items, change the menu item caption, or just about
    //anything else you can think of doing to the menu based on the current state of the application

    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();

      if (subMenu != null)
      {
        int selectedId;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Any shuffle mode other than SEQUENTIAL checks the on item.
        selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem item = subMenu.findItem(selectedId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();

      if (subMenu != null)
      {
        // OFF, and any value without its own case, checks the off item.
        int selectedId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode)
        {
          case ONE_TRACK:
            selectedId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            selectedId = R.id.repeat_mode_all;
            break;

          case OFF:
          default:
            break;
        }

        MenuItem item = subMenu.findItem(selectedId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @SuppressWarnings("Duplicates")
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    //This method is called whenever an item in your options menu is selected.

    boolean handled = true;

    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        // The scroll position is stored first so refreshList can restore it once the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio591077");
        break;
      }

      case R.id.shuffle_mode_on:
      {
        handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      }

      case R.id.shuffle_mode_off:
      {
        handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      }

      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          handled = false;
        }
        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          handled = false;
        }
        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          handled = false;
        }
        break;
      }

      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }

      case R.id.share:
      {
        String title = "";
        // The service's current track is preferred even when it belongs to another playlist; title
        // and shareable URI are joined with a space. Without a loaded service, this playlist's
        // current item is used, and an empty result falls back to the app name.
        if ((audioService != null) &&
          (audioService.hasTrack()))
        {
          String trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) &&
            (trackTitle.length() > 0) &&
            (!trackTitle.equals(getString(R.string.no_track))))
          {
            title = getString(R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) &&
            (currentItem.hasShareableUri()))
          {
            if (title.length() > 0)
            {
              title = title + " ";
            }
            title = title + currentItem.uri;
          }
        }
        else
        {
          // We need to support sharing from the app components even when the service
          // is not currently loaded with this playlist
          if ((playlist != null) &&
            (playlist.getCurrentIndex() != -1))
          {
            AudioItem audioItem = playlist.getCurrentItem();
            title = buildListeningText(audioItem);
          }
        }

        if (title.length() == 0)
        {
          title = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(shareIntent);
        break;
      }

      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        break;
      }

      default:
      {
        handled = false;
        break;
      }
    }

    if (!handled)
    {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }


  @Override
  public void onStart()
  {
    super.onStart();

    // The player type is read again on every start; the bind intent names the START action, and
    // bindRequested stops a second bind while one is pending.
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      Intent intent = new Intent("com.solrivo.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
      this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, and onStop clears the
    // fields, so each is registered once per start/stop cycle.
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
      IntentFilter filter = new IntentFilter("com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.solrivo.Audio591077.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs before the service connects, so the controls show their idle state until
    // onServiceConnected refreshes them.
    updatePlaybackUi();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onStop()
  {
    super.onStop();

    // Expandable playlists are saved on every stop unless the manager is already saving or
    // expanding.
    if (playlistIsExpandable)
    {
      if (!Audio591077_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylistToFile();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding resets both flags so the next onStart binds again.
    if (serviceBound)
    {
      this.unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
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

    // The cached views are dropped; setTrackTitle, setCurrentTime's callers and the Stopped
    // handler look them up again when needed.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    // Stops the blinker so no further ticks touch the time view.
    blinker.stop();
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // On returning to an expandable playlist the ad is refreshed, an EXPANDED status triggers a
    // new expansion and a SAVED status a reload within 24 hours; other statuses do nothing.
    if (playlistIsExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio591077_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Stores the scroll position; restoreListPosition reads it when the list is next refreshed.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
      // Returning from the write-settings screen resumes the stored request when access is now
      // granted and something is pending; otherwise the pending values are cleared.
      if (canWriteSettings())
      {
        if ((pendingRequestType != -1) &&
          (pendingItemPosition != -1))
        {
          setAsSound(pendingRequestType, pendingItemPosition);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingItemPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  } //onActivityResult

  @SuppressWarnings("Duplicates")
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // The request code is the sound type stored by setAsSound, and the track is taken from
    // pendingItemPosition; whatever the outcome, the pending values are cleared afterwards.
    switch (requestCode)
    {
      case PERMISSION_REQUEST_SET_AS_RINGTONE:
      {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case PERMISSION_REQUEST_SET_AS_NOTIFICATION:
      {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case PERMISSION_REQUEST_SET_AS_ALARM:
      {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRequestType = -1;
    pendingItemPosition = -1;
  } //onRequestPermissionsResult

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);

    // Saved only while a fetch is pending, so onCreate can tell from its presence that the
    // progress dialog was showing.
    if (pendingInfoItem != null)
    {
      state.putParcelable("GettingTrackInfo", pendingInfoItem);
    }

    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is captured only while it is showing and inflated; otherwise
    // onCreate restores the default 0.
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null)
        {
          trackInfoScrollY = scrollView.getScrollY();
          state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    state.putString("StatusText", statusText);
  } //onSaveInstanceState

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case MY_DIALOG_TRACK_INFO:
        // The inflated view is kept in trackInfoView because onPrepareDialog fills it each time
        // the dialog is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            // Closing by OK or cancel clears showingTrackInfo, which onSaveInstanceState and
            // onCreate read to decide whether the dialog is live.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;

      case MY_DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDlg = new ProgressDialog(this);
        dialog = progressDlg;
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running task and removes the dialog, so the
        // next showDialog creates a new one and onPrepareDialog runs again.
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dlgInterface)
          {
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              //prepareDialog will be called if the dialog is redisplayed on resume
              removeDialog(MY_DIALOG_GETTING_TRACK_INFO);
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
  protected void onPrepareDialog(int id, Dialog d)
  {
    super.onPrepareDialog(id, d);

    if (id == MY_DIALOG_TRACK_INFO)
    {
      // Each section's heading, line and text are shown together when its value is non-empty and
      // hidden together otherwise; a missing title shows the no-title string instead.
      if ((showingTrackInfo) &&
        (trackInfoView != null))
      {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
            trackInfoTitle :
            getString(R.string.track_has_no_title);
          textView.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The saved scroll offset is applied through post so it runs after the text is laid
            // out; only the description branch restores it.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              //Set the scroll position after everything is drawn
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
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == MY_DIALOG_GETTING_TRACK_INFO)
    {
      final AudioItem item = pendingInfoItem;
      if (item != null)
      {
        // Live streams fetch stream metadata unless this URL previously failed, in which case
        // empty info is shown straight away.
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            pendingInfoItem = item;
            StreamMetadataTask.TrackInfoListener loadHandler = new StreamMetadataTask.TrackInfoListener()
            {
              @Override
              public void onTrackInfo(TrackInfo result)
              {
                showTrackInfo(item, result, null);
              }

              @Override
              public void onError(String url, int code)
              {
                // Only codes -3 and -1 record the stream as bad.
                if ((code == -3) || (code == -1))
                {
                  lastBadHtml = url;
                }
              }
            }; //loadHandler

            // The task is kept in infoTask so cancel and onDestroy can stop it; its callbacks end
            // up in showTrackInfo or lastBadHtml.
            infoTask = new StreamMetadataTask(loadHandler);
            ((StreamMetadataTask) infoTask).execute(item.uri);
          }
          else
          {
            showTrackInfo(item, TrackInfo.empty(), null);
          }
        }
        else
        {
          pendingInfoItem = item;
          DetailsCallback loadHandler = new DetailsCallback()
          {
            @Override
            public void onDetails(MediaInfo result)
            {
              showTrackInfo(item, TrackInfo.empty(), result);
            }
          }; //loadHandler

          // Bundled assets are read from an asset file descriptor, other items by URI through
          // ChannelLoadTask.
          if (item.isAsset())
          {
            infoTask = new AssetMetadataTask(loadHandler);

            String assetFileName = item.uri;

            // The asset path is prefixed with the playlist folder when one is set; for example
            // folder "music" and uri "a.mp3" open "music/a.mp3".
            String folder = playlist != null ? playlist.folder : null;
            if ((folder != null) &&
              (!"".equals(folder)))
            {
              assetFileName = folder + '/' + assetFileName;
            }

            try
            {
              ((AssetMetadataTask) infoTask).execute(getAssets().openFd(assetFileName));
            }
            catch (IOException e)
            {
              // If the asset cannot be opened the fetch state is cleared and the progress dialog
              // removed through a post, which runs after onPrepareDialog returns.
              e.printStackTrace();
              infoTask = null;
              pendingInfoItem = null;

              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(MY_DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }

            } //catch exception
          }
          else
          {
            infoTask = new ChannelLoadTask(loadHandler);
            ((ChannelLoadTask) infoTask).execute(item.uri);
          }

        }
      }
      else
      {
        // With no item to fetch the progress dialog removes itself, again through a post after
        // preparation ends.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(MY_DIALOG_GETTING_TRACK_INFO);
            }
          });
        }

      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio591077_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int titleTextColor, int contentTextColor)
  {
    // -1 means no title colour; only a real colour tints the controls bar, while the content
    // colour always goes to applyThemeColors, where -1 means use the theme.
    if (titleTextColor != -1)
    {
      toolbarColor = titleTextColor;

      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(contentTextColor);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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

  @Override
  public String[] getParentClassNamesArray()
  {
    Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  private static String getEventName()
  {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int viewId = view.getId();

      if (viewId == R.id.play)
      {
        // Play hands the service this playlist and its current index, or 0 without a playlist;
        // getCurrentIndex may also return -1, which is passed on unchanged.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
          playIntent.putExtra("com.solrivo.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio591077");
        }

      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }

      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

      }
      else if (viewId == R.id.prev)
      {
        // When the service plays this playlist, previous and next go to the service; otherwise
        // only the playlist's current index moves and the rows are redrawn.
        if (isPlayingPlaylist())
        {
          Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(playIntent);
        }
        else
        {
          if (playlist == null)
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          else
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }

        }

      }
      else if (viewId == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(playIntent);
        }
        else
        {
          if (playlist == null)
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          else
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }

        }

      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL is treated as on, so a click switches it to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          String message = getString(R.string.audio_shuffle_is_on);
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, message);
        }
        else
        {
          String message = getString(R.string.audio_shuffle_is_off);
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, message);
        }

      }
      else if (viewId == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Each click moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a
        // toast naming the new mode.
        switch (repeatMode)
        {
          case OFF:
          {
            // Update the repeat mode
            String message = getString(R.string.repeating_current_song);
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, message);
            break;
          }

          case ONE_TRACK:
          {
            // Update the repeat mode
            String message = getString(R.string.repeating_all_songs);
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, message);
            break;
          }

          case ALL_TRACKS:
          {
            // Update the repeat mode
            String message = getString(R.string.repeat_is_off);
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, message);
            break;
          }

          default:
            break;
        }
      }
    }
  } //onClick

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Invalid positions get no menu; each item uses the position as its id so
    // onContextItemSelected can find the track, and the info item is added only when the track
    // exists.
    if (playlist != null)
    {
      if (playlist.isValidIndex(position))
      {
        AudioItem audioItem = playlist.getItem(position);
        String title;

        if (audioItem != null)
        {
          title = audioItem.title;
          menu.setHeaderTitle(title);
          menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          title = getString(R.string.audio_context_menu_title);
          menu.setHeaderTitle(title);
        }

        // The ringtone choice also requires telephony, matching the check in setRingtone.
        if ((ringtoneEnabled) && (hasTelephony()))
        {
          menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
          menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
          menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
          menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  } //onCreateContextMenu

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
    {
      return; //Nothing to do
    }

    playItem(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio591077");
  } //onItemClick

  //Private Methods
  @SuppressWarnings("Duplicates")
  private void startPlaylistLoad(long maxFileAgeMillis)
  {
    // Asks the manager to load the saved file no older than maxFileAgeMillis; the answer arrives
    // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent loadIntent = new Intent("com.solrivo.Audio591077.PlaylistManager.action.LOAD", null, this, Audio591077_PlaylistManager.class);
    loadIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
    startService(loadIntent);
  }

  @SuppressWarnings("Duplicates")
  private void savePlaylistToFile()
  {
    Intent saveIntent = new Intent("com.solrivo.Audio591077.PlaylistManager.action.SAVE", null, this, Audio591077_PlaylistManager.class);
    saveIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The intent carries only the file name, so the playlist is published through the manager's
    // static holder before the service starts.
    Audio591077_PlaylistManager.setCurrentPlaylist(playlist);

    //Start the service to run in the background
    startService(saveIntent);
  }

  // Hands the received playlist to the service, keeping the service's current track
  private void updateServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) &&
      (newPlaylist != null))
    {
      // A service with no playlist simply takes the new one. If its playlist differs from this
      // activity's but has the same id, its current track is carried over; a different playlist
      // returns without changing the service.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }

          // The service's index is kept when it still points at the service's current item;
          // otherwise that item is searched for in the new playlist by identity, then by URI. For
          // example, if the item sits at 5 in the new playlist, index 5 becomes current.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if ((currentIndex == -1) ||
            (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The new playlist also takes over the service's playback state, which saveListPosition
        // later stores.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void playItem(int position)
  {
    if (playlist != null)
    {
      // The index is set even without a service, so the list highlights the chosen row; the item
      // itself is read from the adapter.
      playlist.setCurrentIndex(position);
    }

    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(position);

    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.solrivo.extra.TRACK_INDEX", position);
        startService(playIntent);

        // The title view is dropped so setTrackTitle looks it up again; when not yet bound the
        // play intent is also used to bind, otherwise the controls refresh at once.
        trackTitleView = null;
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          updatePlaybackUi();
        }
      }
    }
  } //playItem

  //Whether the service is currently playing this activity's playlist
  private boolean isPlayingPlaylist()
  {
    // False when the service or the playlist is missing or the service holds another playlist;
    // most UI updates are gated on this.
    return ((audioService != null) &&
      (playlist != null)) &&
      playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // readSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service
    // fallbacks are reached only when getPrefs returns null; getShuffleMode works the same way
    // with SEQUENTIAL.
    Playlist.RepeatMode mode = readSavedRepeatMode();

    if (mode == null)
    {
      // No saved preference yet, so set an initial setting
      if (playlist != null)
      {
        // If there is an initial playlist, use its setting
        mode = playlist.repeatMode;
      }
      else
      {
        if (audioService != null)
        {
          // Service is active, so use its setting
          mode = audioService.getRepeatMode();
        }
        else
        {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return mode;
  } //getRepeatMode

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = readSavedShuffleMode();

    if (mode == null)
    {
      // No saved preference yet, so set an initial setting
      if (playlist != null)
      {
        // If there is an initial playlist, use its setting
        mode = playlist.shuffleMode;
      }
      else
      {
        if (audioService != null)
        {
          // Service is active, so use its setting
          mode = audioService.getShuffleMode();
        }
        else
        {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  } //getShuffleMode

  private Playlist.ShuffleMode readSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      // The stored text is an enum name written by setShuffleMode; valueOf throws if it is not a
      // constant name.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_ORDER_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    return shuffleMode;
  } //readSavedShuffleMode

  private Playlist.RepeatMode readSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
    }

    return repeatMode;
  } //readSavedRepeatMode

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // The activity's playlist is shuffled on every switch to SHUFFLE; the service's playlist is
    // reshuffled only when there is no activity playlist or the two orders differ.
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        if ((playlist == null) ||
          (!servicePlaylist.hasSameOrder(playlist)))
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_ORDER_MODE_PREF, shuffleMode.name());
        // commit writes synchronously, so getShuffleMode reads the new value right after this
        // call.
        editor.commit();
      }
    }

    if ((message != null) &&
      (message.length() > 0))
    {
      showToast(message);
    }
  } //setShuffleMode

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      // SHUFFLE only changes the tint to the primary colour and keeps the current drawable; other
      // modes reset the drawable and use the secondary colour.
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case SHUFFLE:
        {
          imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  } //updateShuffleIcon

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // The service, the playlist, the icon and the preference are all updated, so the mode applies
    // now and to later playlists.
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
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE_PREF, repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) &&
      (message.length() > 0))
    {
      showToast(message);
    }
  } //setRepeatMode

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      // ONE_TRACK has its own drawable; active modes use the primary colour and OFF the secondary.
      switch (repeatMode)
      {
        case OFF:
        {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ONE_TRACK:
        {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ALL_TRACKS:
        {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default:
        {
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  } //updateRepeatIcon

  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    // The adapter is created once and afterwards only given the new playlist; the scroll position
    // is then restored.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591077));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if ((playlist != null) &&
      (audioService != null))
    {
      // Autoplay happens only if the service is stopped, or paused on another playlist, so this
      // never interrupts playback of this playlist; the pending values stay until both playlist
      // and service exist.
      if (autoPlayTrack >= 0)
      {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) ||
          ((audioService.isPaused()) &&
            (!isServicePlaylist)))
        {
          playItem(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (shouldAutoPlay)
      {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) ||
          ((audioService.isPaused()) &&
            (!isServicePlaylist)))
        {
          playItem(0);
        }
      }

      shouldAutoPlay = false;
    }
  } //refreshList

  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.solrivo.Audio591077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591077_PlaylistManager.class);

    // The manager is seeded with a playlist that has the id, modes and owner but no tracks; the
    // resource ids in the intent tell it what to expand, and SAVE_AFTER_EXPANDING makes it write
    // the file.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = PLAYLIST_NAME;
    playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = this.getClass().getName();
    Audio591077_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    expandIntent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES_ID);
    expandIntent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
    expandIntent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RES_ID);
    expandIntent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);

    expandIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    startRefreshAnimation();
  } //expandPlaylist

  private void restoreListPosition()
  {
    int firstVisibleItem = 0;

    // Falls back to row 0 when nothing was saved.
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      firstVisibleItem = settings.getInt(LIST_INDEX_KEY, firstVisibleItem);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(firstVisibleItem);
      }
    }
  }

  private void saveListPosition()
  {
    int firstVisibleItem = 0;

    if (layoutManager != null)
    {
      // The first fully visible row is stored; NO_POSITION, for instance with an empty list,
      // becomes 0.
      firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION)
      {
        firstVisibleItem = 0;
      }

      SharedPreferences.Editor editor;
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        editor = settings.edit();
        if (editor != null)
        {
          editor.putInt(LIST_INDEX_KEY, firstVisibleItem);

          if (playlist != null)
          {
            editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
            editor.putInt(PLAYING_INDEX_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  } //saveListPosition

  private boolean hasTelephony()
  {
    // A missing TelephonyManager counts as having telephony; otherwise any phone type other than
    // NONE does.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no separate write-settings grant, so access is assumed.
    return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
  }

  private SharedPreferences getPrefs()
  {
    // Named preferences for the modes, separate from the getPreferences store used for list
    // position.
    return getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
  }

  private boolean isCachedFileAvailable(String filePath)
  {
    // Null or empty names count as unavailable; otherwise the cache service maps the name to a
    // full path and the file must exist.
    return (audioCacheService != null) &&
      (filePath != null) &&
      (filePath.length() > 0) &&
      new File(audioCacheService.getCachedFilePath(filePath)).exists();
  }

  /**
   * Builds "title (artist, album, year)" with only the present parts, then adds the URI when
   * shareable; for example "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a
   * title the URI alone is used. The result is wrapped in the listening_to string.
   */
  private String buildListeningText(AudioItem item)
  {
    String title = "";
    if (item != null)
    {
      String uri = item.uri;
      title = item.title;

      if ((title == null) ||
        (title.length() <= 0))
      {
        title = "";
        if ((uri != null) &&
          (uri.length() > 0))
        {
          title = item.uri;
        }
      }
      else
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          title += " (";

          if (hasArtist)
          {
            title += artist;

            if (hasAlbum)
            {
              title += ", " + album;
            }
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }

          title += ")";
        }

        if (item.hasShareableUri())
        {
          if (title.length() > 0)
          {
            title = title + " ";
          }
          title = title + item.uri;
        }
      } //if title present
    } //if non-null item

    return getString(R.string.listening_to, title);
  }

  private void setTotalTime(String theText)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(theText);
    }
  }

  private void setCurrentTime(String theText)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(theText);
    }
  }

  private void setTrackTitle(String theText)
  {
    // statusText is recorded even when the view is missing, so onSaveInstanceState keeps the
    // latest text.
    statusText = theText;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(theText);
    }
  }

  private void applyThemeColors(int color)
  {
    // With -1 the primary colour comes from the toolbar theme when it resolves and otherwise stays
    // as it is; the secondary colour is derived from the theme, or equals the primary.
    if (color == -1)
    {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
      }
    }
    else
    {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
    }

    // Play, pause, prev, next and the time and title texts take the primary colour; the shuffle
    // and repeat indicators take the secondary, until their update methods tint an active mode.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }
  } //applyThemeColors

  private boolean isNewHtml(String html)
  {
    // A null URL is never new, and neither is the last one that failed.
    return (html != null) &&
      (!html.equals(lastBadHtml));
  }

  @SuppressWarnings("deprecation")
  private void setRingtone(int position, int type)
  {
    // Requires mounted external storage, an existing item, and a non-live track; a ringtone also
    // needs telephony. Item, folder and type then go to SetRingtoneService.
    if (isStorageMounted())
    {
      AudioItem audioItem = null;

      if (playlist != null)
      {
        if (playlist.isValidIndex(position))
        {
          audioItem = playlist.getItem(position);
        }

        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            String typeString = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) &&
            (type == RingtoneManager.TYPE_RINGTONE))
          {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
          }
        }
        else
        {
          String message = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        String message = getString(R.string.error_no_playlist);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String typeString = getSoundTypeName(type);
      String message = getString(R.string.unable_to_set_no_external_storage, typeString);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  } //setRingtone

  private String getSoundTypeName(int type)
  {
    int resId;
    // Only the three RingtoneManager types have names; any other type throws.
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(resId);
  }

  private void requestWriteSettings(final int type, final int position)
  {
    // Type and position are stored first so onActivityResult can resume them; OK opens the system
    // write-settings screen for this package, while cancel or the negative button clears the
    // pending values.
    pendingRequestType = type;
    pendingItemPosition = position;

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dlgInterface, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.solrivo"));
            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default: //The dialog is automatically dismissed when a dialog button is clicked.
          {
            pendingRequestType = -1;
            pendingItemPosition = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dlgInterface)
      {
        pendingRequestType = -1;
        pendingItemPosition = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, positiveListener, cancelListener);
  } //requestWriteSettings

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void stopTimeBlink()
  {
    if (blinker != null)
    {
      // Does nothing until the time view has been looked up, so an earlier call leaves the blinker
      // running.
      if (currentTimeView != null)
      {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private static boolean isStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void setAsSound(int type, int position)
  {
    // Type and position are stored before asking for storage permission, because the result
    // callback reads them; when permission is already held the sound is set now and the values
    // cleared.
    pendingRequestType = type;
    pendingItemPosition = position;

    boolean alreadyGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (!alreadyGranted)
    {
      // When a rationale is needed, a confirm dialog asks first and its OK button requests
      // permission using the stored type as request code.
      boolean requiresJustification = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (requiresJustification)
      {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dlgInterface, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                ActivityCompat.requestPermissions(Audio591077.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default: //The dialog is automatically dismissed when a dialog button is clicked.
              {
                pendingRequestType = -1;
                pendingItemPosition = -1;
                break;
              }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dlgInterface)
          {
            pendingRequestType = -1;
            pendingItemPosition = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, positiveListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else
    {
      switch (type)
      {
        case PERMISSION_REQUEST_SET_AS_RINGTONE:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_REQUEST_SET_AS_NOTIFICATION:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_REQUEST_SET_AS_ALARM:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestType = -1;
      pendingItemPosition = -1;
    }
  } //setAsSound

  private void showToast(String message)
  {
    if ((message != null) &&
      (message.length() > 0))
    {
      // One Toast is reused, so a new message replaces the one showing instead of queueing behind
      // it.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo, final MediaInfo tags)
  {
    // Called from task callbacks; fetch state is cleared at once and the dialog work is posted to
    // the handler so it runs on the main thread.
    infoTask = null;
    pendingInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          //Closes it if already showing
          removeDialog(MY_DIALOG_GETTING_TRACK_INFO);

          String eol = System.getProperty("line.separator");
          String info;

          // TrackInfo.empty() is compared by reference; for real stream info, a non-empty stream
          // title is added to the track title after two line breaks, and a non-zero status selects
          // the online text.
          if ((trackInfo == null) ||
            (trackInfo == TrackInfo.empty()))
          {
            trackInfoTitle = trackItem.title;
            info = "";
          }
          else
          {
            trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ?
              trackItem.title + eol + eol + trackInfo.getStreamTitle() : trackItem.title;

            info = getString(trackInfo.status != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) +
              eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
              eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
              eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
              eol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }

          // Without tags the artist, album and year are empty, so onPrepareDialog hides those
          // sections.
          String trackArtist = tags != null ? tags.artist : "";
          String trackAlbum = tags != null ? tags.album : "";
          String trackYear = tags != null ? tags.year : "";
          String trackShoutcast = info;
          String trackDescription = trackItem.description;

          trackInfoShoutcast = trackShoutcast;
          trackInfoArtist = trackArtist;
          trackInfoAlbum = trackAlbum;
          trackInfoYear = trackYear;
          trackInfoDescription = trackDescription;
          // A new result starts the dialog at the top; showingTrackInfo is set before showDialog
          // so onPrepareDialog fills the view.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(MY_DIALOG_TRACK_INFO);

          isNewHtml(trackItem.uri);
        }
      });
    }
  } //showTrackInfo

  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // The pause button shows only while playing this activity's playlist; in every other case play
    // is shown.
    boolean isPlayingPlaylist = isPlaying ? isPlayingPlaylist() : false;

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (isPlayingPlaylist)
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
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (isPlayingPlaylist)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  } //updatePlayPauseButtons

  private void updatePlaybackUi()
  {
    //Update the seekbar
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if ((audioService != null) &&
        (isPlayingPlaylist()))
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          // The bar's maximum is the track duration; a position of -1 shows 0:00, and so does a
          // duration of -1.
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // Set the title in case this was called in response to the ui reinitializing, and the playlist was playing, but the track name was not retained.
          if ((trackTitleView == null) ||
            (statusText == null) ||
            (statusText.equals(getString(R.string.no_track))))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seekPosition = audioService.getPosition();
          String timeText;
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            timeText = TimeFormat.format(seekPosition);
          }
          else
          {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTime(timeText);
          duration = audioService.getDuration();
          timeText = (duration != -1) ? TimeFormat.format(duration) : "0:00";
          setTotalTime(timeText);
          // While playing, progressRunnable is scheduled after 1000 ms and then keeps rescheduling
          // itself.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int i, boolean b)
          {
            // Only user drags (b true) seek the service, and only while it plays this playlist;
            // programmatic progress updates are ignored here.
            if ((b) &&
              (audioService != null))
            {
              if (isPlayingPlaylist())
              {
                audioService.seekTo(i);
              }

              setCurrentTime(TimeFormat.format(i));
            }
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Without this playlist playing, the bar is disabled, times zeroed, the title set to
        // no-track and the rows redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  } //updatePlaybackUi

  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      // Reschedules itself every 1000 ms while the service plays; it stops when playback stops or
      // when onStop has cleared seekBar.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormat.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  }; //progressRunnable

  private void startRefreshAnimation()
  {
    // Before the options menu exists, only the flag is set and onCreateOptionsMenu starts the
    // animation later; otherwise the refresh item shows the progress layout.
    if (refreshItem == null)
    {
      startProgressWhenReady = true;
    }
    else
    {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
  }

  private void stopRefreshAnimation()
  {
    // Restores the plain refresh item and clears the deferred request so a menu built later does
    // not start the animation.
    if (refreshItem != null)
    {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }
} //Audio591077
