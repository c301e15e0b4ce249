/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and reports each
 * result as a local broadcast. LOAD reads a playlist file, EXPAND rebuilds the current playlist
 * from four string-array resources, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in shared preferences under "STATUS", so the static
 * getStatus, isLoading, isExpanding and isSaving helpers can read progress from any
 * ContextWrapper. The result is kept in a static currentPlaylist: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist.
 * CANCEL is acted on in onStartCommand rather than in the worker queue.
 */
package com.solrivo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610639375_022d607285_PlaylistManager
  extends IntentService
{
  /**
   * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on the
   * main thread while the worker thread uses it.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Last status set by setStatus; error and not-loaded broadcasts send its name, so it must be set
   * before they are built.
   */
  private volatile PlaylistStatus status;
  /**
   * Set by a CANCEL intent and never cleared in this class, so a later LOAD or EXPAND handled by
   * the same instance reports itself as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so the playlist survives between intents and between service instances within the
   * process.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1610639375_022d607285_PlaylistManager()
  {
    super("Audioplayer_1610639375_022d607285_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Puts a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
   * this extra falls back to 86400000 ms in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
      "com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.LOAD", null, context, Audioplayer_1610639375_022d607285_PlaylistManager.class);
    intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra(
      "com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 
      0L);
    return intent;
  }
  
  /**
   * Returns the playlist, or null when the load was cancelled, failed, was stale or hit an I/O
   * error, and sets the matching status along the way. FRESH is set only on success, and
   * AudioService is told before onHandleIntent stores the playlist in currentPlaylist.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    long now = 0L;
    Playlist playlist = null;
    this.loadTask = new Playlist.PlaylistLoader();
    if (this.loadTask == null) {
      return null;
    }
    try {
      // The time is taken before loading starts, so the playlist's age is measured from the start
      // of the load.
      now = System.currentTimeMillis();
      this.loadTask.load(this, filename);
      // A cancelled loader returns null without changing the status, so the caller still sees
      // LOADING; a failed one sets ERROR_LOADING.
      if ((this.loadTask.isCancelled()) || (this.loadTask.hasFailed()))
      {
        if (this.loadTask.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      // A positive maximum age rejects playlists saved too long ago or in the future
      long age = now - this.loadTask.timestamp;
      // With maxAge 86400000, a playlist stamped 90000000 ms before now has age = 90000000 and is
      // STALE. A stamp after now makes age negative and is also STALE.
      if ((maxAge > 0L) && (
        (age < 0L) || 
        (age > maxAge))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // The playlist is read only after the age check has passed, so stale data is never parsed.
      playlist = this.loadTask.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e) {
      // This catch comes before the IOException catch, so a missing file is reported as NOT_FOUND
      // rather than as ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so callers without a service instance can query it, and returns
   * UNKNOWN when no status has been stored yet. The stored value is always an enum name written by
   * saveStatus, which valueOf maps back to the enum.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = 
      context.getSharedPreferences("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager", 
      0);
    if ((prefs != null) && 
      (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(
        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  /**
   * This prefix is shared by the action strings and the broadcast strings used below.
   */
  public static String getActionPrefix() {
    return "com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast
   * without touching loadTask. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED
   * broadcast, or ERROR_SAVING on an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || 
      ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Saving reuses the loader type and the loadTask field; onDestroy leaves it alone while the
    // status is SAVING.
    this.loadTask = new Playlist.PlaylistLoader(playlist);
    if (this.loadTask == null) {
      return;
    }
    try {
      this.loadTask.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      sendPlaylistSavedBroadcast(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
  }
  
  /**
   * Updates the field used by the broadcasts and the preference read by the static queries, in
   * that order.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void sendPlaylistSavedBroadcast(String filename) {
    Intent intent = new Intent();
    intent
      .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
    
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = 
      getSharedPreferences("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager", 
      0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra carries whatever this.status holds at this moment; FILENAME and PLAYLIST_ID
   * are added only when they are non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent intent = new Intent();
    intent
      .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solrivo.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and also as saving in isSaving, so both return true while
    // an expansion runs.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // All the broadcast methods use this instance, which is set before any intent reaches
    // onHandleIntent.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // An active save is not cancelled, so the file write can finish. A pending or running load is
    // marked CANCELLED, and an active expansion is always cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loadTask != null) && (
        (this.loadTask.isRunning()) || (this.loadTask.isPending())))
        this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expandTask != null) && (
      (this.expandTask.isRunning()) || (this.expandTask.isPending()))) {
      this.expandTask.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    
    if ("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is stored before the filename is checked, so a bad intent moves the status from
      // LOADING straight to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      
      String filename = 
        intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
      
      long maxAge = 
        intent.getLongExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        86400000L);
      
      // A null or empty filename is rejected before any loader is created.
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      
      Playlist playlist = loadPlaylist(filename, maxAge);
      
      // This is checked after loadPlaylist returns, so a CANCEL that arrives during the load gives
      // CANCELLED_LOADING and an error broadcast even when a playlist was read.
      if ((this.cancelled) || ((this.loadTask != null) && (this.loadTask.isCancelled())) || 
        ((this.expandTask != null) && (this.expandTask.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      
      // The STATUS extra here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
      // was cancelled.
      if (playlist == null) {
        Intent broadcast = new Intent();
        broadcast
          .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.solrivo.PlaylistManager.extra.STATUS", 
          this.status.name());
        broadcast.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcast);
        return;
      }
      
      // currentPlaylist is replaced only when the load succeeds; a failed load keeps the previous
      // playlist.
      if (playlist != null) {
        Intent broadcast = new Intent();
        broadcast
          .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        broadcast.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", 
          playlist.id);
        
        this.broadcaster.sendBroadcast(broadcast);
      }
    } else if ("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.EXPAND".equals(action)) {
      // Expands whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must come first; a
      // null playlist gives ERROR_EXPANDING.
      setStatus(PlaylistStatus.EXPANDING);
      
      Playlist playlistToExpand = Audioplayer_1610639375_022d607285_PlaylistManager.currentPlaylist;
      
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      
      String playlistId = playlistToExpand.id;
      
      int filesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", 0);
      
      int titlesResId = 
        intent.getIntExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", 0);
      
      int descriptionsResId = 
        intent.getIntExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      
      int trackTypesResId = 
        intent.getIntExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      
      String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
      
      boolean saveAfterExpanding = false;
      // A null filename also passes this test. For example, FILENAME missing and
      // SAVE_AFTER_EXPANDING true leads savePlaylist to set ERROR_SAVING right after EXPANDED.
      if (!"".equals(filename)) {
        saveAfterExpanding = intent.getBooleanExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      }
      
      Playlist expandedPlaylist = null;
      // The cancel flag is checked once, before the resource arrays are read; a later cancel is
      // seen through expandTask.isCancelled() below.
      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistToExpand.id);
        return;
      } else if (playlistToExpand != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The expander starts from the source playlist's id and name and receives its load
          // policy, shuffle, repeat and owner settings before expand(...).build() produces the new
          // playlist.
          this.expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
          if (this.expandTask != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            
            this.expandTask.loadPolicy = playlistToExpand.loadPolicy;
            this.expandTask.shuffleMode = playlistToExpand.shuffleMode;
            this.expandTask.repeatMode = playlistToExpand.repeatMode;
            this.expandTask.ownerClassName = playlistToExpand.ownerClassName;
            
            expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // If resources are unavailable, expandTask stays as it was and expandedPlaylist stays null,
      // which gives ERROR_EXPANDING unless an earlier expander was cancelled.
      if ((this.expandTask == null) || (!this.expandTask.isCancelled())) {
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService receives the source playlist, and it is called before currentPlaylist
          // switches to the expanded one.
          AudioService.onPlaylistExpanded(playlistToExpand);
          
          if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast
              .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", 
              expandedPlaylist.id);
            
            this.broadcaster.sendBroadcast(broadcast);
          }
          
          // The save runs after the EXPANDED broadcast, so the status then goes through SAVING to
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
      }
    } else if ("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      
      // Writes whatever currentPlaylist holds; if it is null, savePlaylist reports ERROR_SAVING.
      Playlist playlist = Audioplayer_1610639375_022d607285_PlaylistManager.currentPlaylist;
      
      String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
      
      savePlaylist(playlist, filename);
    } else if ("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      if (
        "com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.CANCEL"
        .equals(action)) {
        this.cancelled = true;
        
        if (this.loadTask != null) {
          this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null) {
          this.expandTask.cancel();
        }
        // stopSelf leads to onDestroy, which checks the same tasks again.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
