/*
 * Loads, expands and saves playlists on a background worker, reporting each outcome through local
 * broadcasts and recording progress as a status persisted in shared preferences. onHandleIntent
 * dispatches on the intent action: LOAD goes through loadPlaylist and its age check, EXPAND builds
 * a new playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist. The static currentPlaylist is the state shared between these steps and with other
 * classes: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Cancellation arrives through
 * onStartCommand, which marks the active loader or expander cancelled while onHandleIntent is
 * still busy.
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

public class Audio612263_PlaylistManager extends IntentService {
	/**
	 * Holds the loader of the latest load or save so that onStartCommand and onDestroy can mark it
	 * cancelled; volatile because it is written on the worker thread and read on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so that it outlives a single service instance; other classes read and replace it
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Shared by every action and broadcast name below; getActionPrefix exposes it so receivers can
	 * match these broadcasts.
	 */
	private static final String PACKAGE_PREFIX = "com.solrivo.Audio612263.PlaylistManager.";

	/**
	 * Preferences file in which setStatus stores the status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME =
		"com.solrivo.Audio612263.PlaylistManager";

	// Extras use a prefix without the "Audio612263" part.
	private static final String EXTRA_PREFIX =
		"com.solrivo.PlaylistManager.extra.";

	private static final String ACTION_CANCEL = 
		PACKAGE_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND = 
		PACKAGE_PREFIX + "action.EXPAND";
	
	private static final String ACTION_LOAD = 
		PACKAGE_PREFIX + "action.LOAD";
	
	private static final String ACTION_SAVE = 
		PACKAGE_PREFIX + "action.SAVE";

	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String PLAYLIST_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED =
		PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ERROR = 
		PACKAGE_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	/**
	 * A value of 0 or below turns the staleness check in loadPlaylist off; when the extra is
	 * absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Read only when an EXPAND intent carries a non-empty filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	
	public Audio612263_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Audio612263_PlaylistManager");
	}



	/**
	 * Builds an explicit LOAD intent for this service; the max age of 0L means a saved playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(
			Context context, 
			String filename) {
		final Intent intent;
		
		intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio612263_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				0L);

		return intent;
	}
	
	
	/**
	 * Returns the playlist only when the load succeeded, was not cancelled and passed the age
	 * check; in every other case it records a status and returns null.
	 */
	private Playlist loadPlaylist(
			String filename, 
			long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				
				final long now;
				
				// Taken before the load, so the age is measured from when this call started.
				now = System.currentTimeMillis();
				
				loader.load(
						this, 							
						filename);

				// A cancelled load leaves the status at LOADING; onHandleIntent then sees the
				// cancellation and reports it.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to return.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age;
					
					// With maxAge 86,400,000 and a saved timestamp 90,000,000 ms before now, age
					// exceeds maxAge, so the status becomes STALE and null is returned; a
					// timestamp in the future gives a negative age and is also stale.
					age = now - loader.timestamp;
							
					if (
							maxAge > 0l &&
							
							(age < 0l || 
							age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	
	/**
	 * Reads the persisted status, so it works from any component without a running service;
	 * Enum.valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs;
		
		sharedPrefs = context.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				final String key;
				
				key = sharedPrefs.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name());
				
				status = PlaylistStatus.valueOf(key);
			}
		}
		
		return status;
	}

	
	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}
	
	
	/**
	 * Installs the playlist that later SAVE and EXPAND intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio612263_PlaylistManager.currentPlaylist = playlist;		
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast; otherwise a loader wrapping the playlist writes it,
	 * and success yields SAVED plus PLAYLIST_SAVED.
	 */
	private void savePlaylist(
			Playlist playlist, 
			String filename) {
		boolean error = false;
		
		if (playlist == null || 
				filename == null ||
				"".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means a later CANCEL or onDestroy acts on this save
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * Updates the field and also persists the value, so the static queries in other components see
	 * the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent;
		
		intent = new Intent();
		
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows the
	 * setStatus call.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs;
		
		sharedPrefs =
			getSharedPreferences(
					PREFERENCES_NAME,
					Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor;
			editor = sharedPrefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * A null filename or id is left out of the intent instead of being sent as an extra.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent;
		
		intent = new Intent();
		
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		localBroadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return Audio612263_PlaylistManager.currentPlaylist;
	}


	/**
	 * This and the two queries below read the persisted status rather than the instance field, so
	 * callers need no reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final boolean expanding;
		
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			expanding = true;
		} else {
			expanding = false;
		}
		
		return expanding;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status;
		final boolean loadingOrExpanding;

		status = getStatus(context);
		
		if (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		} else {
			loadingOrExpanding = false;
		}
		
		return loadingOrExpanding;
	}	
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status;
		final boolean savingOrExpanding;

		status = getStatus(context);
		
		if (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		} else {
			savingOrExpanding = false;
		}
		
		return savingOrExpanding;
	}	
	
	
	@Override
	public void onCreate() {
		// The broadcast manager is obtained here because onCreate runs before any onHandleIntent
		// call, and every broadcast depends on it.
		super.onCreate();
		localBroadcastManager = 
			LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A loader is left running while a save is in progress; an expander is cancelled
		// regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) { 
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				final String filename;
				long maxAge;
				final Playlist loadedPlaylist;
				
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true from the start of the request.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L // one day
						); 
						
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAge);
	
					// Cancellation is checked after the load and takes precedence over any
					// playlist that was returned.
					if (cancelled || 
							loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
			
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist.
							Audio612263_PlaylistManager.currentPlaylist = loadedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						final Intent broadcastIntent = new Intent();
		
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} 
				}
			} else if (ACTION_EXPAND.equals(action)) {
				final Playlist activePlaylist;
				Playlist expandedPlaylist;
				final String id;
				final int filesResID;
				final int titlesResID;
				final int descriptionsResID;
				final int trackTypesResID;
				final String filename;
				final boolean saveAfterExpanding;

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static current playlist; with none, the request ends
				// in ERROR_EXPANDING with no id in the broadcast.
				activePlaylist = currentPlaylist;
				expandedPlaylist = null;
				
				if (activePlaylist != null) {
					id = activePlaylist.id;
					
					filesResID = 
						intent.getIntExtra(
								EXTRA_FILES_RES_ID,
								0);
			
					titlesResID = 
						intent.getIntExtra(
								EXTRA_TITLES_RES_ID,
								0);
			
					descriptionsResID = 
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0);
			
					trackTypesResID = 
						intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID,
								0);
			
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename disables saving; a null filename is not filtered here, but
					// savePlaylist rejects it.
					saveAfterExpanding = 
						"".equals(filename) ?
							false :
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else {
						if (activePlaylist != null) {
							final Resources resources;
					        
							resources = getResources();
					        
							if (resources != null) {
								final String files[];							
								final String titles[];
								final String descriptions[];
								final String trackTypes[];
								
								// Stored in the field before expanding so that a CANCEL or
								// onDestroy can cancel it; the policy and modes copied from the
								// active playlist carry over to the expanded one.
								expander = 
									new Playlist.PlaylistExpander(
											activePlaylist.id, 
											activePlaylist.name);
					
								if (expander != null) {
									files = resources.getStringArray(filesResID);
									titles = resources.getStringArray(titlesResID);
									descriptions = resources.getStringArray(descriptionsResID);
									trackTypes = resources.getStringArray(trackTypesResID);
									
									expander.loadPolicy = activePlaylist.loadPolicy;
									expander.shuffleMode = activePlaylist.shuffleMode;
									expander.repeatMode = activePlaylist.repeatMode;
									expander.ownerClassName = activePlaylist.ownerClassName;
									
									expandedPlaylist = expander.expand(
											files, 
											titles, 
											descriptions,
											trackTypes).build();
								}
							}
						}
					}
						
					// A cancellation during expansion wins even when expand produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the pre-expansion playlist, before currentPlaylist
						// is switched to the expanded one.
						AudioService.onPlaylistExpanded(activePlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
			
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio612263_PlaylistManager.currentPlaylist = 
								expandedPlaylist;
							
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
			
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after PLAYLIST_EXPANDED is sent, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING afterwards.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}  
					
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename;
				
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Service start commands run on the main thread as soon as they arrive, unlike onHandleIntent,
	 * so a CANCEL can reach a loader or expander that is mid-work; the CANCEL intent is still
	 * queued by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(
			Intent intent, 
			int flags,
			int startID) {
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

				// Requests shutdown, which leads to onDestroy repeating the cancellation checks.
				stopSelf();
			} 
		}

		return super.onStartCommand(intent, flags, startID);
	}
}
