/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through LocalBroadcastManager. onHandleIntent dispatches on
 * the action: LOAD goes through loadPlaylist and ends in a loaded, not-loaded or error broadcast;
 * EXPAND builds a new playlist from four string-array resources, publishes it and may save it;
 * SAVE writes the current playlist through savePlaylist. Each status change goes through
 * setStatus, which mirrors it into private SharedPreferences so the static readStatus checks can
 * query progress from any context. The static currentPlaylist is shared with callers, and CANCEL
 * is acted on in onStartCommand, which raises volatile flags that the worker checks around loading
 * and expanding.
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

public class Audio579888_PlaylistManager extends IntentService
{
    // Actions
    private static final String ACTION_LOAD         = "com.solrivo.Audio579888.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND       = "com.solrivo.Audio579888.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE         = "com.solrivo.Audio579888.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL       = "com.solrivo.Audio579888.PlaylistManager.action.CANCEL";

    // Result broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Error broadcasts
    private static final String BROADCAST_ERROR = "com.solrivo.Audio579888.PlaylistManager.broadcast.ERROR";

    // Extra parameters
    private static final String EXTRA_FILENAME                  = "com.solrivo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID              = "com.solrivo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.solrivo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                    = "com.solrivo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID               = "com.solrivo.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file holding the status, and also the base of the string
     * returned by getPrefix.
     */
    private static final String PREFERENCES         = "com.solrivo.Audio579888.PlaylistManager";
    /**
     * The only key stored; its value is a PlaylistStatus constant name written by storeStatus.
     */
    private static final String PREFERENCE_STATUS   = "STATUS";

    // Current playlist, kept here for easy access
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread replaces it for each load and save while onStartCommand
     * and onDestroy read it and set its state on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistIO = null;

    /**
     * Created per EXPAND on the worker thread, and cancelled from the main thread in
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * In-memory copy of the persisted status; onDestroy reads it to leave a save running, and the
     * error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so a later LOAD, or an EXPAND with
     * a current playlist, handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio579888_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Audio579888_PlaylistManager");
    }

    /*
        The preferences store the status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Starts from UNKNOWN, which is what callers get when the preferences hold no status key
        // yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFERENCE_STATUS))
        {
            String name = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact constant name; values written by storeStatus come from
            // name(), so they round-trip.
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * commit writes synchronously on the calling thread, which for every setStatus call here is
     * the worker; its boolean result is not checked.
     */
    private void storeStatus(String newStatusKey, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(newStatusKey, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The single place status changes, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus(PREFERENCE_STATUS, status);
    }

    /*
        Intents to initiate file operations
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service with no data URI.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio579888_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, since loadPlaylist compares ages only when the
        // limit is positive; the one-day default in onHandleIntent applies only when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Common prefix of the action and broadcast names
    public static String getPrefix()
    {
        // Yields "com.solrivo.Audio579888.PlaylistManager.", the common start of every action and
        // broadcast name above.
        return PREFERENCES + ".";
    }

    /*
        Broadcasts are sent through the local broadcast manager.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a successful save, carrying just the filename.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE uses.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Status checks
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than the instance field, so callers need no service
        // instance; each call rereads the preferences.
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /*
        Loading and saving
     */
    private Playlist loadPlaylist(String m3uFilename, long maxAgeMilliSecs)
    {
        // The result is non-null only when the load neither failed nor was cancelled and the file
        // passes the age check; other paths return null, and all but a quiet cancellation record a
        // reason in status.
        Playlist playlist = null;

        // Create a loader to load the playlist
        playlistIO = new Playlist.PlaylistLoader();

        if (playlistIO != null)
        {
            try
            {
                // Load the filename first, if possible
                long now = System.currentTimeMillis();
                // now is taken before loading, so time spent loading does not add to the file's
                // age.
                playlistIO.load(this, m3uFilename);

                // A cancelled load that throws nothing leaves the status unchanged and returns
                // null; a failed one ends in ERROR_LOADING.
                if (!playlistIO.isCancelled() && !playlistIO.hasFailed())
                {
                    // Work out the age of the file
                    long age = now - playlistIO.timestamp;

                    /*
                        If the caller has given a maximum age and the file is older
                        than the maximum age (or the age is negative for some reason)
                        then return NULL
                    */

                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
                    {
                        // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms
                        // before now, age exceeds the limit and the result is STALE with no
                        // playlist; a timestamp later than now gives a negative age and is also
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistIO.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before
                        // handlePlaylistLoaded makes it current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistIO.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // else return a null playlist
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String m3uFilename)
    {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
        // broadcast, without touching any file.
        if ((playlist == null) || (m3uFilename == null) || "".equals(m3uFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(m3uFilename, null);

            return;
        }

        // Set again even when ACTION_SAVE already set it, because the expand path arrives here
        // with status EXPANDED; onDestroy checks for SAVING to leave a running save alone.
        setStatus(PlaylistStatus.SAVING);

        // Save the playlist
        playlistIO = new Playlist.PlaylistLoader(playlist);

        try
        {
            if (playlistIO != null)
            {
                // A save call that returns normally always ends in SAVED and the saved broadcast;
                // only an IOException turns it into ERROR_SAVING.
                playlistIO.save(this, m3uFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(m3uFilename);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(m3uFilename, null);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so broadcastManager is set
        // before any broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel while saving
        if ((status != PlaylistStatus.SAVING) && (playlistIO != null) &&
                (playlistIO.isPending() || playlistIO.isRunning()))
        {
            // The loader is stopped by writing its state field directly, while the expander has
            // its own cancel method.
            playlistIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, so these steps may block; intents are handled one at a time
        // in arrival order.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the extras are read, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // The default 1000*60*60*24 is 86,400,000 ms, one day; intents from
                // createLoadIntent always carry 0, which disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                // A null or empty filename ends as ERROR_LOADING with no load attempted.
                if (file != null && !"".equals(file))
                {
                    Playlist playlist = loadPlaylist(file, maxAge);

                    // Cancellation is checked after loading and overrides whatever status
                    // loadPlaylist set, such as FRESH or STALE, replacing the loaded or not-loaded
                    // broadcast with an error broadcast.
                    if (cancelled ||
                            ((playlistIO != null) && playlistIO.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        handlePlaylistLoaded(playlist, file);
                    }
                    else
                    {
                        handlePlaylistNotLoaded(file);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist, so it needs a prior load,
                // expansion or setCurrentPlaylist.
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null)
                {
                    String playlistId = originalPlaylist.id;
                    Playlist playlist = null;
                    boolean saveAfterExpanding = false;

                    // Each resource id defaults to 0 when absent, and Resources.getStringArray
                    // throws Resources.NotFoundException for an id it cannot find, so callers must
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String file = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty; a
                    // null filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion is broadcast.
                    if (!"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        saveAfterExpanding = true;
                    }

                    // Checked before any expansion work; only a CANCEL already received by this
                    // instance can trip it.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                                                     originalPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Load policy, shuffle, repeat and owner class are copied from the
                                // original onto the expander before building.
                                expander.loadPolicy = originalPlaylist.loadPolicy;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                expander.ownerClassName = originalPlaylist.ownerClassName;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during expansion wins even if a playlist was built, so
                    // nothing is published or saved.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // Order: EXPANDED is stored, AudioService gets the original playlist, the
                        // expanded one becomes current and is broadcast, then an optional save
                        // moves status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform the audio service
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist != null)
                        {
                            handlePlaylistExpanded(playlist);
                        }

                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, file);
                        }
                    }
                    else
                    {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent.
                final Playlist playlist = getCurrentPlaylist();
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, file);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do. Cancelling always happens in onStartCommand,
                // which gets called before onHandleIntent.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start, before the intent is queued, so a CANCEL acts on
        // work the worker is doing now rather than waiting its turn.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Signal to loader that it needs to stop
            cancelled = true;

            if (playlistIO != null)
            {
                playlistIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf with no start id stops the service whatever other starts are pending,
            // leading to onDestroy.
            this.stopSelf(); // Causes onDestroy
        }

        // super hands the intent to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handlePlaylistLoaded(Playlist playlist, String file)
    {
        if (playlist != null)
        {
            // Broadcast about the loaded playlist
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, file);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries no playlist id, since none was produced.
     */
    private void handlePlaylistNotLoaded(String file)
    {
        // Broadcast that the playlist was not loaded
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void handlePlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            // Broadcast about the expanded playlist
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As after a load, the expanded playlist becomes current before the broadcast, so a
            // later SAVE writes the expanded version.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
