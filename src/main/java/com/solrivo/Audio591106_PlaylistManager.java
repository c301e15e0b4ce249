/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist is kept in a static field that other components can read and replace. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static status checks can see progress without a service instance. Results go out as local
 * broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A
 * cancel intent is caught in onStartCommand on the main thread, so it can flag the running loader
 * or expander before queued work finishes.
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

public class Audio591106_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.solrivo.Audio591106.PlaylistManager.";
    }

    /**
     * Actions are built from getActionPrefix(), while the extras below use the separate
     * INTENT_PREFIX, so senders and receivers must use these constants rather than literal
     * strings.
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    static final String INTENT_PREFIX = "com.solrivo.PlaylistManager.";

    static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = INTENT_PREFIX + "extra.STATUS";

    /**
     * Broadcast actions share the action prefix, and every broadcast this service sends also
     * carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Names the private preferences file and the key where the latest status is stored as its enum
     * name.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.solrivo.Audio591106.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set by a cancel intent and never cleared, so from then on every load or expand handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the current load, and also the loader that writes a save, which is why
     * onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Cancelled from the main thread by onStartCommand and onDestroy while expand may still be
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance: set after a successful load or expand, read by
     * expand and save, and replaceable through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio591106_PlaylistManager() {
        super("Audio591106_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which makes loadPlaylist skip the staleness check, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591106_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through loadTask, so the SAVING check keeps a save in progress from
        // being marked cancelled, while a pending or running load is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when the key was never written, and otherwise maps the stored name back to
     * the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so any component can call it, and
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means saving or expanding, so a plain LOADING status does not count as busy here.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can flag the loader
            // and expander while onHandleIntent is still working on an earlier intent. The cancel
            // intent is still passed to super, and onHandleIntent later ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stops the service right away, and onDestroy then cancels any expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist older than 86,400,000 ms (one day) counts as
                // stale. A value of 0, as sent by buildLoadIntent, turns the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);

                    // A result is published only if nothing was cancelled: not the service flag,
                    // not the loader, and not an expander left over from an earlier expand.
                    if (!cancelled && (loadTask == null || !loadTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
                        if (result != null) {
                            Playlist playlist = result;
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so receivers can fetch the
                                // playlist through getLoadedPlaylist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure, e.g. STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // setStatus must come before broadcastError, because broadcastError copies
                        // the current status name into the ERROR broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader and reports ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expand or setLoadedPlaylist
                // left in the static field. With none, it reports ERROR_EXPANDING without a
                // playlist id.
                Playlist inputPlaylist = loadedPlaylist;
                String inputPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                    Resources r = getResources();
                    // Each extra names a string-array resource, and a missing extra reads as 0.
                    // The four arrays are passed to expand in this same order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist later receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else {
                        if (inputPlaylist != null && r != null) {
                            // The expander starts from the input playlist's id and name and copies
                            // its load policy, shuffle, repeat and owner settings before expanding
                            // the four arrays.
                            expandTask = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expandTask != null) {
                                final String[] trackFilenames = r.getStringArray(filesResId);
                                final String[] trackTitles = r.getStringArray(titlesResId);
                                final String[] trackDescriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);

                                expandTask.loadPolicy = inputPlaylist.loadPolicy;
                                expandTask.shuffleMode = inputPlaylist.shuffleMode;
                                expandTask.repeatMode = inputPlaylist.repeatMode;
                                expandTask.ownerClassName = inputPlaylist.ownerClassName;
                                expandedPlaylist = expandTask.expand(trackFilenames, trackTitles, trackDescriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander is reported as CANCELLED_EXPANDING even if it produced
                    // a result.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the input playlist, before loadedPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        Playlist playlist = expandedPlaylist;
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers see PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently in the static field. A null playlist or an
                // empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a PlaylistLoader built around the playlist and kept in loadTask, so onDestroy
     * can see it. Success broadcasts PLAYLIST_SAVED and returns early. Bad input or an IOException
     * falls through to ERROR_SAVING, with the filename in the broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together, and the preference uses commit, so the write
     * is finished before the next step, such as a broadcast, runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Returns the playlist only when the file is found, read and fresh. Each null return leaves a
     * status that says why, except for a cancelled header read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                // The time is taken before the read, so time spent loading does not add to the
                // age.
                final long now = System.currentTimeMillis();

                loadTask.load(this, filename);

                // A cancelled header read returns null and leaves the status unchanged; a failed one
                // ends in ERROR_LOADING.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    if (loadTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                long age = now - loadTask.timestamp;

                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
                // maxAge and the status becomes STALE. A timestamp in the future gives a negative
                // age and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                // The body is read only after the age check passes, and FRESH and the AudioService
                // callback follow only a read that did not throw.
                result = loadTask.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every ERROR broadcast carries the status name. The filename and playlist id are added only
     * when known, so load and save errors carry the filename and expand errors carry the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
