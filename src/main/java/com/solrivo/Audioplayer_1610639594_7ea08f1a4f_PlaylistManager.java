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

// Loads, expands and saves Playlists on a worker thread and reports the
// results through local broadcasts.
public class Audioplayer_1610639594_7ea08f1a4f_PlaylistManager extends IntentService
{
	// Playlist set by setCurrentPlaylist() or by the last load or expansion:
	private static Playlist currentPlaylist = null;
	
	// Persistable state:
	
	// Preferences file name:
	public static final String PREFERENCES = "com.solrivo.Audioplayer_1610639594_7ea08f1a4f.PlaylistManager";
	// Preference keys:
	public static final String KEY_STATUS = "STATUS";

	// The Intent actions which the PlaylistManager can be asked to perform.
	public static final String
		ACTION_LOAD = PREFERENCES + ".action.LOAD",
		ACTION_EXPAND = PREFERENCES + ".action.EXPAND",
		ACTION_SAVE = PREFERENCES + ".action.SAVE",
		ACTION_CANCEL = PREFERENCES + ".action.CANCEL";	
	
	public static final String
		BROADCAST_PLAYLIST_LOADED = PREFERENCES + ".broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCES + ".broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = PREFERENCES + ".broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = PREFERENCES + ".broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = PREFERENCES + ".broadcast.ERROR";
		
	// The extra keys:
	public static final String
		EXTRA_FILENAME = "com.solrivo.PlaylistManager.extra.FILENAME",
  		EXTRA_PLAYLIST_ID = "com.solrivo.PlaylistManager.extra.PLAYLIST_ID",
  		// For action ACTION_LOAD:
  		EXTRA_MAX_AGE_MILLISECS = "com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS",
  		// For action ACTION_EXPAND:
  		EXTRA_FILES_RES_ID = "com.solrivo.PlaylistManager.extra.FILES_RES_ID",
  		EXTRA_TITLES_RES_ID = "com.solrivo.PlaylistManager.extra.TITLES_RES_ID",
  		EXTRA_DESCRIPTIONS_RES_ID = "com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
  		EXTRA_TRACK_TYPES_RES_ID = "com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
  		EXTRA_SAVE_AFTER_EXPANDING = "com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
  		// For action BROADCAST_ERROR:
  		EXTRA_STATUS = "com.solrivo.PlaylistManager.extra.STATUS";
  		
    // Used to send broadcast Intents:
    private LocalBroadcastManager broadcastManager;
	
	// Tracking state: 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audioplayer_1610639594_7ea08f1a4f_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent().
		super("Audioplayer_1610639594_7ea08f1a4f_PlaylistManager");
	} // End of Constructor without parameters: PlaylistManager().
	
	// For sending an Intent to load a Playlist from a file.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
			Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.ACTION_LOAD, // (action)
			null, // (Uri)
			context,
			Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.class);
		// Default max age is 0 (zero):
		intent.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check. Without this extra, onHandleIntent() falls back
		// to 24 hours (24 * 60 * 60 * 1000 = 86400000 ms).
		intent.putExtra(
			Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
			0L);
		return intent;
	} // End of method createLoadIntent().
	
	// The actual reading and deserialization of the Playlist file occurs in 
	// this method.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null in case of error.
		Playlist playlist = null;
		
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			// Kept in the field so onStartCommand() and onDestroy() can cancel it from the main
			// thread.
			this.loader = loader;
			try
			{
				long startLoadingMillis = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Returns null if cancelled:
				if(loader.isCancelled() || loader.hasFailed())
				{
					if(!loader.isCancelled())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				boolean tooOld = false;
				// Example: with maxAgeMillis 86400000 and a file stamped 25 hours before loading
				// began, age is 90000000, so the playlist is STALE. A timestamp in the future
				// gives age < 0 and also counts as stale.
				long age = startLoadingMillis - loader.timestamp;
				// A max age of 0 or less turns the age check off.
				if(maxAgeMillis > 0L)
					tooOld = age < 0L || age > maxAgeMillis;
		
				if(tooOld)
				{
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				Playlist result = loader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			catch(FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException x)
			{
				x.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // End of if(the PlaylistLoader constructor did not fail).
		return playlist;
	} // End of method loadPlaylist().
	
	/**
	 * Throws IllegalArgumentException if the stored string is not the name of a PlaylistStatus
	 * constant, since valueOf() accepts only exact names. A missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		if((preferences != null) && preferences.contains(KEY_STATUS))
		{
			String valueAsString = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(valueAsString);
		}
		return status;
	} // End of method readStatus().
	
	public static String getActionPrefix()
	{
		// Every action and broadcast string starts with this prefix.
		return Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.PREFERENCES + ".";
	} // End of method getActionPrefix().
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	} // End of method setCurrentPlaylist().
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, such as an unset currentPlaylist, or a null or empty filename is
		// reported as ERROR_SAVING.
		if((playlist == null) || (filename == null) || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field, so onDestroy() sees this loader but leaves it running while the
		// status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(this.loader == null)
			return;

		try
		{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return;
		}
		catch(IOException x)
		{
			x.printStackTrace();
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
		return;
	} // End of method savePlaylist().
	
	/**
	 * Call this before broadcastError(), which sends this.status as EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// "status" is local:
		this.status = status;
		this.writeStatus(KEY_STATUS, status);
	} // End of method setStatus().
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	} // End of method broadcastPlaylistSaved().
	
	/**
	 * The status is stored as the enum name so the static readers can report progress without a
	 * service instance. commit() writes synchronously, so readStatus() sees the value as soon as
	 * this returns.
	 */
	private void writeStatus(String prefKey, PlaylistStatus value)
	{
		SharedPreferences preferences = this.getSharedPreferences(
			Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(prefKey, value.name());
				editor.commit();
			}
		}
	} // End of method writeStatus().
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null)
			intent.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
		return;
	} // End of method broadcastError().
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	} // End of method getCurrentPlaylist().
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} // End of method isLoading().

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as well as SAVING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} // End of method isSaving().
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Used to send broadcast Intents:
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		return;
	} // End of method onCreate().


    @Override
    public void onDestroy()
    {
    	// Cancel any ongoing load (expand) operations.
        // Saving is not cancellable.
        if((this.status != PlaylistStatus.SAVING) &&
       		(this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
        	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
        	this.expander.cancel();

        super.onDestroy();
    } // End of method onDestroy().
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		
		String filename = null;
		String playlistId = null;
		Playlist playlist = null;
		
		if(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.ACTION_LOAD.equals(action))
		{
			// Status is persisted first so isLoading() reports true for the whole load.
			this.setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILENAME);
			// Default is 24 hours:
			long maxAgeMillis = intent.getLongExtra(
				Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if((filename == null) || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, playlistId);
				return;
			}
			
			// Returns null in case of error.
			playlist = this.loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked before success, so a playlist that finished loading after a
			// cancel is discarded.
			if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, playlistId);
				return;
			}
			
			else if(playlist != null)
			{
    			if(playlist != null)
    			{
    				Intent message = new Intent();
    				message.setAction(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    				message.addCategory(Intent.CATEGORY_DEFAULT);
    				// Set before sending, so receivers calling getCurrentPlaylist() get this
    				// playlist.
    				currentPlaylist = playlist;
    				message.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILENAME, filename);
    				message.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    				this.broadcastManager.sendBroadcast(message);
        		}
    			return;
			} // End of else if(playlist was successfully loaded).
	
			// If control reached here, and there was an error, then this.status should be set correctly.
			Intent message = new Intent();
			message.setAction(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			message.addCategory(Intent.CATEGORY_DEFAULT);
			message.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_STATUS, this.status.name());
			message.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(message);
			return;
		} // End of if(action is: ACTION_LOAD).
		
		else if(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND works only on the playlist already held in currentPlaylist. Without it, the
			// expansion reports ERROR_EXPANDING.
			playlist = Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.currentPlaylist;
			if(playlist == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			
			Resources resources = null;
			String[] files = null, titles = null, descriptions = null, trackTypes = null;
			int filesId = intent.getIntExtra(
				Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(
				Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(
				Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(
				Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

			filename = intent.getStringExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes this check, and
			// savePlaylist() then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra(
					Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			
	       	boolean good = true;
	       	// Result of the expansion:
	       	Playlist expandedPlaylist = null;
	    	if(cancelled)
	       	{
	       		// Cancelled before the expansion operation:
	       		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	       		this.broadcastError(null, playlist.id);
	       		return;
	       	}
	       	else if(playlist == null)
	       		good = false;
	       	else
	    	{
	       		resources = this.getResources();
	       		if(resources == null)
	       			good = false;
	       		else
	       		{
	       			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	       			if(this.expander == null)
	       				good = false;
	       			else
	       			{
	       				// getStringArray() throws Resources.NotFoundException for an id that does
	       				// not resolve, such as the default 0. All four ids must be supplied.
	       				files = resources.getStringArray(filesId);
	       				titles = resources.getStringArray(titlesId);
	       				descriptions = resources.getStringArray(descriptionsId);
	       				trackTypes = resources.getStringArray(trackTypesId);

	       				// The expanded playlist inherits these settings from the playlist being
	       				// expanded.
	       				this.expander.loadPolicy = playlist.loadPolicy;
	       				this.expander.shuffleMode = playlist.shuffleMode;
	       				this.expander.repeatMode = playlist.repeatMode;
	       				this.expander.ownerClassName = playlist.ownerClassName;
	       				expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
	       	       	} // End of else if(the PlaylistExpander was successfully constructed).
	       		} // End of else if(#resources is not null).
	       	} // End of else if(playlist not null).
	    	// A cancel raised during expand() wins over a successful result.
	    	if((this.expander != null) && this.expander.isCancelled())
	    	{
	       		// Allow cancellation during the expansion operation:
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, playlistId);
				return;
	    	}
	    	else if(good && expandedPlaylist != null)
	       	{
	    		// Status becomes EXPANDED before the broadcast. A following save then moves it on
	    		// to SAVING and SAVED or ERROR_SAVING.
	    		this.setStatus(PlaylistStatus.EXPANDED);
	    		AudioService.onPlaylistExpanded(playlist);

	    		if(expandedPlaylist != null)
	    		{
	    			Intent message = new Intent();
	    			message.setAction(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	    			message.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Set before sending, so receivers calling getCurrentPlaylist() see the
	    			// expanded playlist.
	    			currentPlaylist = expandedPlaylist;
	    			message.putExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    			this.broadcastManager.sendBroadcast(message);
	    		}
	       		if(saveAfterExpanding)
	       		{
	       			this.savePlaylist(expandedPlaylist, filename);
	       		}
	       		
	       	} // End of else if(the playlist was expanded).
	    	
	    	else
	    	{
	    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		this.broadcastError(null, playlistId);
	    	} // End of else if(error).
			
			return;
		} // End of if(action is: ACTION_EXPAND).
		
		else if(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.ACTION_SAVE.equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			playlist = Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.currentPlaylist;
			filename = intent.getStringExtra(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.EXTRA_FILENAME);
			this.savePlaylist(playlist, filename);
			return;
		} // End of if(action is: ACTION_SAVE).
		
		else if(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand():
			return;
		}
		
		return;
	} // End of method onHandleIntent().

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if(Audioplayer_1610639594_7ea08f1a4f_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread, while onHandleIntent() runs one Intent at a time on the
				// worker thread. Setting the volatile flags here lets a cancel take effect during
				// the current job instead of after it. The flag stays set for the life of this
				// service instance.
				this.cancelled = true;
				// Cancel any ongoing load (expand) operations.

				if(this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(this.expander != null)
	        		this.expander.cancel();
	
				this.stopSelf();
			} // End of if(action is: ACTION_CANCEL).
		} // End of if(intent is not null).
		
		// The CANCEL Intent is still queued by super, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // End of method onStartCommand().

}
