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
 * Runs each load, expand or save request one after another on a worker thread. The status is
 * written to shared preferences so that other components can read it through readStatus without
 * binding to this service.
 */
public class Audioplayer_1577528103_cd9b83d6a9_PlaylistManager
        extends IntentService {

    private static final String ACTION_PREFIX = "com.solrivo.Audioplayer_1577528103_cd9b83d6a9.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.solrivo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.solrivo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solrivo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_STATUS = "com.solrivo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.solrivo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set from onStartCommand on the main thread and read in onHandleIntent on the worker thread,
     * hence volatile. It is never reset, so every request still queued to this instance is treated
     * as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded playlist is shared by every instance and outlives a
     * destroyed service within the same process.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1577528103_cd9b83d6a9_PlaylistManager() {
		super("Audioplayer_1577528103_cd9b83d6a9_PlaylistManager");
	}

    /**
     * @return The prefix that must be used for custom actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @param playlist
     *            The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param wrapper
     *            The context or activity in which the service is or would be
     *            running.
     * @return Whether the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
	    PlaylistStatus current = readStatus(wrapper);

        return (current == PlaylistStatus.EXPANDING);
    }

	/**
	 * @param wrapper
	 *            The context or activity in which the service is or would be
	 *            running.
	 * @return Whether the playlist is being loaded or expanded.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
	    PlaylistStatus current = readStatus(wrapper);

        return ((current == PlaylistStatus.LOADING) ||
                (current == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param wrapper
	 *            The context or activity in which the service is or would be
	 *            running.
	 * @return Whether the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
	    PlaylistStatus current = readStatus(wrapper);

		return ((current == PlaylistStatus.SAVING) ||
		        (current == PlaylistStatus.EXPANDING));
	}

    /**
     * @param wrapper
     *            The context or activity in which the service is or would be
     *            running.
     * @return The current playlist status.
     */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference file is named after ACTION_PREFIX without its trailing dot. saveStatus
        // must use the same file name and the "STATUS" key, or this keeps returning UNKNOWN.
        SharedPreferences sp = wrapper.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);

        if ((sp != null) && (sp.contains("STATUS"))) {
            // The stored string must be the name of a PlaylistStatus constant. Renaming a constant
            // makes valueOf throw IllegalArgumentException for values already stored.
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

	    return status;
	}

    /**
     * Builds an Intent to perform the ACTION_LOAD action of this service.
     *
     * @param context
     *            The context from which to create the Intent.
     * @param filename
     *            The filename of the playlist.
     * @return The newly created Intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577528103_cd9b83d6a9_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, the
        // default of one day would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                (long) 0);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress, so a save that has started is
        // allowed to finish writing its file. An expansion is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
            (playlistStore.isPending() || playlistStore.isRunning())) {
            // cancel any currently running loading, but NOT any saving!
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // cancel any currently running expansion
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so readStatus reports LOADING as
                // soon as the request is handled.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 h × 60 min × 60 s × 1000 ms, one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                // A null or empty filename fails at once without creating a loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading, so a playlist that finished loading while a cancel
                // arrived is not made current.
                if (cancelled ||
                        ((playlistStore != null) &&
                         playlistStore.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, such as STALE or
                    // NOT_FOUND. If the loader failed without throwing, the status is
                    // ERROR_LOADING.
                    if (status == PlaylistStatus.LOADING) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each id defaults to 0. getStringArray throws Resources.NotFoundException for
                    // an id that does not exist, so callers must supply all four.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                	    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);

                            if (expander != null) {
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the source playlist's load
                                // policy, modes and owner.
                                expander.loadPolicy =
                                        playlist.loadPolicy;
                                expander.shuffleMode =
                                        playlist.shuffleMode;
                                expander.repeatMode =
                                        playlist.repeatMode;
                                expander.ownerClassName =
                                        playlist.ownerClassName;

                                expandedPlaylist =
                                    expander.expand(
                                            files, titles, descriptions,
                                            trackTypes).build();
                            }
                        }
                    }

                    // This catches a cancel that arrived while addTracks or build was running.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast and before saving, so the saved
                            // playlist and the one receivers read are the same.
                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename
     *            The filename of the playlist.
     * @param maxAgeMillis
     *            The maximum number of milliseconds that have elapsed since
     *            the playlist was created.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before the file is read, so load time does not add to the playlist's age.
                final long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() &&
                    !playlistStore.hasFailed()) {
                    // Example: created 25 h ago with the one-day default gives an age of
                    // 90,000,000 ms, which is more than 86,400,000, so the playlist is STALE.
                    final long age = now - playlistStore.timestamp;

                    // A negative age means the system time was changed;
                    // the playlist is then treated as stale.
                    if ((maxAgeMillis > 0) &&
                        ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
            		else {
            		    playlist = playlistStore.readPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);

                        // Now that playlist has been loaded, point
                        // AudioService to it
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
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
     * Saves a playlist to a file.
     *
     * @param playlist
     *            The playlist to be saved.
     * @param filename
     *            The filename of the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader while status is SAVING keeps onDestroy from cancelling this
            // save.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);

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
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Changes the current playlist status. Also saves the status to
     * preferences, so that it can be read with readStatus.
     *
     * @param status
     *            The new playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds this instance's broadcasts. The preference feeds readStatus in other
        // components.
        saveStatus("STATUS", status);
    }

    /**
     * Saves the status to preferences.
     *
     * @param key
     *            The key with which to save the current playlist status.
     * @param status
     *            The new playlist status.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();

            if (spEditor != null) {
                spEditor.putString(key, status.name());
                // commit writes synchronously. That is acceptable on the worker thread and means a
                // readStatus right after this sees the new value.
                spEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent to inform that the playlist has been saved.
     *
     * @param filename
     *            The filename of the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
            Intent broadcast = new Intent();

            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts an intent to inform of an error. A string identifying the
     * source of the error is included in the intent, to enable broadcast
     * receivers to check whether the error relates to them.
     *
     * @param filename
     *            The filename of the playlist.
     * @param playlistId
     *            The playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
         Intent broadcast = new Intent();

         broadcast.setAction(BROADCAST_ERROR);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses the status field at the time of the call, so setStatus must come before
        // broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs immediately on the main thread. onHandleIntent would only see the
                // cancel after the running request had finished.
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also triggers the cancellation in onDestroy.
                stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
	}
}
