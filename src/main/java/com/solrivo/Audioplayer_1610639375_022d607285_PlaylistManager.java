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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * It reports results as local broadcasts and also stores its status in shared preferences, so
 * other components can query it through the static methods.
 */
public class Audioplayer_1610639375_022d607285_PlaylistManager
  extends IntentService
{
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so the playlist outlives this service instance and is shared with later EXPAND and
   * SAVE intents in the same process.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1610639375_022d607285_PlaylistManager()
  {
    super("Audioplayer_1610639375_022d607285_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * The maximum age passed here is 0, which turns off the age check in loadPlaylist. Without this
   * extra, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent(
      "com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1610639375_022d607285_PlaylistManager.class);
    localIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra(
      "com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 
      0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong) {
    long l1 = 0L;
    Playlist localPlaylist = null;
    this.loadTask = new Playlist.PlaylistLoader();
    if (this.loadTask == null) {
      return null;
    }
    try {
      // Age is measured from when the load starts, not from when it ends.
      l1 = System.currentTimeMillis();
      this.loadTask.load(this, paramString);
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
      long l2 = l1 - this.loadTask.timestamp;
      // With paramLong 86400000, a playlist stamped 90000000 ms before l1 has l2 = 90000000 and is
      // STALE. A stamp after l1 makes l2 negative and is also STALE.
      if ((paramLong > 0L) && (
        (l2 < 0L) || 
        (l2 > paramLong))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      localPlaylist = this.loadTask.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      
      // AudioService is told about the playlist before any broadcast goes out.
      AudioService.onPlaylistLoaded(localPlaylist);
    }
    catch (FileNotFoundException localFileNotFoundException) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus constant
   * name, so renaming a constant breaks valueOf for values already saved.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences localSharedPreferences = 
      paramContextWrapper.getSharedPreferences("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager", 
      0);
    if ((localSharedPreferences != null) && 
      (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(
        localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }
  
  /**
   * Action and broadcast names start with this prefix. Extra keys use a shorter prefix and do not.
   */
  public static String getActionPrefix() {
    return "com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast,
   * without creating a loader.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist == null) || (paramString == null) || 
      ("".equals(paramString))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // This replaces loadTask. onDestroy leaves the loader alone while the status is SAVING.
    this.loadTask = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loadTask == null) {
      return;
    }
    try {
      this.loadTask.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      sendPlaylistSavedBroadcast(paramString);
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(paramString, null);
    }
  }
  
  /**
   * The field feeds the STATUS extra of broadcasts. The preference feeds the static queries, so
   * both must be updated together.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void sendPlaylistSavedBroadcast(String paramString) {
    Intent localIntent = new Intent();
    localIntent
      .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", paramString);
    
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
    SharedPreferences localSharedPreferences = 
      getSharedPreferences("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager", 
      0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit is synchronous, so the new status is readable before the next step runs.
        localEditor.commit();
      }
    }
  }
  
  /**
   * Always carries the current status. The file name and playlist id are added only when they are
   * non-null.
   */
  private void sendErrorBroadcast(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent
      .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.solrivo.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING also counts as saving.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A pending or running loader is marked cancelled, except while SAVING, so an ongoing save is
    // not cut short.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String action = paramIntent.getAction();
    
    if ("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.LOAD".equals(action)) {
      // LOADING is stored first so that isLoading reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      
      String str1 = 
        paramIntent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
      
      // Defaults to 86400000 ms (24 × 60 × 60 × 1000) when the extra is absent. A value of 0 or
      // less disables the age check.
      long l1 = 
        paramIntent.getLongExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        86400000L);
      
      if ((str1 == null) || ("".equals(str1))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(str1, null);
        return;
      }
      
      Playlist local1 = loadPlaylist(str1, l1);
      
      // Cancellation wins over the result: even a successfully loaded playlist is dropped as
      // CANCELLED_LOADING.
      if ((this.cancelled) || ((this.loadTask != null) && (this.loadTask.isCancelled())) || 
        ((this.expandTask != null) && (this.expandTask.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(str1, null);
        return;
      }
      
      // The STATUS extra here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
      // was cancelled.
      if (local1 == null) {
        Intent localIntent2 = new Intent();
        localIntent2
          .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        localIntent2.putExtra("com.solrivo.PlaylistManager.extra.STATUS", 
          this.status.name());
        localIntent2.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", str1);
        this.broadcaster.sendBroadcast(localIntent2);
        return;
      }
      
      if (local1 != null) {
        Intent localIntent1 = new Intent();
        localIntent1
          .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        // Set before the broadcast so that receivers can read it through getCurrentPlaylist.
        currentPlaylist = local1;
        localIntent1.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", str1);
        localIntent1.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", 
          local1.id);
        
        this.broadcaster.sendBroadcast(localIntent1);
      }
    } else if ("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      
      // EXPAND works on whatever an earlier LOAD or setCurrentPlaylist left here.
      Playlist local2 = Audioplayer_1610639375_022d607285_PlaylistManager.currentPlaylist;
      
      if (local2 == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      
      // The id is captured before expansion so that error broadcasts can still name the playlist.
      String str2 = local2.id;
      
      // All four string-array resource ids must be supplied, because 0 is not a valid resource id
      // for getStringArray.
      int i = paramIntent.getIntExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", 0);
      
      int j = 
        paramIntent.getIntExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", 0);
      
      int k = 
        paramIntent.getIntExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      
      int m = 
        paramIntent.getIntExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      
      String str3 = paramIntent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
      
      boolean bool = 
        "".equals(str3);
      int n = 0;
      // Saving after expansion is requested only when the file name is not empty. A null name
      // passes here, but savePlaylist then rejects it with ERROR_SAVING.
      if (!bool) {
        n = paramIntent.getBooleanExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
      }
      
      Object localObject = null;
      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, local2.id);
        localObject = null;
        return;
      } else if (local2 != null) {
        Resources localResources = getResources();
        if (localResources != null) {
          this.expandTask = new Playlist.PlaylistExpander(local2.id, local2.name);
          if (this.expandTask != null) {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            
            this.expandTask.loadPolicy = local2.loadPolicy;
            this.expandTask.shuffleMode = local2.shuffleMode;
            this.expandTask.repeatMode = local2.repeatMode;
            this.expandTask.ownerClassName = local2.ownerClassName;
            
            localObject = this.expandTask.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      if ((this.expandTask == null) || (!this.expandTask.isCancelled())) {
        if (localObject != null) {
          setStatus(PlaylistStatus.EXPANDED);
          
          AudioService.onPlaylistExpanded(local2);
          
          if (localObject != null) {
            Intent localIntent3 = new Intent();
            localIntent3
              .setAction("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the current one before PLAYLIST_EXPANDED is sent.
            currentPlaylist = (Playlist)localObject;
            localIntent3.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", 
              ((Playlist)localObject).id);
            
            this.broadcaster.sendBroadcast(localIntent3);
          }
          
          // The save runs after the EXPANDED broadcast and moves the status on to SAVING and then
          // SAVED or ERROR_SAVING.
          if (n != 0) {
            savePlaylist((Playlist)localObject, str3);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, str2);
        }
      } else {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, str2);
      }
    } else if ("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      
      // A null current playlist is left for savePlaylist to report as ERROR_SAVING.
      Playlist local3 = Audioplayer_1610639375_022d607285_PlaylistManager.currentPlaylist;
      
      String str4 = paramIntent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
      
      savePlaylist(local3, str4);
    } else if ("com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches tasks while an earlier
   * intent is still being handled. cancelled is never reset, so every later LOAD or EXPAND handled
   * by this instance reports cancelled.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null) {
      String str = paramIntent.getAction();
      if (
        "com.solrivo.Audioplayer_1610639375_022d607285.PlaylistManager.action.CANCEL"
        .equals(str)) {
        this.cancelled = true;
        
        if (this.loadTask != null) {
          this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null) {
          this.expandTask.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued here and is ignored by onHandleIntent.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
