package com.solrivo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;

import java.io.File;
import java.io.IOException;

public class Audio612260 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resource arrays describe a playlist that the playlist manager service
	 * must load or expand, rather than one built directly from resources; it is saved across
	 * recreation and checked again in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by onCreateOptionsMenu to decide whether the refresh item stays in the menu; it is set
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Non-null only while the refresh item is in the inflated menu; the spinner helpers swap its
	 * action view between the progress layout and null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
	 * it; it is also written to and read from the instance state bundle.
	 */
	private boolean progressStarted;
	/**
	 * When true, refreshList or the service connection plays track 0 once the service is bound,
	 * then clears the flag; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private static boolean sEnabled = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable delegates to it.
	 */
	private static ParentReachability parentChecker = new ParentReachability();
	private Playlist playlist;
	/**
	 * Text shown by the track info dialog (id 2); filled by fillTrackInfo and showTrackInfo, and
	 * carried across recreation through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState and
	 * applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3). When it is restored from
	 * the bundle, onCreate treats the info as showing and loads the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Metadata task behind the progress dialog; it is cancelled when that dialog is cancelled or
	 * the activity is destroyed, and cleared by showTrackInfo.
	 */
	LoadTask pendingTask;
	/**
	 * Stream address stored by the metadata error callback for error codes -3 and -1; while the
	 * same address is requested again, the info dialog opens without a new fetch. Declared
	 * volatile, so a write made on another thread is seen by readers on the main thread.
	 */
	volatile String lastHtml;
	/**
	 * True while the info dialog is on screen; set by showTrackInfo, cleared by the dialog's OK
	 * and cancel handlers, and saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 until onCreate looks up the app id; it names the app in the fallback share text.
	 */
	int stationId = -1;
	/**
	 * Taken from the binder in audioServiceConnection; null before binding and after onDestroy, so
	 * callers check it or go through isPlayingThisPlaylist, which does.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection; when it is null, the cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheEntry serviceTask;
	/**
	 * Background cache reconciliation task; cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean resumeRetained;
	/**
	 * serviceBound becomes true in the connection callback; bindPending stops onStart and
	 * playTrack from issuing a second bindService while one is outstanding. onStop resets both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Switches that gate the context menu entries and the share action; they are read only in this
	 * class.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next buttons and the time and title texts;
	 * applyToolbarTheme replaces it with the theme's primary colour or the swatch title colour.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons in their inactive state; applyToolbarTheme derives it
	 * from accentColor and the toolbar theme's secondary colour.
	 */
	private int shuffleTint = -536870913;
	private int toolbarColor;
	private String statusText;
	/**
	 * Flipped by each blinker tick to alternate the current time between visible and invisible.
	 */
	private boolean toggleVisibility = false;
	/**
	 * Bound to the looper of the thread that constructs the activity, the main thread, so
	 * runnables posted to it can safely show and remove dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display read in onCreate; -1 until then or if no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, where -1 means none;
	 * refreshList or the service connection consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Sets up the control bar, list and playlist, restores saved dialog and status state, and
	 * starts the first playlist load; the audio service is bound later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio612260_activity_title);

		// With NO_ID as the inflated id, the inflated root keeps whatever id its own layout gives
		// it; if inflation returns null, the stub is hidden instead.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached, and updatePlayPause reuses these
		// references to toggle visibility.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton;

		imageButton = (ImageButton)findViewById(R.id.prev);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The list adapter is not created here; refreshList builds it once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// stationId starts at -1, so the app id is looked up on each creation.
		if (stationId == -1) {
			stationId = AppInfo.getAppId(this);
		}

		boolean showingInfo;

		// Restores state saved by onSaveInstanceState. showingInfo also becomes true when an info
		// fetch was in flight, and that later forces the playlist to load with a max age of 0.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Re-applies the saved status text, so the title shows it before the service
			// reconnects.
			if (statusText != null) {
				setTitleText(statusText);
			}

			// Restores the spinner, refresh item and expandable flags; on a fresh launch they are
			// computed below instead.
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingInfo = false;
		}

		Intent intent = getIntent();

		// The auto-play extra is read only on a fresh launch, so recreating the activity does not
		// replay the requested track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent here; its
		// broadcast will deliver the playlist to the registered receiver.
		if (!Audio612260_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist comes from the manager: the saved JSON file is accepted if no
			// older than maxAgeMillis. For example, with no info dialog showing or pending, the
			// age limit is DAY_IN_MILLIS, 86,400,000 ms; otherwise it is 0.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio612260_track_types, R.array.Audio612260_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = (!showingTrackInfo && !showingInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the four track resource
				// arrays, with the persisted shuffle and repeat modes, and shown at once through
				// refreshList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio612260/playlist_14";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio612260_track_files, R.array.Audio612260_track_titles, R.array.Audio612260_track_descriptions, R.array.Audio612260_track_types);
				resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				Playlist playlist = resourceExpander.build();
				this.playlist = playlist;
				refreshList();
			}
		} else {
			// On a fresh launch during a running load, the flags are recomputed here; after
			// recreation they already came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio612260_track_types, R.array.Audio612260_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Re-shows the refresh spinner for an expansion that is still running; if the menu
			// does not exist yet, the request is deferred through progressStarted.
			if (Audio612260_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarTheme take the accent from the toolbar theme; a later
		// swatch callback may replace it.
		applyToolbarTheme(-1);
	}

	/**
	 * Returns "audio_event": the type name lowercased and joined to "event" with an underscore.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + '_' + "event";
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so permission is assumed; from API 23
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none. The
	 * ringtone menu entry and the ringtone type in setAsRingtone depend on this.
	 */
	private boolean hasCellularRadio() {
		boolean hasRadio;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			hasRadio = true;
		} else {
			hasRadio = false;
		}

		return hasRadio;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item exists, its action view becomes the indeterminate progress layout;
	 * otherwise progressStarted records the request so that onCreateOptionsMenu can show it later.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	/**
	 * Removes the action view and always clears the deferred request, so a later menu creation
	 * does not revive the spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressStarted = false;
	}

	/**
	 * Reuses one Toast, so fast repeated mode changes replace its text instead of queueing new
	 * toasts; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(Audio612260.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps RingtoneManager type values to labels: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
	 * TYPE_ALARM 4. Any other value, including the request code Alarm (3), throws
	 * IllegalArgumentException.
	 */
	private String getSetAsLabel(int type) {
		String label;

		switch (type) {
			case 1:
				label = getString(R.string.ringtone);
				break;

			case 2:
				label = getString(R.string.notification_sound);
				break;

			case 4:
				label = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * Checks storage, playlist, index and item kind in that order, toasting the first failure;
	 * then it hands the item, the playlist folder and the type to SetRingtoneService, whose
	 * outcome comes back as broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					// A live stream has no file that could become a sound, so it is refused with a
					// message that names the target type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds are allowed on devices without one.
						if (hasCellularRadio() || (type != 1)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist JSON if it is no older than
	 * maxAgeMillis; the result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.solrivo.Audio612260.PlaylistManager.action.LOAD", null, this, Audio612260_PlaylistManager.class);
		intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "Audio612260_playlist.json");
		intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Negative positions are ignored; any other position plays through playTrack and is logged as
	 * a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio612260");
		}
	}

	/**
	 * The group id encodes the action and the item id carries the row position, which
	 * onContextItemSelected decodes. The info entry (group 6) is added only when the item exists,
	 * and the ringtone entry also needs a cellular radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The saved preference wins. Because it defaults to SEQUENTIAL, the playlist, service and
	 * hard-coded fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException when the stored name matches no RepeatMode constant;
	 * a missing key yields OFF.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSettingsPrefs();

		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSettingsPrefs();

		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Uses the activity's own getPreferences file, separate from getSettingsPrefs, and scrolls to
	 * the saved first row, 0 by default.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1). The playlist's
	 * player state and current index are stored too, and commit writes synchronously before
	 * onPause returns.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both objects exist and the service holds the same playlist by isSamePlaylist;
	 * it says nothing about whether audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;

		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (playlist.isSamePlaylist(audioServicePlaylist)) {
				playing = true;
			}
		}

		return playing;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is first published through the
	 * manager's static current-playlist slot.
	 */
	private void savePlaylistAsync() {
		Intent intent = new Intent("com.solrivo.Audio612260.PlaylistManager.action.SAVE", null, this, Audio612260_PlaylistManager.class);
		intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "Audio612260_playlist.json");
		Audio612260_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged; the title colour always goes on
	 * to applyToolbarTheme, where -1 means the theme colours are used.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleColor);
	}

	/**
	 * Chooses accentColor from the given colour, or for -1 from the toolbar theme's primary colour
	 * (kept unchanged if the theme attribute does not resolve). It then derives shuffleTint as the
	 * theme's secondary colour, with accentColor as the fallback, and tints the control bar views.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			int primaryColor;

			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
				accentColor = primaryColor;
			}
		} else {
			accentColor = color;
		}

		int resId;
		shuffleTint = accentColor;
		resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		// Without a toolbar theme, shuffleTint stays equal to accentColor, so the active and
		// inactive indicators look alike.
		if (resId != 0) {
			shuffleTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), accentColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612260_activity_title);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its button argument;
	 * cancelListener covers dismissal by back or an outside tap.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog;
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder = builder.setMessage(message);
		builder = builder.setPositiveButton(android.R.string.ok, clickListener);
		builder = builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder = builder.setOnCancelListener(cancelListener);
		dialog = builder.create();
		dialog.show();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
	 * saved scroll row. Once the service is bound, it honours a pending auto-play request before
	 * returning.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		int itemId = R.layout.audio_list_row_audio612260;

		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, this.playlist, itemId);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter simpleAdapter = (AudioListAdapter)adapter;
			if (simpleAdapter != null) {
				simpleAdapter.setPlaylist(this.playlist);
			}
		}

		restoreScrollPosition();

		// A requested track plays only if the service is stopped, or is paused on another
		// playlist, so a paused session of this same playlist is not restarted.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				// The explicit track request is consumed whether or not it played.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so autoPlayPending is left untouched.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Moves the playlist cursor, then starts the service's play action for that index. If the
	 * service is not bound, it binds with the same intent and the connection callback refreshes
	 * the UI; otherwise the UI refreshes now. Nothing is sent while audioService is null.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, which holds the same playlist, so a position outside
		// the list yields no item and no playback.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.solrivo.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing titleView makes refreshPlaybackUi look the view up again and replace
				// the title with the new now-playing text.
				titleView = null;
				boolean serviceAvailable = serviceBound;

				if (!serviceAvailable) {
					bindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Acts only when the seek bar exists. If the service is not holding this playlist, the
	 * controls reset to a "no track" state; otherwise the max, position, times and title are
	 * synced, polling starts while playing, and the seek listener is installed.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The reset also stops the paused blinker and redraws the list, so no row keeps a
			// playing marker.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				hideTrackLoading();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view was cleared, no text was set, or it
				// still shows "no track", so an error message set by a broadcast stays visible.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();
				String currentTime;

				// A position of -1 means the service has none, and it is shown as 0 and "0:00";
				// the duration below uses the same convention.
				if (progress != -1) {
					seekBar.setProgress(progress);
					currentTime = TimeFormat.format(progress);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTimeText(currentTime);

				String totalTime;
				int duration = audioService.getDuration();

				if (duration != -1) {
					totalTime = TimeFormat.format(duration);
				} else {
					totalTime = "0:00";
				}

				setTotalTimeText(totalTime);

				// progressRunnable reposts itself each second while playing, and posting it here
				// starts that loop.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek the service; setProgress calls from this code also
					// reach the listener, but with fromUser false, and are ignored.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Reached only with a bound service holding this playlist, so the buttons follow its
			// actual playing state.
			updatePlayPause(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist;
	 * otherwise the play button shows. Exactly one of the two is visible whenever both exist.
	 */
	private void updatePlayPause(boolean playing) {
		boolean state = playing && isPlayingThisPlaylist();
		ImageButton playImageButton;
		playImageButton = playButton;
		if (playImageButton == null) {
			playImageButton = (ImageButton)findViewById(R.id.play);
			playButton = playImageButton;
		}
		if (playImageButton != null) {
			if (state) {
				playImageButton.setVisibility(View.GONE);
			} else {
				playImageButton.setVisibility(View.VISIBLE);
			}
		}
		ImageButton pauseImageButton = pauseButton;
		if (pauseImageButton == null) {
			pauseImageButton = (ImageButton)findViewById(R.id.pause);
			pauseButton = pauseImageButton;
		}
		if (pauseImageButton != null) {
			if (state) {
				pauseImageButton.setVisibility(View.VISIBLE);
			} else {
				pauseImageButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Caches the view on first use; while the layout lacks the view, the call does nothing.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
	 * latest title.
	 */
	private void setTitleText(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops the blink of a paused track and leaves the current time visible; it does nothing until
	 * currentTimeView has been cached.
	 */
	private void hideTrackLoading() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Handles the transport bar. Play resends the playlist to the service and plays its current
	 * index (0 without a playlist) with player type 0; pause and stop only send the matching
	 * action.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.solrivo.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio612260");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, the service moves the track; otherwise
				// only the local cursor moves and the list redraws to mark the new current row.
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Mirrors the previous button; the local advance is tagged MANUAL for the
				// playlist's advance rules.
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the current shuffle and
	 * repeat modes before the superclass prepares the rest.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int itemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// An unrecognised repeat mode is shown as off.
				switch (repeatMode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				item = subMenu.findItem(itemId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		boolean more = super.onPrepareOptionsMenu(menu);
		return more;
	}

	/**
	 * Items handled here return true; all others go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}

				consumed = true;
				break;

			// Always toasts that there is no current track and does nothing else.
			case R.id.goto_current_track:
				consumed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The shuffle items leave consumed false, so after the mode changes the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat items are handled only with a playlist; without one they fall through to
			// the superclass unchanged.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}

				break;


			// The scroll row is saved first, so that refreshList can return to it when the
			// expanded playlist arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio612260");
				consumed = true;
				break;

			case R.id.share:
				// Prefers the service's now-playing text plus a shareable uri; without a service
				// track, it describes the playlist's current item; if both leave the text empty,
				// it shares "listening to" with the app name.
				String audioText = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						audioText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (audioText.length() > 0) {
							audioText = audioText + ' ';
						}
						audioText = audioText + currentItem.uri;
					}
				} else if (playlist != null) {
					// An index of -1 means no current item, so nothing is described.
					if (playlist.getCurrentIndex() != -1) {
						audioText = describeItem(playlist.getCurrentItem());
					}
				}

				String shareText = (audioText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, stationId)) : audioText;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
				break;
		}

		if (consumed) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True for a non-null address that differs from lastHtml; null always gives false.
	 */
	private boolean differsFromLastHtml(String html) {
		return (html != null && !html.equals(lastHtml));
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
	 * "Song (A, 1999)", then a space and the uri if it is shareable, all wrapped in the
	 * listening_to string. An item without a title contributes only its uri.
	 */
	private String describeItem(AudioItem item) {
		String itemText = "";

		if (item != null) {
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				String artistText = item.artist;
				String albumText = item.album;
				String yearText = item.year;
				boolean showingArtist = (artistText != null && artistText.length() > 0);
				boolean showingAlbum = (albumText != null && albumText.length() > 0);
				boolean showingYear = (yearText != null && yearText.length() > 0);
				itemText = itemTitle;

				if (showingArtist || showingAlbum || showingYear) {
					itemText += " (";

					if (showingArtist) {
						itemText += artistText;

						if (showingAlbum) {
							itemText += ", " + albumText;
						}

						if (showingYear) {
							itemText += ", " + yearText;
						}
					} else if (showingAlbum) {
						itemText += albumText;

						if (showingYear) {
							itemText += ", " + yearText;
						}
					} else if (showingYear) {
						itemText += yearText;
					}

					itemText += ")";
				}

				if (item.hasShareableUri()) {
					String uri = item.uri;

					if (itemText.length() > 0) {
						itemText += ' ';
					}

					itemText += uri;
				}
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					itemText = item.uri;
				}
			}
		}

		itemText = getString(R.string.listening_to, itemText);
		return itemText;
	}

	/**
	 * The item id is the row position and the group id is the action, as set in
	 * onCreateContextMenu. An id of -1 and unknown groups go to the superclass; every handled
	 * group returns true even when its guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menu) {
		int trackIndex = menu.getItemId();

		if (trackIndex != -1) {
			switch (menu.getGroupId()) {
				// The set-as groups need the write-settings grant first. Without it the user is
				// sent to the system screen, and onActivityResult resumes the stored request.
				case 1: // Ringtone
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							setAsWithPermission(Ringtone, trackIndex);
						} else {
							requestWriteSettingsPermission(Ringtone, trackIndex);
						}
					}

					break;

				case 2: // Notification sound
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							setAsWithPermission(Notification, trackIndex);
						} else {
							requestWriteSettingsPermission(Notification, trackIndex);
						}
					}

					break;

				case 3: // Alarm
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							setAsWithPermission(Alarm, trackIndex);
						} else {
							requestWriteSettingsPermission(Alarm, trackIndex);
						}
					}

					break;

				// Shares the item's description, or the app-name text if it is empty; a missing
				// playlist or item is reported with a toast.
				case 4: // Share
					if (showShareMenu) {
						Intent shareIntent = null;
						int errorStringId;

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);

							if (item != null) {
								String audioText = describeItem(item);

								if (audioText.length() == 0) {
									audioText = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
							} else {
								errorStringId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
							}
						} else {
							errorStringId = R.string.error_no_playlist;
							Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					break;

				case 6: // Information
					// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
					// starts the matching metadata fetch.
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							pendingItem = item;
							showDialog(3);
						}
					}

					break;

				// Applies only to remote, non-live items, since a live stream cannot be downloaded
				// as a file.
				case 11: // Download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							// Two separate IdGenerator values keep the play and playlist-reload
							// PendingIntents distinct, so one does not replace the other.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.solrivo.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.solrivo.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								playIntent.putExtra("com.solrivo.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX", Audio612260_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.solrivo.extra.TITLE", title);
							}

							// The reload intent for the saved playlist file travels inside the
							// play intent, along with the playlist id and manager prefix.
							Intent loadIntent = Audio612260_PlaylistManager.createLoadIntent(this, "Audio612260_playlist.json");
							playIntent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (autoplayIntent != null) {
								// Uses the bound cache service directly, or starts
								// AudioCacheService with a DOWNLOAD intent carrying the same uri,
								// autoplay flag and play intent.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, autoplayIntent);
								} else {
									Intent intent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.solrivo.extra.FROM_URI", item.uri);
									intent.putExtra("com.solrivo.extra.AUTOPLAY", true);
									intent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio612260");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;

				// Queues a download without autoplay, under the same remote, non-live rule.
				case 12: // Cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null && item.isRemote() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri);
							} else {
								Intent intent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solrivo.extra.FROM_URI", item.uri);
								intent.putExtra("com.solrivo.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;

				// Deletes the cached file for any item, whether or not it is remote.
				case 19: // Delete From Cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent intent = new Intent("com.solrivo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solrivo.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}

					break;

				// Cancelling needs the bound cache service; without it, nothing is sent.
				case 13: // Cancel Download
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(trackIndex);

						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}

					break;

				// If the track is the service's current one in this playlist, it seeks to 0 and
				// resets its cached progress; otherwise only the cached progress is reset. The
				// list redraws when either happened.
				case 18: // Restart Track
					if (audioService != null && playlist != null) {
						boolean isPlaying = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							isPlaying = true;

							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							isPlaying = true;
						}

						if (isPlaying) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				// Both play groups share the same handling as a row tap.
				case 14: // Play Track
				case 15: // Play Track
					playTrack(trackIndex);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio612260");
					break;

				// Pauses only when the row is the service's current track in this playlist; other
				// rows are ignored.
				case 16: // Pause (Playing)
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							String action = audioService.getPauseAction();
							startService(new Intent(action, null, this, audioService.getClass()));
						}
					}

					break;

				// Same guard as pause, but sends the stop action.
				case 17: // Stop (Playing)
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							String action = audioService.getStopAction();
							startService(new Intent(action, null, this, audioService.getClass()));
						}
					}

					break;

				default:
					return super.onContextItemSelected(menu);
			}

			return true;
		} else {
			return super.onContextItemSelected(menu);
		}
	}

	/**
	 * Seeds the manager with a playlist built from a fresh expander (id, persisted modes, owner
	 * class) and asks it to expand the four resource arrays and save the result to the JSON file.
	 * PLAYLIST_EXPANDED later hands the result back, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.solrivo.Audio612260.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612260_PlaylistManager.class);
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist.RepeatMode repeatMode = getRepeatMode();

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio612260/playlist_14";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		expander.ownerClassName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio612260_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612260_track_files);
		intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612260_track_titles);
		intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612260_track_descriptions);
		intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612260_track_types);

		intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "Audio612260_playlist.json");
		intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Back from the write-settings screen, the grant is judged by rechecking canWriteSettings
	 * rather than by resultCode. If granted, the stored request continues; otherwise it is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WriteSettingsRequest) {
			if (canWriteSettings()) {
				if (pendingRequestCode != RequestCode_None && pendingTrackIndex != -1) {
					setAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = RequestCode_None;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll row and playlist position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		resumeRetained = false;
	}

	/**
	 * Marks that this stop is part of a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Re-syncs an expandable playlist after the activity returns: EXPANDED status expands again,
	 * SAVED reloads if under a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio612260_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the state that onCreate reads back. The info dialog's scroll offset is captured only
	 * while the dialog is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Fills the track info fields from the item and, when available, the stream server statistics
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
		String infoText;

		// Statistics are used only for a non-null trackInfo that is not the same object as
		// TrackInfo.empty().
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// For example, item title "Radio" with stream title "Song" gives "Radio", two line
			// separators, then "Song"; an empty stream title leaves just "Radio".
			trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle() : item.title;
			// A non-zero status reads as online, and each count is formatted into its own line.
			infoText = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			infoText = "";
		}

		trackInfoShoutcast = infoText;
		// Artist, album and year are blanked, so those sections stay hidden in the dialog.
		// showTrackInfo fills them in from a sound's tags.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch, then on the main looper replaces the progress dialog (3) with the
	 * info dialog (2). Posting lets fetch callbacks call this directly.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo, final MediaInfo tags) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					// Tags from a file overwrite the blanks that fillTrackInfo set; live streams
					// pass null and keep them blank.
					if (tags != null) {
						trackInfoArtist = tags.artist;
						trackInfoAlbum = tags.album;
						trackInfoYear = tags.year;
					}
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section is shown only with non-empty text, and its heading, divider and text toggle
		// together; an empty title falls back to the "no title" string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
					title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistDivider != null) artistDivider.setVisibility(View.GONE);
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumDivider != null) albumDivider.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearDivider != null) yearDivider.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
					if (descDivider != null) descDivider.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);

						// The scroll restore is posted so that it runs after the pass that lays
						// out the new text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) descHeading.setVisibility(View.GONE);
					if (descDivider != null) descDivider.setVisibility(View.GONE);
					if (descText != null) descText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A new address is fetched; the result is delivered through showTrackInfo with
					// no tags.
					if (differsFromLastHtml(item.uri)) {
						pendingItem = item;
						StreamMetadataTask.TrackInfoListener callback = new StreamMetadataTask.TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(item, trackInfo, null);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only error codes -3 and -1 keep the address in lastHtml.
								if (errorCode == -3 || errorCode == -1) {
									lastHtml = url;
								}
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					// The same address as lastHtml opens the dialog at once, without statistics.
					showTrackInfo(item, TrackInfo.empty(), null);
					return;
				}

				pendingItem = item;
				DetailsCallback callback = new DetailsCallback() {
					@Override
					public void onDetails(MediaInfo info) {
						showTrackInfo(item, null, info);
					}
				};

				if (item.isAsset()) {
					AssetMetadataTask loadTask = new AssetMetadataTask(callback);
					pendingTask = loadTask;

					try {
						String uri = item.uri;
						String folderName = playlist != null ? playlist.folder : null;
						// For example, folder "tracks" and uri "a.mp3" open asset "tracks/a.mp3";
						// a null or empty folder uses the uri alone.
						String assetName = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
						loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									fillTrackInfo(item, TrackInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}

						return;
					}
				}

				ChannelLoadTask task = new ChannelLoadTask(callback);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no pending item, for example after restoring without one, the progress dialog
			// is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Dialog 2 inflates a fresh trackInfoView each time it is created, and onPrepareDialog fills
	 * it; its OK and cancel handlers both clear showingTrackInfo, so a closed dialog is not
	 * restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				AlertDialog.Builder dlgbuilder;
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dlgbuilder = new AlertDialog.Builder(this);
				dlgbuilder.setTitle(R.string.audio_context_menu_track_info);
				dlgbuilder.setView(trackInfoView);
				dlgbuilder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});

				dlgbuilder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				dialog = dlgbuilder.create();
				break;

			// Cancelling the progress dialog cancels the running task and drops the pending item,
			// so no info dialog follows.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps the refresh item only while needRefreshAction is set, and then replays a spinner that
	 * was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		int menuId;

		menuId = R.menu.audio_list_options_menu;

		inflater.inflate(menuId, menu);

		MenuItem item;

		if (showShareAction) {
			item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStarted) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * cancel(true) stops a running info fetch before the activity goes away; the service reference
	 * is dropped and the blinker stopped.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Request codes Ringtone, Notification and Alarm (1 to 3) map to RingtoneManager types 1, 2
	 * and 4. The pending request is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case Ringtone:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case Notification:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case Alarm:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = RequestCode_None;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request, asks in a dialog, then opens the system write-settings screen for this
	 * package with request code WriteSettingsRequest. Negative, other buttons and cancel clear the
	 * stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener;
		clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solrivo"));
						startActivityForResult(intent, WriteSettingsRequest);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = RequestCode_None;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener;
		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = RequestCode_None;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Stores the request, then checks the storage permission. If it is granted, sets the sound and
	 * clears the request. If not, it either explains first in a dialog or asks the system
	 * directly, and onRequestPermissionsResult continues.
	 */
	private void setAsWithPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener;

				clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode serves as the permission request code, so
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(Audio612260.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = RequestCode_None;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener;
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = RequestCode_None;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case Ringtone:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case Notification:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case Alarm:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = RequestCode_None;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes for the three set-as actions, matching context menu groups 1 to 3;
	 * WriteSettingsRequest tags the write-settings screen in onActivityResult.
	 */
	private static final int RequestCode_None = -1;
	private static final int Ringtone = 1;
	private static final int Notification = 2;
	private static final int Alarm = 3;
	private static final int WriteSettingsRequest = 50;

	/**
	 * The set-as request waiting on a permission answer; RequestCode_None and -1 mean nothing is
	 * pending.
	 */
	private int pendingRequestCode = RequestCode_None;
	private int pendingTrackIndex = -1;

	/**
	 * On connect, takes the service from the binder's reference, refreshes the UI and starts the
	 * blinker if this playlist is paused. It then reconciles playlists, runs any pending auto-play
	 * and updates the mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder audioBinder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)audioBinder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, receives ours without playing
				// anything.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					// When the service already holds this playlist, its instance replaces ours, so
					// the list shows its current index and player state.
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(audioPlaylist);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects the shared cache file and loads this activity's cache file; the cache
	 * actions then use the service directly.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			ServiceBinder audioBinder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)audioBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Audio612260_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceTask = null;
		}
	};

	/**
	 * Binds the audio service once with a START intent, registers the three local receivers if
	 * they are not registered, and refreshes the playback UI.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;
				Intent intent = new Intent("com.solrivo.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");
			filter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
			filter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
			filter.addAction("com.solrivo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solrivo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solrivo.Audio612260.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * cache sync, unbinds and unregisters. The cached title view and seek bar are then cleared, so
	 * the next start finds them again and progress polling stops.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio612260_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistAsync();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Background pass that reconciles each playlist item's cache entry with files on disk and with
	 * the audio service's state. It returns true when any entry changed, so onPostExecute redraws
	 * the list; activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio612260 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoCache = NetworkState.isCachingEnabled();
				boolean cacheQueuedItems = NetworkState.isDownloadAllowed();
				int count;
				int i;
				String itemUri;
				boolean isCurrentTrack;
				AudioItem playlistItem;
				CacheItem cacheItem;
				CacheItem.CacheState cacheState;

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();

					for (i = 0; i < count && !isCancelled(); ++i) {
						playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							itemUri = playlistItem.uri;
							isCurrentTrack = playlistItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasCacheItem(itemUri)) {
								cacheItem = activity.audioCacheService.getCacheItem(itemUri);

								if (cacheItem.cached) {
									// A cached flag survives only if auto-caching is on and the
									// named file exists; otherwise the flag is cleared.
									boolean canUseCacheFile = (autoCache && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (!canUseCacheFile) {
										activity.audioCacheService.setItemFlag(itemUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean resetItemStatus = (autoCache && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (resetItemStatus) {
										activity.audioCacheService.setItemFlag(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								cacheState = cacheItem.state;

								// Queued remote, non-live items start downloading when downloads
								// are allowed; an entry marked playing or streaming that is not
								// the service's current item becomes STOPPED.
								if (cacheQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The service's current item takes STREAMING, PLAYING or PAUSED from
							// the live service state.
							if (samePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}

									activity.audioCacheService.setItemStatus(itemUri, cacheState);
									result = true;
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setItemStatus(itemUri, cacheState);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run.
					count = activity.playlist.size();

					for (i = 0; i < count && !isCancelled(); ++i) {
						playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							itemUri = playlistItem.uri;

							if (activity.audioCacheService.hasCacheItem(itemUri)) {
								cacheItem = activity.audioCacheService.getCacheItem(itemUri);

								if (cacheItem.cached) {
									boolean resetItemFlag = (autoCache && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (!resetItemFlag) {
										activity.audioCacheService.setItemFlag(itemUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean resetItemStatus = (autoCache && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
									if (resetItemStatus) {
										activity.audioCacheService.setItemFlag(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object value) {
			// value is the Boolean that doInBackground returned.
			boolean refresh = (Boolean)value;

			if (!isCancelled()) {
				if (refresh) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solrivo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.solrivo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track when possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; a service that has no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();

			if (playerPlaylist != null) {
				Playlist.prepare();

				// If the service's playlist differs from ours but shares the new playlist's
				// identity, the new playlist gets the index of the service's current item. A
				// playlist with another identity makes the method return without handing anything
				// over.
				if (!playerPlaylist.isEqualTo(playlist)) {
					if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int trackIndex = playerPlaylist.getCurrentIndex();

					// The service's index is trusted only while it still points at the item the
					// service is playing; otherwise the item is searched first by identity, then
					// by uri.
					if (trackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index that is not found (-1) leaves the new playlist's cursor as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copies the service's playback state into the new playlist before the handover.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * playlist with the persisted modes, sync it to the service and refresh the list; only LOADED
	 * saves it back, and EXPANDED hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist, before it is replaced; a service with no
				// playlist counts as playing this one.
				boolean playerIsPlayingThisPlaylist = false;

				if (audioService != null) {
					Playlist playerPlaylist = audioService.getPlaylist();

					if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
						playerIsPlayingThisPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio612260_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncs first, then refreshList, so any pending auto-play sees the service
					// holding the new playlist.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistAsync();

					if (playerIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerIsPlayingThisPlaylist = false;

				if (audioService != null) {
					Playlist playerPlaylist = audioService.getPlaylist();

					if (playerPlaylist == null || playerPlaylist.isSamePlaylist(playlist)) {
						playerIsPlayingThisPlaylist = true;
					}
				}


				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio612260_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playerIsPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshSpinner();
			} else if ("com.solrivo.Audio612260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.solrivo.Audio612260.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws if the status string matches no PlaylistStatus constant; only
				// ERROR_EXPANDING is acted on, by hiding the spinner.
				String statusText = intent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * All broadcasts are ignored while the service holds a different playlist, so another screen's
	 * playback does not change this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.solrivo.extra.STATE");
				intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

				switch (state) {
					// Shows the pause button while preparing, so the user can stop a slow start,
					// and resets the time to "0:00".
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPause(true);
						hideTrackLoading();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPause(true);
						hideTrackLoading();

						break;

					// While paused, the current time blinks.
					case Paused:
						updatePlayPause(false);

						if (blinker != null) {
							blinker.start();
						}

						break;

					// Resets the time and buttons, and blanks the title unless it already reads
					// "no track".
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPause(false);
						hideTrackLoading();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}

						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");

				// Empty text becomes "no track". While the service is stopped, an existing title
				// other than "no track" is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTitleText(nowPlayingText);
			} else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.solrivo.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");

				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}

	/**
	 * Polls the service once a second. It stops reposting when playback ends or when onStop clears
	 * seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				String currentTime;

				if (position != -1) {
					seekBar.setProgress(position);
					currentTime = TimeFormat.format(position);
				} else {
					seekBar.setProgress(position);
					currentTime = "0:00";
				}

				setCurrentTimeText(currentTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Each tick flips the current time between visible and invisible; the blinker starts on pause
	 * and stops in hideTrackLoading and onDestroy.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((toggleVisibility) ? View.VISIBLE : View.INVISIBLE);
				toggleVisibility = !toggleVisibility;
			}
		}
	});

	/**
	 * The active mode is tinted with accentColor and the inactive one with shuffleTint; SHUFFLE
	 * keeps the current drawable and only changes its tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. For ALL_TRACKS the second setColorFilter replaces
	 * the first, so the icon ends up in accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(shuffleTint, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	/**
	 * Applies the mode to our playlist, reshuffling it on SHUFFLE, then to the service's playlist,
	 * which is reshuffled only when its order differs from ours or we have none. The mode name is
	 * then stored, and the optional message shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = false;

				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						reshuffle = true;
					}
				} else {
					reshuffle = true;
				}

				if (reshuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSettingsPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service and our playlist, updates the icon, stores the mode name and
	 * shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSettingsPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Settings file under a fixed name, separate from the getPreferences file that holds the
	 * scroll row.
	 */
	private SharedPreferences getSettingsPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.solrivo.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
}
