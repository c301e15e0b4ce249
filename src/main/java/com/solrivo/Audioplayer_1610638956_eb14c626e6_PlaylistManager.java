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
 * Helper service for dealing with playlist loading, saving and expansion.
 * Receives intent requests to perform specific actions and reports the 
 * results via local broadcasts. The status is also stored in the 
 * SharedPreferences and this way can be read from anywhere.
 * The last loaded or expanded playlist is kept in a static field, so that 
 * it can be retrieved from the service instead of being reloaded.
 */
public class Audioplayer_1610638956_eb14c626e6_PlaylistManager extends IntentService {
	
	/** Intent extra key for the playlist file name. */
	private final static String EXTRA_FILENAME =
		"com.solrivo.PlaylistManager.extra.FILENAME";
	/** Intent extra key for the resource id of the files array. */
	private final static String EXTRA_FILES_RES_ID =
		"com.solrivo.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra key for the resource id of the titles array. */
	private final static String EXTRA_TITLES_RES_ID =
		"com.solrivo.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra key for the resource id of the descriptions array. */
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra key for the resource id of the track types array. */
	private final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent extra key for saving the playlist after expanding it. */
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extra key for the maximum age of a stored playlist. */
	private final static String EXTRA_MAX_AGE_MILLISECS =
		"com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Constant for the action parameter of the Intent. 
	 * @see android.content.Intent */
	private final static String ACTION_LOAD =
		getPrefix()+"action.LOAD";
	/** Constant for the action parameter of the Intent. 
	 * @see android.content.Intent */
	private final static String ACTION_SAVE =
		getPrefix()+"action.SAVE";
	/** Constant for the action parameter of the Intent. 
	 * @see android.content.Intent */
	private final static String ACTION_EXPAND =
		getPrefix()+"action.EXPAND";
	/** Constant for the action parameter of the Intent. 
	 * @see android.content.Intent */
	private final static String ACTION_CANCEL =
		getPrefix()+"action.CANCEL";
	
	/** Constant for specifying a broadcasted status extra. 
	 * @see android.content.Intent */
	private final static String EXTRA_STATUS =
		"com.solrivo.PlaylistManager.extra.STATUS";
	/** Constant for specifying a broadcasted playlist id extra. 
	 * @see android.content.Intent */
	private final static String EXTRA_PLAYLIST_ID =
		"com.solrivo.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Constant for a broadcaster intent action. 
	 * @see android.content.Intent */
	final static String ACTION_PLAYLIST_LOADED =
		getPrefix()+"broadcast.PLAYLIST_LOADED";
	/** Constant for a broadcaster intent action. 
	 * @see android.content.Intent */
	private final static String ACTION_PLAYLIST_NOT_LOADED =
		getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	/** Constant for a broadcaster intent action. 
	 * @see android.content.Intent */
	final static String ACTION_PLAYLIST_SAVED =
		getPrefix()+"broadcast.PLAYLIST_SAVED";
	/** Constant for a broadcaster intent action. 
	 * @see android.content.Intent */
	final static String ACTION_PLAYLIST_EXPANDED =
		getPrefix()+"broadcast.PLAYLIST_EXPANDED";
	/** Constant for a broadcaster intent action. 
	 * @see android.content.Intent */
	final static String ACTION_PLAYLIST_ERROR =
		getPrefix()+"broadcast.ERROR";
		
	/** Constant value, the default age in milliseconds after which 
	 * a stored playlist is considered stale. */
	private final static long ONE_DAY_MILLISECS =
		86400000L; // one day
	/** File name of the shared preferences for the service. */
		private final static String PREFS_STATUS =
			"com.solrivo.Audioplayer_1610638956_eb14c626e6.PlaylistManager";
	/** The shared preference key used for storing the status of the service. */
	private final static String PREF_STATUS = "STATUS";
	
	/** The current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Set once a cancel request has been received. */
	private volatile boolean cancelled;
	/** The currently loaded or expanded playlist, which is used when saving. */
	private static Playlist currentPlaylist;
	/** The broadcast manager instance. */
	private LocalBroadcastManager broadcastManager;
	/** The playlist loader instance. */
	private volatile Playlist.PlaylistLoader loader;
	/** The playlist expander instance. */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Constructor, sets the name of the service.
	 */
	public Audioplayer_1610638956_eb14c626e6_PlaylistManager() {
		super("Audioplayer_1610638956_eb14c626e6_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD request for this service. The max age is always stored as 0, so the
	 * load skips the expiration check. Without this extra, onHandleIntent would fall back to one
	 * day.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1610638956_eb14c626e6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAge;
			maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}
	
    /** Loads internal playlist with the specified storage file name.
	 * @param filename the playlist storage file
	 * @param maxAge the maximum age of the playlist before being considered stale */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns the playlist only if the stored copy was read, is not empty, was not cancelled
		// and is not stale. Otherwise it returns null, and the status tells why: STALE, NOT_FOUND
		// or ERROR_LOADING.
		Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader == null)
	    	return null;
		try {
			// Taken before loading, so the time spent reading does not count toward the age.
			long now = System.currentTimeMillis(); // before loading
	        loader.load(this, filename);
	        {
		        if (!(loader.isCancelled() ||
		        		loader.hasFailed())) {
		    		// For example, with maxAge 86400000 and a file modified 25 hours ago, diff is
		    		// 90000000, which is more than maxAge, so the playlist is stale.
		    		long diff = now-loader.timestamp;
		    		// only consider it as available if not expired
		        	/* the stored playlist is stale if maxAge is positive and 
		        	 * the time elapsed since it was last modified is either 
		        	 * negative (the clock was set back) or more than maxAge;
		        	 * a maxAge of zero or less disables the expiration check
		        	 */
		        	if (maxAge>0 &&
		        		  (diff<0 || 
		        		   diff>maxAge)) /* past expiration date */
		        		setStatus(PlaylistStatus.STALE);
		        	else {
			            // The FRESH status is committed before the AudioService is notified.
			            playlist = loader.readPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
			            // also pass it on to the AudioService
			            AudioService.
			            	onPlaylistLoaded(playlist);
		        	}
		        }
		        else if (loader.hasFailed())
		        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    } 
		catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, not as an error. The caller then broadcasts
			// NOT_LOADED carrying this status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any context can query it, even while the service
	 * is not running. Returns UNKNOWN when nothing has been stored yet. Only saveStatusPref writes
	 * this key, using name(), so valueOf maps it back; a string that named no constant would
	 * throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				PREFS_STATUS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String s = prefs.getString(PREF_STATUS, 
					status.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/** @return the prefix of the action and broadcast names of this service. */
	public static String getPrefix() {
		// Called while the static action constants are initialized, so it must not depend on
		// instance state.
		return "com.solrivo.Audioplayer_1610638956_eb14c626e6.PlaylistManager.";
	}
	
	/** Sets the current playlist.
	 * This static variable is retrieved by code querying the loaded playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it outlives a service instance between requests. EXPAND uses it as the
		// template and SAVE writes it.
		currentPlaylist = playlist;
	}
	
	/** @return the currently loaded or expanded playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING before touching
	 * storage. The new loader replaces the one left from loading, so onDestroy sees this save
	 * loader and leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
			if (playlist == null || filename == null || 
					"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
       		broadcastSaved(filename);
       		return;
			} 
			catch (IOException e) { 
		       	e.printStackTrace();
			}
			// Reached only when the save threw an IOException.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step. Call this before broadcastError, because
	 * the error broadcast carries the status field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_STATUS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null &&
			(editor = prefs.edit()) != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
		}
	}
	
	/** Broadcasts status on error. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns the cause only from this extra, so the status must already be set.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Convenience static utility method to retrieve value of running state flag. */
	static boolean isExpanding(ContextWrapper cw) {
		boolean expanding = 
			readStatus(cw) == PlaylistStatus.EXPANDING;
		return expanding;
	}
	
	/** Convenience static utility method to retrieve value of running state flag. */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Also true while EXPANDING.
		boolean loading = status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
		return loading;
	}
	
	/** Convenience static utility method to retrieve value of running state flag. */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Also true while EXPANDING, since an expand can end with a save.
		boolean saving = status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
		return saving;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate runs before any onHandleIntent, so
		// it is set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * IntentService calls this once its queue is empty, or after stopSelf from a cancel request.
	 */
	@Override
	public void onDestroy() {
		// do not cancel saving but everything else
		if (status != PlaylistStatus.SAVING &&
				loader != null) {
			if (loader.isPending() ||
				loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
			(expander.isPending() ||
			 expander.isRunning()) )
			expander.cancel();
		super.onDestroy();
	}
	
	// handles the queued load, expand, save and cancel requests
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without changing the status.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the file name is checked, so isLoading reports true from
			// the start. An empty or missing name then becomes ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// puts 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					ONE_DAY_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// loading is not interrupted, so the cancelled flag is checked afterwards
			if (cancelled ||
					(loader!=null &&
					 loader.isCancelled()) ||
				(expander!=null && 
				 expander.isCancelled())) {
				// Cancellation wins even if a playlist was read; currentPlaylist then stays
				// unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist!=null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, 
						playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			// Here the playlist is null and the status field holds the reason, which is sent with
			// the broadcast.
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// using the internal playlist as a template
			Playlist template = currentPlaylist;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = template.id;
			int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
			boolean saving = !"".equals(filename) &&
				(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist playlist;
			// A cancel received before this point skips expansion entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
				return;
			} else {
				Resources resources;
				if ((resources = getResources())!=null) {
					// Stored in the field before expanding, so a cancel in onStartCommand or
					// onDestroy can reach it while it runs.
					expander = new Playlist.PlaylistExpander(
							template.id, template.name); 
					if (expander!=null) {
						String[] files = resources.
							getStringArray(filesResId);
						String[] titles = resources.
							getStringArray(titlesResId);
						String[] descriptions = resources.
							getStringArray(descriptionsResId);
						String[] trackTypes = resources.
							getStringArray(trackTypesResId);
						// copying the other fields from the template playlist
						expander.loadPolicy = template.loadPolicy;
						expander.shuffleMode = template.shuffleMode;
						expander.repeatMode = template.repeatMode;
						expander.ownerClassName = template.ownerClassName;
						// executing
						playlist = expander.expand(files, titles, 
								descriptions, trackTypes).build();
					} else
						playlist = null;
				} else
					playlist = null;
			}
			// Checked before the result is used, so a cancelled expansion never replaces
			// currentPlaylist.
			if (expander!=null &&
				expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
			if (playlist!=null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.
					onPlaylistExpanded(template);
				
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current, so a later SAVE request writes it.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, 
						playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, so receivers get EXPANDED first,
				// then SAVED or an error.
				if (saving) {
					savePlaylist(playlist, filename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, id);
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever currentPlaylist holds. If nothing has been loaded or expanded,
			// the request ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// already handled in onStartCommand
		}
	}
	
	/** Used to receive the cancelling intent, which is handled here 
	 * immediately, before it gets queued for onHandleIntent. If the action 
	 * is cancel, it sets the cancelled flag, cancels the loader and the 
	 * expander and calls stopSelf. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander!=null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, so it is queued as well; onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
