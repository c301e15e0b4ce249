/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build intents such as
 * createLoadIntent, and onHandleIntent dispatches each action to loadPlaylist, the expander or
 * savePlaylist, which record progress through setStatus. Each status is kept both in a volatile
 * field and in private SharedPreferences, so readStatus and the static query helpers can read it
 * from other components. The static sharedPlaylist carries results between requests: a load or
 * setSharedPlaylist stores it, an expand reads and replaces it, and a save writes it out. A cancel
 * intent is caught in onStartCommand, outside the worker queue, so it can flag a loader or
 * expander that is already running.
 */
package com.solrivo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591083_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.solrivo.Audio591083.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.solrivo.PlaylistManager.extra.";
	private static final String PREFS_FILENAME = "com.solrivo.Audio591083.PlaylistManager";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// 24 hour freshness tolerance by default
	static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
	
	private static final String FIELD_STATUS = "STATUS";
		
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Last status set. broadcastError and the NOT_LOADED broadcast read it, so it must be set
	 * before they are sent; onDestroy reads it from the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the request in progress, kept in fields so onStartCommand and
	 * onDestroy on the main thread can cancel them while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this instance; checked after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	
	// the playlist most recently loaded, expanded or set
	private static Playlist sharedPlaylist;
	
	public Audio591083_PlaylistManager() {
		super("Audio591083_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591083_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 means no limit in loadPlaylist, so any saved copy that loads without
		// error is used whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// a saved playlist is deemed stale if older than maxAgeMillisecs (no limit when not positive)
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns the playlist only when it is fresh, otherwise null with the reason left in
		// status; playlistStatus collects a failure so it is written once at the end.
		Playlist playlist = null;
		PlaylistStatus playlistStatus = null;

		// instantiate a loader
    	storage = new Playlist.PlaylistLoader();
    	if (storage != null) {
    		try {
    			// Sampled before the load; the age is measured from this time back to
    			// storage.timestamp.
    			long currentTimeMillisecs = System.currentTimeMillis();
				storage.load(this,filename);
				// A cancelled open sets no status here. The caller checks
				// storage.isCancelled() to report cancellation.
				if (storage.hasFailed()) {
					playlistStatus = PlaylistStatus.ERROR_LOADING;
				}
				if (!storage.isCancelled() && !storage.hasFailed()) {
	    			long ageMillisecs = currentTimeMillisecs - storage.timestamp;
    				// With the 24-hour default of 86,400,000 ms, a copy saved 2 h earlier has an
    				// age of 7,200,000 and is read as FRESH, while one saved 25 h earlier is
    				// STALE. A timestamp later than now gives a negative age and is also STALE
    				// unless the limit is 0 or less.
    				if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
	    				playlist = storage.readPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// FRESH is stored before AudioService is told, so a status query made from
	    				// that callback already sees FRESH.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else {
	    				playlistStatus = PlaylistStatus.STALE;
	    			}    				
				}
			} 
    		catch (FileNotFoundException e) {
    			// A missing file gets NOT_FOUND, kept apart from other read errors.
    			playlistStatus = PlaylistStatus.NOT_FOUND;
			} 
    		catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
    	}
    	
    	if (playlistStatus != null) {
    		setStatus(playlistStatus);
    	}
    	
    	return playlist;
	}
	
	/**
	 * Reads the stored copy, not the field, so it works from any ContextWrapper without a service
	 * instance; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,MODE_PRIVATE);
		if (prefs != null && prefs.contains(FIELD_STATUS)) {
			String name = prefs.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
	        storage = new Playlist.PlaylistLoader(playlist);
	        if (storage == null) {
	        	return;
	        }
	        try {
				storage.save(this,filename);
        		// On success it returns here, before the error path below.
        		setStatus(PlaylistStatus.SAVED);
        		broadcastSaved(filename);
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
	 * Every status change goes through here so the field and the stored copy stay equal; commit
	 * writes synchronously before returning.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(FIELD_STATUS,newStatus);
	}
	
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}
	private void putStatus(String name,PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename,String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, such as CANCELLED_LOADING or ERROR_SAVING;
		// filename and id are added only when they are known.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
       	if (filename != null) {
       		errorIntent.putExtra(EXTRA_FILENAME, filename);
       	}
       	if (playlistId != null) {
       		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
       	}
    	broadcaster.sendBroadcast(errorIntent);		
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // All broadcasts use this instance, so they depend on onCreate, which the service
        // lifecycle runs before any intent is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING, so a save in progress keeps
		// its state; an expander that is still pending or running is cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			
			if (ACTION_LOAD.equals(action)) {
		        // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
		        setStatus(PlaylistStatus.LOADING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Falls back to the 24-hour default when the intent carries no age, but
		    	// createLoadIntent always supplies 0.
		    	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		    	if (filename != null && !"".equals(filename)) {
		    		Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
		    		// Cancellation wins over a result: the cancel flag, a cancelled loader or a
		    		// cancelled expander each turn the load into CANCELLED_LOADING even if a
		    		// playlist was read.
		    		if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename,null);
		    		}
		    		else if (playlist != null) {
		    			if (playlist != null) {
		    		        Intent loadedIntent = new Intent();
		    		        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    		        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		        // The loaded playlist becomes the shared one before the broadcast is
		    		        // sent, so getSharedPlaylist in a receiver returns it.
		    		        sharedPlaylist = playlist;
			        		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		    		        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		        broadcaster.sendBroadcast(loadedIntent);
		    			}
		    		}
	    			else if (playlist == null) {
	    		        Intent notExpiredIntent = new Intent();
	    		        notExpiredIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		        notExpiredIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
	    		        notExpiredIntent.putExtra(EXTRA_STATUS, status.name());
	    	        	notExpiredIntent.putExtra(EXTRA_FILENAME, filename);
	    		        broadcaster.sendBroadcast(notExpiredIntent);
	    			}
		    	}
		    	else {
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
		    	}
			}
			else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
	    		// Expansion works on whatever a previous load or setSharedPlaylist left; with none
	    		// it ends as ERROR_EXPANDING with no id.
	    		Playlist activePlaylist = sharedPlaylist;
	    		if (activePlaylist != null) {
		    		String playlistId = activePlaylist.id;
		    		Playlist expandedPlaylist = null;

		    		// Each id names a string array resource; the four arrays are read in this
		    		// order and passed together to expand.
		    		int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		     		int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		boolean saveAfterExpanding = false;
		    		// Only a non-empty filename can turn the save flag on; a null filename still
		    		// reads it, and savePlaylist then ends in ERROR_SAVING.
		    		if (!"".equals(filename)) {
		    			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		}
		    		// A cancel that arrived before this point stops the request before any
		    		// resources are read.
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null,playlistId);
		    			return;
		    		}
		    		else {
	    	    		Resources resources = getResources();
	    	    		if (resources != null) {
	    					expander = new Playlist.PlaylistExpander(activePlaylist.id,activePlaylist.name);
	    					if (expander != null) {
	    						String[] filenames = resources.getStringArray(resIdFiles);
	    						String[] titles = resources.getStringArray(resIdTitles);
	    						String[] descriptions = resources.getStringArray(resIdDescriptions);
	    						String[] trackTypes = resources.getStringArray(resIdTrackTypes);
	    						// carry the playlist's attributes over to the expander
	    						expander.loadPolicy = activePlaylist.loadPolicy;
	    						expander.shuffleMode = activePlaylist.shuffleMode;
	    						expander.repeatMode = activePlaylist.repeatMode;
	    						expander.ownerClassName = activePlaylist.ownerClassName;
	    						expandedPlaylist = expander.expand(filenames,titles,descriptions,trackTypes).build();
	    					}   	    			
	    	    		}
		    		}

	    			// A cancel during expansion takes precedence over any playlist that was built.
	    			if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,playlistId);				
	    			}
	    			else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(activePlaylist);
		    			if (expandedPlaylist != null) {
			    	        Intent expandedIntent = new Intent();
			    	        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The expanded playlist replaces the shared one, so a later save or
				        	// expand works on it.
				        	sharedPlaylist = expandedPlaylist;
			    	        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    	        broadcaster.sendBroadcast(expandedIntent);
		    			}
		    			if (saveAfterExpanding) {
		    				// Runs after the EXPANDED broadcast; savePlaylist then moves status
		    				// through SAVING to SAVED or ERROR_SAVING.
		    				savePlaylist(expandedPlaylist, filename);
		    			}
	    			}
	    			else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null,playlistId);
	    			}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null,null);
	    		}
        	}
			else if (ACTION_SAVE.equals(action)) {
		        // Set here and again inside savePlaylist; the save uses whatever playlist is
		        // shared at this moment.
		        setStatus(PlaylistStatus.SAVING);
 	        	savePlaylist(sharedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
        	}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}
    	// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
