/*
 * Runs playlist jobs on an IntentService worker thread: loading from a file, expanding the current
 * playlist from string-array resources, and saving it. Each outcome is reported as a local
 * broadcast. Each state change goes through setStatus, which persists a PlaylistStatus to a
 * private preferences file, so other components can poll it through the static readStatus helpers.
 * LOAD, EXPAND and SAVE intents are queued and handled one at a time in onHandleIntent. CANCEL is
 * acted on earlier, in onStartCommand on the main thread, so it can flag a job that is already
 * running. A successful load or expansion is kept in a static field that later EXPAND and SAVE
 * requests read, so those requests need an earlier load or a setCurrentPlaylist call.
 */
package com.solrivo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591077_PlaylistManager extends IntentService {
    /**
     * Broadcast actions all begin with the getActionPrefix string, so this one becomes
     * "com.solrivo.Audio591077.PlaylistManager.broadcast.PLAYLIST_LOADED". Calling the static
     * method during static initialisation works because it only joins literals.
     */
    protected static final String PLAYLIST_LOADED_ACTION =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    protected static final String PLAYLIST_NOT_LOADED_ACTION =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String PLAYLIST_EXPANDED_ACTION =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_SAVED_ACTION =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    protected static final String ERROR_ACTION =
        getActionPrefix() + "broadcast.ERROR";

    /**
     * Command actions that callers put on intents started at this service. onHandleIntent handles
     * LOAD, EXPAND and SAVE; onStartCommand acts on CANCEL.
     */
    protected static final String FILL_PLAYLIST_ACTION =
        getActionPrefix() + "action.LOAD";
    protected static final String EXPAND_PLAYLIST_ACTION =
        getActionPrefix() + "action.EXPAND";
    protected static final String SAVE_PLAYLIST_ACTION =
        getActionPrefix() + "action.SAVE";
    protected static final String CANCEL_PLAYLIST_ACTION =
        getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys used both on incoming command intents and on outgoing broadcasts.
     */
    private static final String PLAYLIST_FILE_NAME =
        "com.solrivo.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID =
        "com.solrivo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_STATUS =
        "com.solrivo.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_FILE_RES_ID =
        "com.solrivo.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLE_RES_ID =
        "com.solrivo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTION_RES_ID =
        "com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPE_RES_ID =
        "com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING =
        "com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long. A request without this extra gets a one-day limit, while createLoadIntent
     * stores 0, which turns the age check off.
     */
    private static final String MAX_AGE_MILLISECS =
        "com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PREF_FILE =
        "com.solrivo.Audio591077.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance that IntentService stops once its
     * queue is empty. The broadcast helpers and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the persisted status. The broadcast helpers send its name as the status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, to true, on a CANCEL intent. onHandleIntent checks it after a
     * load and before an expansion.
     */
    private volatile boolean cancelRequested;

	 /**
	  * Error broadcasts reuse the same extra keys as the other broadcasts, so receivers read
	  * status, file name and id with one set of keys.
	  */
	 private static final String ERROR_STATUS = PLAYLIST_STATUS;
	 private static final String ERROR_FILE_NAME = PLAYLIST_FILE_NAME;
	 private static final String ERROR_PLAYLIST_ID = PLAYLIST_ID;

	 /**
	  * Added to every broadcast. A receiver's IntentFilter must list this category, or the
	  * broadcast will not match it.
	  */
	 private static final String CATEGORY = "android.intent.category.DEFAULT";
	
	/**
	 * Builds an explicit LOAD intent for this service. The 0 age limit makes loadPlaylist skip its
	 * staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent fillIntent = new Intent(
	    	FILL_PLAYLIST_ACTION, null,
	        context, Audio591077_PlaylistManager.class);
        fillIntent.putExtra(PLAYLIST_FILE_NAME, filename);
        fillIntent.putExtra(MAX_AGE_MILLISECS, 0L); // 0 means no age limit
        return fillIntent;
	}
	    
	/**
	 * Reads the persisted status rather than the instance field, so callers need no reference to a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == 
			PlaylistStatus.EXPANDING;
	}    

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			readStatus(contextWrapper);
		// EXPANDING counts as loading here, so this is true during either job.
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}    

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;	}    

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that names no
	 * PlaylistStatus constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

	    SharedPreferences mySharedPreferences =
			contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREF_FILE, 
				Context.MODE_PRIVATE);
		if (null != mySharedPreferences
		&& mySharedPreferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(
				mySharedPreferences.getString(
				STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
    public Audio591077_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio591077_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.solrivo.Audio591077.PlaylistManager" + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any running loader
        if(status != PlaylistStatus.SAVING
        && playlistLoader != null
        && (playlistLoader.isPending()
        || playlistLoader.isRunning())) {
        	// abort load request
        	playlistLoader.state =
            	Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status is.
        if(playlistExpander != null
        && (playlistExpander.isPending()
        || playlistExpander.isRunning())) {
        	// abort expand request
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so jobs never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;
        final String action = intent.getAction();
        
        if (FILL_PLAYLIST_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(PLAYLIST_FILE_NAME);
            // Defaults to one day (DateUtils.DAY_IN_MILLIS) when the extra is absent.
            final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty file name gives ERROR_LOADING. broadcastError leaves out a null file
            // name.
            if (null != filename && ! "".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // if just cancelled loading...
                if(cancelRequested
                || (playlistLoader != null
                && playlistLoader.isCancelled())
                || (playlistExpander != null
                && playlistExpander.isCancelled())) {
                	// Cancellation is checked after loadPlaylist returns, so even a complete fresh
                	// playlist is dropped and reported through ERROR_ACTION, although loadPlaylist
                	// has already passed it to AudioService. A cancelled expander left from an
                	// earlier request in this instance also triggers this branch.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                // A null result means STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
                // set, and that status goes out with the not-loaded broadcast.
                if (null != playlist) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            }
        }
        else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on the current playlist. Without one, the request ends in
            // ERROR_EXPANDING with no file name or id.
            final Playlist oldPlaylist = getCurrentPlaylist();

         	if(null != oldPlaylist) {
            	String playlistId = oldPlaylist.id;
	            // Each ID defaults to 0 when missing. Callers must supply all four array IDs,
	            // because getStringArray throws Resources.NotFoundException for an ID that has no
	            // resource.
	            final int fileResID = intent.getIntExtra(PLAYLIST_FILE_RES_ID, 0);
	            final int titleResID = intent.getIntExtra(PLAYLIST_TITLE_RES_ID, 0);
	            final int descriptionResID = intent.getIntExtra(PLAYLIST_DESCRIPTION_RES_ID, 0);
	            final int trackTypeResID = intent.getIntExtra(PLAYLIST_TRACK_TYPE_RES_ID, 0);
	            final String expandedFileName = intent.getStringExtra(PLAYLIST_FILE_NAME);

	            boolean saveExpandedPlaylist = false;
	            // Saving is only considered for a non-empty name. A null name still passes this
	            // test, and savePlaylist then rejects it with ERROR_SAVING.
	            if(! "".equals(expandedFileName)) {
	                saveExpandedPlaylist = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	            }

                Playlist playlist = null;
                // A cancel that arrived before this point stops the job before any resources are
                // read.
                if(cancelRequested) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, oldPlaylist.id);
                	return;
                }
                else if(null != oldPlaylist) {
                Resources resources = getResources();
                if(null != resources) {

                // The new expander takes its id and name from the old playlist.
                playlistExpander =
                	new Playlist.PlaylistExpander(
                		oldPlaylist.id, 
                		oldPlaylist.name);
                if(null != playlistExpander) {
                    final String[] files = resources.getStringArray(fileResID);
                    final String[] titles = resources.getStringArray(titleResID);
                    final String[] descriptions = resources.getStringArray(descriptionResID);
                    final String[] trackTypes = resources.getStringArray(trackTypeResID);
                    
          			// Copies the load policy, shuffle mode, repeat mode and owner class name from
          			// the old playlist to the expanded one.
          			playlistExpander.loadPolicy = oldPlaylist.loadPolicy;
          			playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
          			playlistExpander.repeatMode = oldPlaylist.repeatMode;
          			playlistExpander.ownerClassName = oldPlaylist.ownerClassName;

                    playlist =
                    	playlistExpander.expand(
	                        files,
	                        titles,
	                        descriptions,
	                        trackTypes
                    	).build();
	                }
	                }
                }

                // if just cancelled expanding...
                if(playlistExpander != null
                && playlistExpander.isCancelled()) {
                	// Checked after expand returns, so a cancelled expansion's result is
                	// discarded.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
                }

                if(null != playlist) {
                    // Order matters: the status becomes EXPANDED, AudioService is told with the
                    // old playlist, and then the broadcast makes the new playlist current. An
                    // optional save then moves the status through SAVING to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
         			AudioService.onPlaylistExpanded(oldPlaylist);
                    broadcastPlaylistExpanded(playlist);
            	    if(saveExpandedPlaylist) {
            	    	savePlaylist(playlist, expandedFileName);
            	    }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            }
         	else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
         	}
        }
        else if (SAVE_PLAYLIST_ACTION.equals(action)) {
            // savePlaylist sets SAVING again and reports a null current playlist or a missing name
            // as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
        	final String filename =
        		intent.getStringExtra(
        			PLAYLIST_FILE_NAME);
        	savePlaylist(getCurrentPlaylist(), filename);
        }
        else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
        	// handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when it is fresh, setting FRESH. Otherwise the status becomes STALE,
     * NOT_FOUND or ERROR_LOADING, or stays as it was on cancel. The loader is stored in
     * the field so cancel and onDestroy can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        Playlist playlist = null;
        Playlist.PlaylistLoader playlistLoader =
        	new Playlist.PlaylistLoader();
        this.playlistLoader = playlistLoader;
        if(null != playlistLoader) {
            PlaylistStatus status;
            try {

                // Time is taken before loading, so age is measured from when the request started.
                // Example: with maxAgeMS = 86,400,000 and a timestamp 90,000,000 ms before now,
                // age exceeds the limit and the result is STALE.
                final long now = System.currentTimeMillis();

                // The loader's state and timestamp are read after this call. The playlist itself
                // is only read at readPlaylist, once the age check passes.
                playlistLoader.load(this, filename);

                // A cancelled load returns null and leaves the status unchanged, so onHandleIntent
                // can report CANCELLED_LOADING. A failed load becomes ERROR_LOADING.
                if(playlistLoader.isCancelled()
                || playlistLoader.hasFailed()) {
                	if(!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                	return playlist;
                }

                final long age = now - playlistLoader.timestamp;

                // A limit of 0 or less turns the check off. A negative age, meaning a timestamp
                // later than now, counts as stale.
                if (maxAgeMS > 0 &&
                        (age < 0 || age > maxAgeMS)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

    	if(null == playlist
    	|| null == filename
    	|| "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}

        setStatus(PlaylistStatus.SAVING);
	    // The new loader replaces the field. With the status at SAVING, onDestroy leaves it alone,
	    // but a CANCEL in onStartCommand still sets its state to CANCELLED.
	    playlistLoader = new Playlist.PlaylistLoader(playlist);
	    if(null == playlistLoader) return;
	    try {
	    	playlistLoader.save(this, filename);
            // SAVED is set before the broadcast. An IOException falls through to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(filename);
	        return;
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }

	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	if(null == playlist) return;
    	Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_LOADED_ACTION);
        broadcast.addCategory(CATEGORY);
        // Makes the playlist current before sending, so receivers that call getCurrentPlaylist see
        // it.
        setCurrentPlaylist(playlist);
        broadcast.putExtra(PLAYLIST_FILE_NAME, filename);
        broadcast.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
        broadcast.addCategory(CATEGORY);
        // Sends the status loadPlaylist left behind, such as STALE or NOT_FOUND.
        broadcast.putExtra(PLAYLIST_STATUS, status.name());
        broadcast.putExtra(PLAYLIST_FILE_NAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if(null == playlist) return;
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
        broadcast.addCategory(CATEGORY);
        setCurrentPlaylist(playlist);
        broadcast.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(CATEGORY);
        // ERROR_FILE_NAME is the same string as PLAYLIST_FILE_NAME, so receivers read the saved
        // name with the usual key.
        broadcast.putExtra(ERROR_FILE_NAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
    	broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(CATEGORY);
        broadcast.putExtra(ERROR_STATUS, status.name());
        // A null file name or id is left out of the broadcast instead of being sent as null.
        if(null != filename) {
          broadcast.putExtra(ERROR_FILE_NAME, filename);
        }
        if(null != playlistId) {
          broadcast.putExtra(ERROR_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates memory first and then preferences, so broadcasts sent afterwards and readStatus
     * callers both see the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences mySharedPreferences =
			getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (null != mySharedPreferences) {
		    SharedPreferences.Editor preferencesEdit =
				mySharedPreferences.edit();
			if (null != preferencesEdit) {
				preferencesEdit.putString(key, status.name());
			    // commit writes synchronously, so the status is stored before setStatus returns.
			    preferencesEdit.commit();
			}
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null == intent) return super.onStartCommand(intent, flags, startId);
        if(Audio591077_PlaylistManager.CANCEL_PLAYLIST_ACTION.
        equals(intent.getAction())) {
        	cancelRequested = true;
            if(playlistLoader != null) {
            	playlistLoader.state =
            		Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
            	playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a pending or running loader
            // or expander again.
            stopSelf();
    	}
        // The CANCEL intent still goes to super and is queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
