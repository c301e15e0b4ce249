/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources and may save it, and SAVE writes the current playlist to a file. Results go out as
 * local broadcasts carrying the filename, the playlist id or the status name. Every status change
 * is also committed to private shared preferences, so other components can poll it through the
 * static readStatus helpers without binding. The playlist from a successful load or expand is kept
 * in a static field, which later EXPAND and SAVE intents read. A CANCEL intent takes effect in
 * onStartCommand, before it would wait in the queue.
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

public class Audioplayer_1577529439_64fe45a6fd_PlaylistManager
  extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value passed to setStatus; it is volatile because onDestroy reads it on the
   * main thread while the worker thread writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and checked by the worker between steps; nothing in this class clears
   * it, so it stays set for the life of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander now in use are kept in volatile fields so that CANCEL handling or
   * onDestroy on the main thread can reach the one the worker holds.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives any one intent and service instance; LOAD and EXPAND replace it, and
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1577529439_64fe45a6fd_PlaylistManager() {
    super("Audioplayer_1577529439_64fe45a6fd_PlaylistManager");
  }
  
  /**
   * The max-age extra of 0 turns off the staleness check in loadPlaylist, so a file loaded through
   * this intent is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.action.LOAD", null, context, Audioplayer_1577529439_64fe45a6fd_PlaylistManager.class);
    i.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
    i.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader used for saving is not marked cancelled here while the status is SAVING; only a
    // pending or running load is flagged.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending() || loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending() || expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // 60 * 24 * 60 * 1000 = 86,400,000 ms, one day; it applies only when the intent has no
        // max-age extra.
        int maxPlaylistAge = 60 * 24 * 60 * 1000;
        Playlist playlistLoaded = null;
        String filenameToLoad = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        // A missing or empty filename fails at once with ERROR_LOADING, before any loader is
        // created.
        if ((filenameToLoad == null) || ("".equals(filenameToLoad))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filenameToLoad, null);
          return;
        }
        playlistLoaded = loadPlaylist(filenameToLoad, maxAge);
        // A cancelled loader makes loadPlaylist return null with the status still LOADING; this
        // check turns that case into CANCELLED_LOADING and an error broadcast instead of a
        // not-loaded broadcast.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filenameToLoad, null);
          return;
        }
        if (playlistLoaded != null) {
          if (playlistLoaded != null) {
            Intent i = new Intent();
            i.setAction("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            // The static playlist is replaced before the broadcast is sent, so a receiver that
            // reads getCurrentPlaylist gets the one named by the PLAYLIST_ID extra.
            setCurrentPlaylist(playlistLoaded);
            i.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filenameToLoad);
            i.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
            broadcastManager.sendBroadcast(i);
          }
        } else {
          Intent i = new Intent();
          i.setAction("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          i.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why loading failed, for example NOT_FOUND or STALE. If the
          // loader reports failure without throwing, the status is ERROR_LOADING.
          i.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
          i.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filenameToLoad);
          broadcastManager.sendBroadcast(i);
        }
        return;
      }
      if ("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlistToExpand = getCurrentPlaylist();
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        boolean saveAfterExpanding = false;
        // Captured before expansion so that every later error broadcast names the playlist that
        // was current when the request began.
        String previousPlaylistId = playlistToExpand.id;
        Playlist expandedPlaylist = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesArrayResId = 0;
        String filenameToSave = null;
        // Each resource id falls back to 0 when its extra is missing.
        filesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", filesResId);
        titlesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        descriptionsResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        trackTypesArrayResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesArrayResId);
        filenameToSave = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
        // Saving is switched on only by the boolean extra; a null filename still passes this test,
        // and savePlaylist then reports it as ERROR_SAVING.
        if ((!"".equals(filenameToSave)) && (intent.getBooleanExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
            if (expander != null) {
              // Copied onto the expander before expand and build run, so these settings are in
              // place when the new playlist is built.
              expander.loadPolicy = playlistToExpand.loadPolicy;
              expander.shuffleMode = playlistToExpand.shuffleMode;
              expander.repeatMode = playlistToExpand.repeatMode;
              expander.ownerClassName = playlistToExpand.ownerClassName;
              // The arrays are passed in the order files, titles, descriptions, track types, each
              // looked up by its resource-id extra.
              expandedPlaylist = expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesArrayResId)).build();
            }
          }
        }
        // A cancel that arrives during expand is caught here and takes precedence over any
        // playlist that was built, which is then dropped.
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, previousPlaylistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist as it was before expansion, since the static field
          // has not yet been replaced.
          AudioService.onPlaylistExpanded(playlistToExpand);
          if (expandedPlaylist != null) {
            Intent i = new Intent();
            i.setAction("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(expandedPlaylist);
            i.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(i);
          }
          // Saving happens after the EXPANDED broadcast and moves the status on to SAVED or
          // ERROR_SAVING with a broadcast of its own.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filenameToSave);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, previousPlaylistId);
        }
        return;
      }
      if ("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = getCurrentPlaylist();
        String filenameToSave = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
        // The playlist is whatever the last load or expand left in the static field; if there is
        // none, savePlaylist reports ERROR_SAVING.
        savePlaylist(playlistToSave, filenameToSave);
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.action.CANCEL".equals(action)) {
        // The CANCEL intent still lands in this queue because onStartCommand passes it on to the
        // superclass; its work is already done, so it is dropped.
        return;
      }
    }
  }
  
  // Cancel requests are handled here so they are not queued behind running work.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      // This runs on the main thread as soon as the intent arrives, so the worker sees the flag
      // and the cancelled loader or expander through the volatile fields while its current intent
      // is still in progress.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // The superclass call below still queues this intent after the stop request.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * A playlist is returned only when the file loads without being cancelled and is fresh enough;
   * failures return null with a status that says why, while a cancel leaves the status unchanged
   * so the caller can report it.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    long age;
    Playlist playlistLoaded = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return playlistLoaded;
    try {
      // The clock is read before loading, so the age is measured from when the load started.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      if ((loader.isCancelled()) || (loader.hasFailed())) {
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlistLoaded;
      }
      age = now - loader.timestamp;
      // A max age of 0 or less skips the check, and a timestamp in the future (negative age)
      // counts as stale. Example: with the one-day default, a file stamped 25 hours earlier has
      // age 90,000,000 ms, above 86,400,000, so the result is STALE.
      if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
        setStatus(PlaylistStatus.STALE);
        return playlistLoaded;
      }
      // readPlaylist runs only after the age check, so a stale file never reaches readPlaylist or
      // AudioService.
      playlistLoaded = loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlistLoaded);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlistLoaded;
  }
  
  /**
   * Succeeds only with a non-null playlist and a non-empty filename; every failure, including an
   * IOException from save, falls through to ERROR_SAVING and an error broadcast that carries the
   * filename when it is not null.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Placing the saving loader in the shared field lets a CANCEL during the write reach it,
      // while onDestroy leaves it alone under SAVING status.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field and the stored preference are updated together, so readStatus in other components
   * sees each step the worker takes.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }
  
  /**
   * The status extra is the current status name, so receivers can tell which stage failed; the
   * filename and playlist id are added only when not null.
   */
  private void broadcastError(String filename, String previousPlaylistId) {
    Intent i = new Intent();
    i.setAction("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      i.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
    }
    if (previousPlaylistId != null) {
      i.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", previousPlaylistId);
    }
    broadcastManager.sendBroadcast(i);
  }
  
  private void saveStatus(String key, PlaylistStatus s) {
    SharedPreferences prefs = getSharedPreferences("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putString(key, s.name());
    // commit writes synchronously on the worker thread, so the stored status is up to date before
    // the next step or broadcast.
    editor.commit();
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
   * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus saved = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      saved = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return saved;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * This matches the leading part of the action and broadcast strings used in this class, so
   * callers can build those strings from it.
   */
  public static String getPackagePrefix() {
    return "com.solrivo.Audioplayer_1577529439_64fe45a6fd.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audioplayer_1577529439_64fe45a6fd_PlaylistManager.currentPlaylist = currentPlaylist;
  }
}
