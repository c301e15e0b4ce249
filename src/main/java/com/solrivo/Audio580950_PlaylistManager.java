/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and stores a PlaylistStatus in private
 * SharedPreferences that the static is* helpers read. LOAD reads a file and, if it is fresh
 * enough, makes it the static currentPlaylist. EXPAND builds a new playlist from that one plus
 * four string-array resources and can then save it; SAVE writes the current playlist. CANCEL is
 * handled in onStartCommand on the main thread, which flags the service and cancels the active
 * loader or expander; the worker checks these after its step returns.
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

public class Audio580950_PlaylistManager extends IntentService {

	/**
	 * Set only by CANCEL and read by the worker after a load or before an expansion; it is
	 * volatile because the two run on different threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by setStatus. Broadcasts copy its name into the STATUS
	 * extra, so it must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader is active, for a load or for a save, so that CANCEL and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a service instance. LOAD and EXPAND replace it, SAVE and EXPAND read
	 * it, and other code can get or set it directly.
	 */
	private static Playlist currentPlaylist;

	public Audio580950_PlaylistManager() {
		super("Audio580950_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting the
	 * file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent("com.solrivo.Audio580950.PlaylistManager.action.LOAD", null, c, Audio580950_PlaylistManager.class);
		i.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress is not marked
		// cancelled; only work that is still pending or running is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStorage != null 
				&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.solrivo.Audio580950.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.solrivo.Audio580950.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
				// Without this extra, files older than 86400000 ms (24 hours) count as stale.
				final long maxAge = intent.getLongExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes priority over any result: even a loaded playlist is dropped
				// and reported as CANCELLED_LOADING.
				if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successfully loaded playlist replaces the shared current one;
						// failures leave it as it was.
						currentPlaylist = playlist;
						broadcast.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. If
					// the loader was cancelled, it is still LOADING.
					broadcast.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ("com.solrivo.Audio580950.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				final String playlistId = playlistToExpand != null ? playlistToExpand.id : null;
				Playlist expandedPlaylist = null;
				// Each resource id defaults to 0 when its extra is missing; each names a string
				// array that is read during the expansion step.
				final int filesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
				// Saving needs the boolean extra and a filename other than "". A missing (null)
				// filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// Works on the snapshot of currentPlaylist taken above. Without one there is
				// nothing to expand, and an error with no filename or id is broadcast.
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources r = getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (playlistExpander != null) {
							String filenames[] = r.getStringArray(filesResId);
							String titles[] = r.getStringArray(titlesResId);
							String descriptions[] = r.getStringArray(descriptionsResId);
							String trackTypes[] = r.getStringArray(trackTypesResId);
							// The expander takes the source playlist's load policy, shuffle and
							// repeat modes and owner class before expanding.
							playlistExpander.loadPolicy = playlistToExpand.loadPolicy;
							playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
							playlistExpander.repeatMode = playlistToExpand.repeatMode;
							playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
							expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving happens after the EXPANDED broadcast, so listeners hear of the new
					// playlist before the SAVING or SAVED status is written.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.solrivo.Audio580950.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra("com.solrivo.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.solrivo.Audio580950.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Every status change is persisted with commit(), which writes synchronously before returning,
	 * so readStatus reflects it straight after.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.solrivo.Audio580950.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it converts the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences settings = cw.getSharedPreferences("com.solrivo.Audio580950.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Sends the ERROR broadcast with the current status name, and adds the filename and playlist
	 * id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solrivo.Audio580950.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.solrivo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.solrivo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The time is taken before load, so time spent reading the file does not add to
				// its age.
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// A timestamp in the future also counts as stale.
					final long age = now - playlistStorage.timestamp;
					boolean isStale = (age < 0 || age > maxAge);
					// Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is
					// 3600000 and not stale, so the playlist is read and status becomes FRESH.
					// With maxAge 0 or less, the age is ignored.
					if (maxAge <= 0 || (!isStale && maxAge > 0)) {
						playlist = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the prefix shared by every action and broadcast name; extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.solrivo.Audio580950.PlaylistManager.";
	}
	
	/**
	 * These helpers read the persisted status, so they work without a running service instance but
	 * only see the last value written.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any failure falls through to ERROR_SAVING and an error broadcast: a null playlist, a
		// null or empty filename, or an IOException from save. Success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStorage means a later CANCEL or onDestroy acts on this saver, not
			// on the earlier loader.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.solrivo.Audio580950.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
