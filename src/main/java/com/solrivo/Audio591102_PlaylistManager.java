/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent's action picking the branch in onHandleIntent. Every step records a
 * PlaylistStatus both in mStatus and in private shared preferences, so other components can poll
 * it through readStatus and its helpers. Each outcome is sent as a local broadcast carrying the
 * file name, playlist id or status. The loaded or expanded playlist is kept in the static
 * sCurrentPlaylist, which later expand and save requests read. Cancel requests bypass the queue in
 * onStartCommand and flag the running loader or expander.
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

public class Audio591102_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.solrivo.Audio591102.PlaylistManager.";
	}
	
	private static final String ACTION_PREFIX = getActionPrefix();

	private static final String EXTRA_PREFIX = "com.solrivo.PlaylistManager.extra.";
	/**
	 * Used only when a load intent has no max-age extra, since createLoadIntent always sets one.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day
	/**
	 * loadPlaylist treats any value of zero or less as no age limit.
	 */
	private static final long SAVED_PLAYLIST_MAX_AGE_MILLISECS = 0L; // a saved playlist never goes stale
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String PREFS_FILENAME = "com.solrivo.Audio591102.PlaylistManager";
	
	/**
	 * Static, so it outlives a single service instance; it is set when a load or expand is
	 * broadcast and read by the expand and save branches.
	 */
	private static Playlist sCurrentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and broadcastPlaylistNotLoaded send its name, so it must be updated before
	 * they run.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Set by onStartCommand on the main thread and checked by the worker; nothing here resets it,
	 * so it holds for the rest of this service instance.
	 */
	private volatile boolean mCancelled;
	private LocalBroadcastManager mBroadcastManager;
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// resource ids of the string arrays used when expanding a playlist
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Audio591102_PlaylistManager() {
		super("Audio591102_PlaylistManager");
	}

	/**
	 * Reads the status last persisted by updateStatus and returns UNKNOWN when the key was never
	 * written; it takes any context, so callers need not be bound to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS)) {
				final String strStatus = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		
		return status;
	}
	
	/**
	 * Expanding counts as loading here and as saving in isSaving, so both checks report true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return sCurrentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		sCurrentPlaylist = playlist;
	}

	/**
	 * A zero max age means the loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) { // intent to load from previously saved playlist
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio591102_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, SAVED_PLAYLIST_MAX_AGE_MILLISECS);
		
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels a pending or running load on destroy, but leaves the loader alone while the
		// status is SAVING, so a save in progress runs on.
		if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null && (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending())) {
			mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending())) {
			mPlaylistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAgeMillisecs;
				
				// Set first so readStatus reports LOADING for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				// A null or empty name skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins over any result: even a loaded playlist is dropped and
					// CANCELLED_LOADING is broadcast as an error, overwriting the LOADING status
					// that loadPlaylist leaves after a cancelled load.
					if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
																		(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) { // loaded
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The status that loadPlaylist stored, such as STALE or NOT_FOUND, is sent
						// with this broadcast as the reason.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already held in sCurrentPlaylist, so a load must
				// have finished first; with none, ERROR_EXPANDING is broadcast with neither file
				// nor id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				boolean saveAfter;
				
				if (currentPlaylist != null) {
					final String playlistID = currentPlaylist.id;
					int filesResID, titlesResID, descsResID, trackTypesResID;
					String filename;
					
					// Each id must name a string array resource; the four arrays are handed to the
					// expander together.
					filesResID = intent.getIntExtra(Audio591102_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(Audio591102_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descsResID = intent.getIntExtra(Audio591102_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(Audio591102_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio591102_PlaylistManager.EXTRA_FILENAME);
					// Saving afterwards also needs the save flag set; savePlaylist still rejects a
					// null name with ERROR_SAVING.
					saveAfter = !"".equals(filename) &&
																		intent.getBooleanExtra(Audio591102_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null; // we will receive a new playlist
					
					if (mCancelled) { // was cancelled before we got here
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// mid-expand.
							mPlaylistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
										currentPlaylist.name);
							
							if (mPlaylistExpander != null) {
								final String files[] = res.getStringArray(filesResID),
											titles[] = res.getStringArray(titlesResID),
											descs[] = res.getStringArray(descsResID),
											trackTypes[] = res.getStringArray(trackTypesResID);
											
								// Copying the settings lets the expanded playlist keep the current
								// playlist's modes and owner. Only the tracks are new.
								mPlaylistExpander.loadPolicy = currentPlaylist.loadPolicy;
								mPlaylistExpander.shuffleMode = currentPlaylist.shuffleMode;
								mPlaylistExpander.repeatMode = currentPlaylist.repeatMode;
								mPlaylistExpander.ownerClassName = currentPlaylist.ownerClassName;
								playlist = mPlaylistExpander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander takes priority over a result, as in the load branch.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) { // expanded
						// EXPANDED is stored before the broadcast, and broadcastPlaylistExpanded
						// replaces sCurrentPlaylist with the new playlist; a save that follows
						// moves the status on to SAVING and then SAVED.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastPlaylistExpanded(playlist);

						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // for saving this playlist
				final String filename;
				Playlist playlist;
				
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				playlist = sCurrentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only
		// see the cancel after the running request ends, so the flags are set here.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) { // stopping service
			mCancelled = true;
			
			if (mPlaylistLoader != null) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (mPlaylistExpander != null) {
				mPlaylistExpander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough; otherwise
	 * it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		mPlaylistLoader = new Playlist.PlaylistLoader();
		
		if (mPlaylistLoader != null) {
			try {
				// Taken before loading, so the age is measured against the moment the request
				// began.
				final long timestamp = System.currentTimeMillis();
				
				mPlaylistLoader.load(this, filename);
				
				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
					final long age = timestamp - mPlaylistLoader.timestamp;
					
					// A max age of zero or less turns the check off. For example, with the
					// 86,400,000 ms default, a file stamped 25 hours earlier has age 90,000,000
					// and is STALE; a stamp in the future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) { // the file is too old
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = mPlaylistLoader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (mPlaylistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader built from it, then broadcasts SAVED or an
	 * error carrying the file name. The loader is kept in mPlaylistLoader, so onStartCommand can
	 * flag it, while onDestroy spares it because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			try {
				updateStatus(PlaylistStatus.SAVING);
				mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
				
				if (mPlaylistLoader != null) {
					mPlaylistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component right afterwards sees
	 * the new value.
	 */
	private void writeStatus(String key, PlaylistStatus eStatus) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				final String value;
				
				value = eStatus.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
	}
	
	/**
	 * Keeps the in-memory and persisted status in step; call it before any broadcast that sends
	 * mStatus.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		mStatus = newStatus;
		writeStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	/**
	 * The status extra is always present; the file name and playlist id are added only when not
	 * null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		mBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
			sCurrentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Sent when loading ended with no playlist and no cancel; the status extra carries the reason.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, mStatus.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the playlist that was expanded, so later expand and save requests use the
			// new one.
			sCurrentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			mBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}
}
