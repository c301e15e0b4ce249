/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles CANCEL on the main thread in onStartCommand so it can reach work already in
 * progress. Each phase is recorded by setStatus in a volatile field and in private shared
 * preferences, so the static getters can report progress without a running service. The playlist
 * being worked on lives in a static field: LOAD and EXPAND replace it, and SAVE writes it out.
 * Each outcome is announced as a local broadcast whose STATUS extra is read from the field, so
 * setStatus must run before any broadcastError call.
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

public class Audio612260_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, which is why it is
     * volatile; it always holds the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * The expander and loader are published in these fields so that CANCEL, arriving on the main
     * thread, can flag the object doing the current work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistTask;
    /**
     * Set only by CANCEL and never reset, so once true every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is set only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    public Audio612260_PlaylistManager() {
        super("Audio612260_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the preferences rather than the field, so callers get the last recorded phase even
     * when no service instance exists; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.solrivo.Audio612260.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated before the preference, so a broadcast sent right after this call
     * carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    // Puts a single PlaylistStatus value to our shared preferences.
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.solrivo.Audio612260.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after this returns already
                // sees the new value.
                edit.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this service goes through this instance, so it must exist before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // Cancellation flags all three holders: the flag covers work not yet started, the
            // loader state covers a load in progress, and expander.cancel covers an expansion in
            // progress.
            if ("com.solrivo.Audio612260.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistTask != null) {
                    playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to super, which queues it for
        // onHandleIntent; CANCEL matches no branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so tearing the service down does not mark a save
        // as cancelled.
        if (status != PlaylistStatus.SAVING && playlistTask != null && (playlistTask.isPending() || playlistTask.isRunning())) {
            playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.solrivo.Audio612260.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
                // The default is 86400000 ms, one day; a value of 0 or less, as createLoadIntent
                // sends, disables the age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty name fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loaded = loadPlaylist(filename, maxAge);

                    // A result is used only when none of the three cancellation signals fired;
                    // otherwise even a loaded playlist is dropped.
                    if (!cancelled && (playlistTask == null || !playlistTask.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before sending, so receivers
                                // that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(loaded);
                                broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The STATUS extra is whatever loadPlaylist left: NOT_FOUND, STALE,
                            // ERROR_LOADING, or still LOADING if open reported cancellation.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }                        
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }                    
                }
            }
            else if ("com.solrivo.Audio612260.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playToExpand = getCurrentPlaylist();
                String pid = null;

                if (playToExpand != null) {
                    pid = playToExpand.id;

                    // Missing resource ids default to 0, which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
                    // Saving requires a non-empty filename and the SAVE_AFTER_EXPANDING flag; a
                    // missing filename still passes this check, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded=null;

                    // A CANCEL that came before this request skips the resource reads and the
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                        return;
                    }
                    else if (playToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The field is assigned before expand runs, so a CANCEL arriving
                            // mid-expansion can call cancel on it.
                            expander = new Playlist.PlaylistExpander(playToExpand.id, playToExpand.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The load policy, modes and owner are copied so the expanded
                                // playlist keeps the source's settings.
                                expander.loadPolicy = playToExpand.loadPolicy;
                                expander.shuffleMode = playToExpand.shuffleMode;
                                expander.repeatMode = playToExpand.repeatMode;
                                expander.ownerClassName = playToExpand.ownerClassName;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is given the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(playToExpand);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after the EXPANDED broadcast; savePlaylist then moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING, with its own
                        // broadcast.
                        if (save) {
                            savePlaylist(expanded, playlistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);                        
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so pid stays null and
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            }
            else if ("com.solrivo.Audio612260.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
                Playlist current = getCurrentPlaylist();
                // A null current playlist or a missing filename is handled inside savePlaylist as
                // ERROR_SAVING.
                savePlaylist(current, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; every other path returns null and
     * leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        playlistTask = new Playlist.PlaylistLoader();

        if (playlistTask != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began; for example, with timestamp 1000 and now 5000, ageMillis is 4000, which
                // is within the one-day default.
                long now = System.currentTimeMillis();
                playlistTask.load(this, filename);

                if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
                    long ageMillis = now - playlistTask.timestamp;

                    // A negative age, meaning a timestamp later than now, counts as stale whenever
                    // a positive limit is set.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        loaded = playlistTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * The only early exit is a successful save; an invalid argument or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field that CANCEL and onDestroy inspect, so from here on they act
            // on the save task.
            playlistTask = new Playlist.PlaylistLoader(playlist);

            if (playlistTask == null) {
                return;
            }

            try {
                playlistTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either one being absent.
     */
    private void broadcastError(String filename, String pid) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solrivo.Audio612260.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        }

        if (pid != null) {
            broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", pid);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.solrivo.Audio612260.PlaylistManager.action.LOAD", null, context, Audio612260_PlaylistManager.class);
        i.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 means the loaded file is accepted however old it is.
        i.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }
    
    /**
     * Returns the common start of this service's action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.solrivo.Audio612260.PlaylistManager.";
    }
    
}
