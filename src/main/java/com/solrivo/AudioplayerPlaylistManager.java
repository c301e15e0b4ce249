/*
 * Background service that runs queued LOAD, EXPAND and SAVE intents for playlists one at a time on
 * a worker thread and reports each outcome through in-app local broadcasts. Progress goes both to
 * a volatile field and to a STATUS entry in shared preferences, so other components can read it
 * through the static getStatus helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist, and EXPAND and SAVE act on it, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is intercepted in onStartCommand on the main thread, where it sets a flag, cancels the
 * running loader and expander, and stops the service.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Created in onCreate; every result and error broadcast is sent through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy cancel it on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Used for both loading and saving, and cancelled from the main thread as well, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Mirrors the STATUS preference; the ERROR and PLAYLIST_NOT_LOADED broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by CANCEL, after which the service stops itself.
     */
    private volatile boolean cancelled;

    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1577529238_e2b2f14382_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent; because the max age is 0, loadPlaylist accepts the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.action.LOAD",
                null, context, AudioplayerPlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        // 0 forces the reading of the file
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads and its timestamp is within tolerance.
     * Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING. A cancelled load
     * leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long timestampTolerance) {
        Playlist result = null;
        // Stored in the field before loading, so a CANCEL or onDestroy can mark this loader
        // cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long difference = now - playlistLoader.timestamp;
                    // Example: with a tolerance of 86400000 and a file stamped 3600000 ms ago, the
                    // difference is 3600000 and passes. A timestamp in the future gives a negative
                    // difference and STALE.
                    if (timestampTolerance <= 0 || (difference >= 0 && difference <= timestampTolerance)) {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Handles one queued intent at a time on the worker thread. Every branch sets the status
     * before it broadcasts, so the STATUS extra describes the outcome being reported.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.action.LOAD".equals(action)) {
                // Written first so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Null and empty names fail before any loader is created; when the name is null
                // the error broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load, so a load cancelled midway reports
                // CANCELLED_LOADING even if a playlist came back. The expander field can still
                // hold one from an earlier EXPAND on this instance.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current only on success; later EXPAND and SAVE
                        // intents use it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without any cancellation.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn why from STATUS: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING also makes both isLoading and isSaving report true.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each extra defaults to 0 when absent; the four ids name the string-array
                // resources passed to expand.
                final int trackFilesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", 0);
                final int trackTitlesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int trackDescriptionsResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
                boolean save = false;

                // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read, and
                // savePlaylist then reports ERROR_SAVING; only an empty name skips the save.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expandedPlaylist = null;

                // A CANCEL that arrived before this intent ran stops the expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before expand runs, so CANCEL or onDestroy can
                        // cancel it mid-expansion.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            final String[] trackFiles = res.getStringArray(trackFilesResId);
                            final String[] trackTitles = res.getStringArray(trackTitlesResId);
                            final String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Settings are copied from the loaded playlist so the expanded one
                            // keeps them.
                            playlistExpander.loadPolicy = playlist.loadPolicy;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.ownerClassName = playlist.ownerClassName;

                            expandedPlaylist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // Checked even when expand returned a playlist, so a cancel during expansion
                // throws the result away.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one as current, so a later
                        // SAVE writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then PLAYLIST_SAVED or ERROR.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it and reports SAVED or
     * ERROR_SAVING. A null playlist or a null or empty filename skips the write and counts as a
     * failure.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onDestroy see this saver; onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                success = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers must set the status
     * first. The filename and playlist id extras are added only when non-null; for example, an
     * empty LOAD filename still goes out as "".
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates both the field and the STATUS preference, so code in this process and getStatus
     * readers agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when STATUS was never written. The stored value is always a constant name
     * from putStatus, which valueOf turns back into the enum.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            final String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving too, since an expansion can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix of every action and broadcast name used here; the extra keys do not share it.
     */
    public static String getPackagePrefix() {
        return "com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast needs it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here on the main thread, because onHandleIntent would see it only
            // after the current intent finished.
            if ("com.solrivo.Audioplayer_1577529238_e2b2f14382.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping triggers onDestroy, which cancels anything still running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, CANCEL included, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
