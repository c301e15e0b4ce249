/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action in onHandleIntent. Each step records a PlaylistStatus in both the status
 * field and SharedPreferences, so the static isExpanding-style helpers can check progress from any
 * context. Results go out as local broadcasts that carry filename, playlist id or status extras.
 * The latest loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests read. A CANCEL intent is acted on in onStartCommand, before it is queued, by flagging
 * the active loader or expander.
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

public class Audio580974_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors. It is set by a successful LOAD or
     * EXPAND or by setLoadedPlaylist, and it is the input of EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and are read or
     * changed on the main thread in onStartCommand and onDestroy. Volatile makes those writes
     * visible across the two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. It is checked after a load and before an expansion starts
     * reading resources.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast method dereferences it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent aimed at this service. Its max-age extra is 0, so
     * loadPlaylist skips the staleness test, while an intent without that extra gets the 24-hour
     * default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio580974_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);


        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the header read was cancelled
     * or failed. On cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist=null;

        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
        // CANCELLED while the load runs.
        store=new Playlist.PlaylistLoader();

        if (store!=null) {
            try {
                // The start time is taken before the header read, so a slow read does not inflate
                // the age.
                long start=System.currentTimeMillis();

                store.load(this, filename);

                // If the loader was cancelled without failing, no status is set and null is
                // returned; onHandleIntent then sees store.isCancelled() and reports
                // CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: maxAgeMillis 86,400,000 (24 h) and a timestamp 25 h before start
                    // give an age of 90,000,000, which is over the limit, so STALE. A timestamp
                    // later than start gives a negative age, which is also STALE. A maxAgeMillis
                    // of 0 skips the test.
                    long age = start - store.timestamp;

                    // Discard stale playlists
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The body is read only in this branch. If readPlaylist throws, the
                        // IOException handler sets ERROR_LOADING and null is returned, so FRESH
                        // and the AudioService notice follow only a completed read.
                        playlist = store.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value that putStatus last wrote under the same preferences name and STATUS key; an
     * absent key yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=context.getSharedPreferences("com.solrivo.Audio580974.PlaylistManager",
                0);
        String key="STATUS";

        if (prefs!=null && prefs.contains(key)) {
            // The stored string is an enum name written by putStatus, so valueOf maps it back to
            // the constant.
            status= PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * IntentService needs a no-argument constructor here; the string given to super names its
     * worker thread.
     */
    public Audio580974_PlaylistManager() {
        super("Audio580974_PlaylistManager");
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix, so senders and receivers
     * must build them the same way.
     */
    public static String getActionPrefix(){
        return "com.solrivo.Audio580974.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist=playlist;
    }

    /**
     * Saves through a new PlaylistLoader. The status goes to SAVING and then SAVED with a
     * PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error broadcast when the playlist is
     * null, the filename is null or empty, or save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader becomes the store that CANCEL and onDestroy look at; onDestroy
            // leaves it alone while status is SAVING.
            store=new Playlist.PlaylistLoader(playlist);

            if (store==null) {
                return;
            }

            try {
                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     * commit() writes synchronously, so readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status=newStatus;

        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Mode 0 is MODE_PRIVATE. The preferences name must match readStatus, or the static status
     * checks would only ever see UNKNOWN.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs=getSharedPreferences("com.solrivo.Audio580974.PlaylistManager", 0);

        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();

            if (editor!=null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancellation path reports through here. The status extra tells receivers
     * which failure happened, so setStatus must run first. The filename and playlist id extras are
     * added only when non-null; expansion errors, for example, pass only the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+ "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) {
            intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
            intent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context)==PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status, not the instance field, so they need no reference to
     * the service and reflect the last state written even after it stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);

        return ((status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);

        return ((status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {            
        // If we are not saving the playlist, we cancel the process in case it is active.
        if (status!=PlaylistStatus.SAVING && store!=null && (store.isPending() || store.isRunning())) {
            store.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A pending or running expander is cancelled whatever the current status is.
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();        
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null){
            final String action = intent.getAction();

            if ((getActionPrefix()+"action.LOAD").equals(action)){
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename=intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
                Playlist playlist;
                // If the maximum age is set to zero, it won't be checked and the file will be
                // read unconditionally.
                long maxAge=intent.getLongExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                // A missing or empty filename fails at once with ERROR_LOADING; the broadcast
                // carries the filename extra only when it is non-null.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist=loadPlaylist(filename, maxAge);

                // Cancellation is tested before the result, because a cancelled load also returns
                // null and would otherwise be reported as not loaded.
                if (cancelled || (store!=null && store.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist==null) {
                    // The status extra tells receivers why nothing was loaded, usually STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    Intent intentReply = new Intent();
                    intentReply.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    intentReply.addCategory(Intent.CATEGORY_DEFAULT);
                    intentReply.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
                    intentReply.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentReply);

                }
                else {
                    Intent intentReply = new Intent();
                    
                    if (playlist!=null) {
                        intentReply.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        intentReply.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced only on success, so a stale or failed
                        // load leaves the previous playlist in place for EXPAND and SAVE.
                        loadedPlaylist=playlist;

                        intentReply.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
                        intentReply.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentReply);
                    }
                }
            }
            else if ((getActionPrefix()+"action.EXPAND").equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                // We do the expanding with the loaded playlist if any.

                Playlist playlist, sourcePlaylist=loadedPlaylist;

                // Expansion needs a loaded playlist; without one it fails with neither a filename
                // nor an id in the broadcast.
                if (sourcePlaylist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
 
                // Parameters passed through intent
                int filesResId=intent.getIntExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID",0);
                int titlesResId=intent.getIntExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID",0);
                int descriptionsResId=intent.getIntExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                int trackTypesResId=intent.getIntExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                String filename=intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding=!"".equals(filename) && 
                        intent.getBooleanExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

                // A CANCEL that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist!=null) {
                    Resources res=getResources();

                    if (res!=null) {
                        // The expander goes into the field before expand runs, so a CANCEL during
                        // expansion can reach it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.name);

                        if (expander!=null) {
                            String[] files=res.getStringArray(filesResId);
                            String[] titles=res.getStringArray(titlesResId);
                            String[] descriptions=res.getStringArray(descriptionsResId);
                            String[] trackTypes=res.getStringArray(trackTypesResId);

                            // The settings are copied so the expanded playlist keeps the
                            // source's modes and owner.
                            expander.loadPolicy=sourcePlaylist.loadPolicy;
                            expander.repeatMode=sourcePlaylist.repeatMode;
                            expander.shuffleMode=sourcePlaylist.shuffleMode;
                            expander.ownerClassName=sourcePlaylist.ownerClassName;
                            playlist=expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                        else {
                            playlist=null;
                        }
                    }
                    else {
                        playlist=null;
                    }
                }
                else {
                    playlist=null;
                }

                // Cancellation is tested before the result, so a cancelled expansion is reported
                // as CANCELLED_EXPANDING even if build returned a playlist.
                if (expander!=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }

                if (playlist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the source playlist, while receivers get the id of the
                    // new one below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);                    

                    Intent intentReply = new Intent();

                    if (playlist!=null) {
                        intentReply.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                        intentReply.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        loadedPlaylist=playlist;

                        intentReply.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentReply);
                        }

                    if (saveAfterExpanding && playlist!=null) {
                        // Runs on the same worker thread right after the broadcast, moving the
                        // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
            }
            else if ((getActionPrefix()+"action.SAVE").equals(action)){
                // With no loaded playlist, savePlaylist turns this SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix()+"action.CANCEL").equals(action)){
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null){
            final String action = intent.getAction();

            if ((getActionPrefix()+"action.CANCEL").equals(action)){
                // onStartCommand runs on the main thread while onHandleIntent works through the
                // queue, so a CANCEL takes effect at once instead of waiting behind the running
                // request.
                cancelled=true;

                if (store!=null) {
                    // The loader is flagged by setting its state field directly, whereas the
                    // expander has its own cancel method.
                    store.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander!=null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which again flags a pending or running
                // loader or expander.
                stopSelf();
            }
        }

        // Passing the intent to super still queues it; onHandleIntent then does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
