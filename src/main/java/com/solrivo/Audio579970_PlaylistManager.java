/*
 * Runs playlist work on a background worker one intent at a time: it loads a playlist file,
 * expands the loaded playlist with tracks read from string-array resources, and saves it. Each
 * step records a PlaylistStatus in a volatile field and in shared preferences, so the static
 * helpers such as isLoading can read the state from any ContextWrapper without reaching the
 * service instance. Results go out as local broadcasts that carry the filename, the playlist id or
 * the status name. The current playlist sits in a static field, so EXPAND and SAVE act only on
 * what an earlier LOAD, EXPAND or setLoadedPlaylist stored there. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running loader and expander that the
 * worker thread checks.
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

public class Audio579970_PlaylistManager extends IntentService {
    /**
     * The in-process copy of the persisted status. It is volatile because the worker thread writes
     * it while onDestroy and the broadcast methods may read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
     * class resets it once it is true.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate. Every broadcast method relies on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the latest loader, for either a load or a save. The cancel paths in onStartCommand and
     * onDestroy reach into it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the latest expander. It stays set after an expand, so a later LOAD also sees its
     * cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared with setLoadedPlaylist and
     * getLoadedPlaylist callers. A successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Actions and broadcasts use PREFIX, while extras use the shorter EXTRA_PREFIX. Receivers must
     * match these exact strings, and getPrefix exposes only PREFIX.
     */
    private static final String PREFIX = "com.solrivo.Audio579970.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solrivo.PlaylistManager.";
    /**
     * This preferences file holds the single STATUS key that setStatus writes and readStatus
     * reads.
     */
    private static final String SHARED_PREFS = "com.solrivo.Audio579970.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public Audio579970_PlaylistManager() {
        super("Audio579970_PlaylistManager");
    }
    
    /**
     * EXPANDING also counts as loading here, so an expand in progress makes this return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the key has never been written. A stored name that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = null;
        settings = context.getSharedPreferences(SHARED_PREFS, 0);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field first and then persists it, so readers in this process and readers going
     * through preferences both see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String statusKey, final PlaylistStatus statusValue) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the save loader, so only a load in progress is
        // marked CANCELLED here. The expander is cancelled in every status.
        if ((status != PlaylistStatus.SAVING)) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error. On cancel the
     * status stays LOADING, and the caller reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request. With maxAgeMillis 86400000 and a file stamped two days earlier, age is
                // 172800000, which is larger, so the result is STALE. A maxAgeMillis of 0 skips
                // the check entirely.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive max age rejects files that are too old or dated in the future
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is set and AudioService is told before onHandleIntent sends the LOADED
                    // broadcast.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e2) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename produces an ERROR broadcast without touching
        // the loader.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING here also makes onDestroy leave the save loader alone.
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a CANCEL arriving now marks this save loader's state
        // instead of a load loader's.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Passes a max age of 0, which turns the staleness check off. An intent without this extra
     * gets the 86400000 ms default in onHandleIntent instead.
     */
    static Intent buildLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio579970_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name always goes on the intent. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist baseAudioPlaylist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                baseAudioPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result. A CANCEL that arrives after a
                // successful read still yields CANCELLED_LOADING, and the playlist is not
                // published.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (baseAudioPlaylist != null) {
                    if (baseAudioPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getLoadedPlaylist get this playlist.
                        loadedPlaylist = baseAudioPlaylist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, baseAudioPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist baseAudioPlaylist = Audio579970_PlaylistManager.getLoadedPlaylist();
                if (baseAudioPlaylist != null) {
                    String playlistId = baseAudioPlaylist.id;
                    Playlist effectivePlaylist = null;
                    // Each of the four resource ids defaults to 0 when its extra is missing.
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still lets saving run,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The flag is checked once before the work starts. A cancel that comes during
                    // expansion is caught below through the expander's own flag.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseAudioPlaylist.id);
                        return;
                    } else if (baseAudioPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(baseAudioPlaylist.id, baseAudioPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesText = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the base playlist's load policy,
                                // modes and owner. Only the tracks come from the arrays.
                                expander.loadPolicy = baseAudioPlaylist.loadPolicy;
                                expander.shuffleMode = baseAudioPlaylist.shuffleMode;
                                expander.repeatMode = baseAudioPlaylist.repeatMode;
                                expander.ownerClassName = baseAudioPlaylist.ownerClassName;
                                effectivePlaylist = expander.expand(files, titles, descriptions, trackTypesText).build();
                            }
                        }
                    }
                    // A cancel raised during expansion wins over any playlist that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (effectivePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, while the broadcast carries the
                        // id of the expanded one.
                        AudioService.onPlaylistExpanded(baseAudioPlaylist);
                        if (effectivePlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = effectivePlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, effectivePlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs in the same worker step. Status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and its broadcast follows the
                        // EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(effectivePlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, the ERROR broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                Playlist baseAudioPlaylist = null;
                // Writes whatever the static field holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                baseAudioPlaylist = Audio579970_PlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(baseAudioPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * This runs on the main thread before the intent is queued, so a CANCEL can flag the loader
     * and expander while the worker is still busy. The cancel intent is also passed to super,
     * which queues it, and it reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy and its own cancellation of
                // pending work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
