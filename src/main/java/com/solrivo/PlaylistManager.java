/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status kept in private
 * SharedPreferences. onHandleIntent dispatches on the action. A load reads a stored playlist
 * through Playlist.PlaylistLoader and accepts it only if its timestamp is recent enough. An expand
 * builds a new playlist from four string-array resources with Playlist.PlaylistExpander, and a
 * save writes the current playlist to a file. The resulting playlist lives in a static field
 * shared with the rest of the app, and cancel requests are handled in onStartCommand so they can
 * flag a job that is already running.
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

public class PlaylistManager extends IntentService {
    /**
     * Every action name shares the prefix returned by getActionPrefix; ACTION_CANCEL is acted on
     * in onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.solrivo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.solrivo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.solrivo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solrivo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solrivo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; the error
     * and not-loaded broadcasts carry the status name in EXTRA_STATUS.
     */
    private static final String loader_error_intent = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.broadcast.ERROR";
    private static final String broadcast_playlist_saved_intent = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcast_not_loaded_intent = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_loaded_intent = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcast_expanded_intent = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the private preferences file that holds the persisted status under PREF_STATUS,
     * which lets the static helpers read it from any context without a service instance.
     */
    private static final String PREF_PREFIX = "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Default maximum age of a stored playlist (one day)
    private static final long MAX_PL_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives each service instance; load, expand and save read and
     * replace it, as do other classes through the static accessors.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public PlaylistManager() {
		super("Audioplayer_1584529345_5b2f33f512_PlaylistManager");
	}

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is; a load
     * intent without this extra falls back to the one-day MAX_PL_AGE_MILLISECS.
     */
    static Intent createLoadIntent (Context ctx, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No maximum age
    	
    	return intent;
    }
    
    /**
     * Returns the prefix common to every action and broadcast string declared above.
     */
    public static String getActionPrefix () {
    	return "com.solrivo.Audioplayer_1584529345_5b2f33f512.PlaylistManager.";
    }
    
    /**
     * Returns the playlist only when loading succeeds and the stored copy is young enough. Any
     * other outcome returns null and records NOT_FOUND, ERROR_LOADING or STALE in status, except a
     * cancel, which leaves status for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    	Playlist pl = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) return pl;
    	
    	try {
    		// now is taken before load runs, so the age is measured from when the request started,
    		// not from after the file read.
    		long now = System.currentTimeMillis();
    		loader.load(this, filename);

    		if (loader.isCancelled() || loader.hasFailed()) {
    			// Cancelled or interrupted
    			if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
    			return pl;	// Pl will be null
    		}
    		
			long pl_age = now - loader.timestamp;
				
			// A non-positive limit turns the age check off. Example: saved 2 hours ago with the
			// default limit, pl_age is 7,200,000 ms, within 86,400,000, so the result is FRESH. A
			// timestamp later than now gives a negative age and counts as STALE unless the limit
			// is off.
			if (max_age_millisecs <= 0 || (pl_age >= 0 && pl_age <= max_age_millisecs)) {
    			pl = loader.readPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(pl);
			}
			else {
				setStatus(PlaylistStatus.STALE);
				// Leave pl null
			}
	    	}
		catch (FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
        
    	return pl;
    }
    
    /**
     * Every status change goes through here so the field and the persisted value stay equal.
     */
    private void setStatus (PlaylistStatus new_status) {
    	status = new_status;
    	storeStatus (PREF_STATUS, new_status);
    }
    
    private void storeStatus (String key, PlaylistStatus new_status) {
    	SharedPreferences prefs = PlaylistManager.this.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
    	if (prefs == null) return;
    	
    	SharedPreferences.Editor prefs_editor = prefs.edit();
    	if (prefs_editor == null) return;
    	
    	prefs_editor.putString(key, new_status.name());
    	// commit blocks until the value is written, so the new status is in place before the
    	// caller goes on to broadcast.
    	prefs_editor.commit();
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. The stored name is mapped back with
     * valueOf, which throws IllegalArgumentException if it names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus (ContextWrapper ctx_wrapper) {
    	PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = ctx_wrapper.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
    	if (prefs == null) return playlist_status;
    	
    	if (prefs.contains(PREF_STATUS)) {
        	String status_str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        	playlist_status = PlaylistStatus.valueOf(status_str);
    	}
    	
		return playlist_status;
    }
    
    /**
     * Sends the current status name so receivers can tell which stage failed; callers therefore
     * set the status first. The filename and playlist id are added only when known.
     */
    private void broadcastError (String filename, String previous_id) {
        Intent intent = new Intent();
        intent.setAction(loader_error_intent);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (previous_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, previous_id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved (String file_name) {
        Intent intent = new Intent();
        intent.setAction(broadcast_playlist_saved_intent);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file_name);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist (Playlist pl) {
    	currentPlaylist = pl;
    }
    
    /**
     * These checks read the persisted status, so any component with a context can use them, even
     * while no service instance exists.
     */
    static boolean isExpanding (ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding (ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding (ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate () {
    	super.onCreate();

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While status is SAVING the loader field holds the save, so it is left to finish;
    	// otherwise a pending or running load is marked cancelled.
    	if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isPending() || loader.isRunning())) {
			// Cancel the loading process
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	
    	if (expander != null
			&& (expander.isPending() || expander.isRunning())) {
    		// Cancel the expanding process
			expander.cancel();
    	}
    	
		super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra (EXTRA_FILENAME);
			// Falls back to one day when the intent lacks the extra; intents from createLoadIntent
			// pass 0 instead.
			final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PL_AGE_MILLISECS); 
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist pl = loadPlaylist (filename, max_age_millisecs);
			
			// A cancel that arrived while loadPlaylist ran overrides whatever status it set, and
			// receivers get an error broadcast instead of a loaded or not-loaded one.
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Cancelled. Broadcast the error and return
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (pl == null) {
		    	// Playlist is not loaded. Broadcast the load status
		        Intent intent2 = new Intent();
		        intent2.setAction(broadcast_not_loaded_intent);
		        intent2.addCategory(Intent.CATEGORY_DEFAULT);
		        // status here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
		        // ERROR_LOADING.
		        intent2.putExtra(EXTRA_STATUS, status.name());
		        intent2.putExtra(EXTRA_FILENAME, filename);

		        broadcastManager.sendBroadcast(intent2);
			}
	        else if (pl != null) {
	        	// Broadcast that playlist has been loaded
		        Intent intent2 = new Intent();
		        intent2.setAction(broadcast_loaded_intent);
		        intent2.addCategory(Intent.CATEGORY_DEFAULT);
		        
		        // The loaded playlist becomes the source for later EXPAND and SAVE requests.
		        setCurrentPlaylist(pl);

		        intent2.putExtra(EXTRA_FILENAME, filename);
		        intent2.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		        
		        broadcastManager.sendBroadcast(intent2);
	        }
	        return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	        // Expanding needs a playlist already set by an earlier load or expand.
	        final Playlist src_pl = getCurrentPlaylist();

	        if (src_pl == null) {
				// Playlist has not been previously loaded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);
		        return;
	        }

	        final String previous_id = src_pl.id;
	        
			// Each id must name a string-array resource: a missing extra gives 0, and
			// getStringArray throws Resources.NotFoundException for an id it cannot find.
			final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String modified_playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename also passes the empty-string test; savePlaylist then rejects it and
			// broadcasts ERROR_SAVING.
			final boolean save_modified_expanded_pl = (!"".equals(modified_playlist_filename) 
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        Playlist dest_pl = null;
	        
	        if (cancelRequested) {
				// Cancelled. Broadcast the error; dest_pl stays null
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, src_pl.id);
		        return;
	        }
	        else {
		        final Resources resources = getResources();
		        	        
		        if (src_pl != null && resources != null) {
		        	// The new expander starts from the source playlist's id and name.
		        	expander = new Playlist.PlaylistExpander(src_pl.id, src_pl.name);
		        	
		        	if (expander != null) {
			        	final String[] file_names = resources.getStringArray(files_res_id);
			        	final String[] track_titles = resources.getStringArray(titles_res_id);
			        	final String[] track_descriptions = resources.getStringArray(descriptions_res_id);
			        	final String[] track_types = resources.getStringArray(track_types_res_id);
			        	
			        	// Set the already-loaded settings in the new playlist expander object
			        	expander.loadPolicy = src_pl.loadPolicy;
			        	// The source's settings are copied so the expanded playlist keeps
			        	// them.
			        	expander.shuffleMode = src_pl.shuffleMode;
			        	expander.ownerClassName = src_pl.ownerClassName;
			        	expander.repeatMode = src_pl.repeatMode;
			        	
			        	// build yields the expanded playlist; if a cancel lands during expand, the
			        	// check below discards it.
			        	Playlist.PlaylistExpander del_playlist_expander = expander.expand (file_names, track_titles, track_descriptions, track_types);	        		        		        
		        		dest_pl = del_playlist_expander.build();
		        	}
		        }
	        }
	        
			// cancel may have been called from onStartCommand or onDestroy while expand ran; the
			// result is then dropped and the source playlist stays current.
			if (expander != null && expander.isCancelled()) {
				// Cancelled. Broadcast the error and return
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, previous_id);
		        return;
			}
			
			if (dest_pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
	        	AudioService.onPlaylistExpanded(src_pl);
	        	
	        	if (dest_pl != null) {
	        		// Broadcast expanded playlist
			        Intent intent2 = new Intent();
			        intent2.setAction(broadcast_expanded_intent);
			        intent2.addCategory(Intent.CATEGORY_DEFAULT);
			        
			        // The expanded playlist replaces the source as current, so a later SAVE writes
			        // the expanded version.
			        setCurrentPlaylist(dest_pl);
			        intent2.putExtra(EXTRA_PLAYLIST_ID, dest_pl.id);
			        
			        broadcastManager.sendBroadcast(intent2);
	        	}
	        	
				// Saving comes after the expanded broadcast, so the status goes from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (save_modified_expanded_pl) {
					savePlaylist (dest_pl, modified_playlist_filename);
				}
	        }
			else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, previous_id);
	        }
			
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String save_filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist pl = getCurrentPlaylist();
			
			// Saves whatever playlist is current, that is, the result of the latest load or
			// expand.
			savePlaylist (pl, save_filename);
			return;
		}
	}
	
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it reuses
     * the loader field for the save, which is why onDestroy skips cancelling the loader while
     * status is SAVING.
     */
    private void savePlaylist (Playlist pl, String file_name) {
		if (pl == null || file_name == null || "".equals(file_name)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(file_name, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		
		if (loader == null) return;

		try {
			loader.save (this, file_name);
			
			// SAVED is stored before the broadcast, so a receiver that checks isSavingOrExpanding
			// sees false.
			setStatus(PlaylistStatus.SAVED);
	        broadcastPlaylistSaved(file_name);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(file_name, null);
		}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// This runs on the main thread, ahead of the worker queue, so it reaches a job already
			// running. cancelRequested is never cleared, so later LOAD and EXPAND requests handled
			// by this instance also end as cancelled. The intent still goes to super and reaches
			// onHandleIntent, where it matches no action.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any loading or expanding in progress
				cancelRequested = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, start_id);
	}
}
