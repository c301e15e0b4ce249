/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays, or loads and
 * expands it through Audio591102_PlaylistManager. It shows the playlist in a RecyclerView and
 * binds to AudioService for playback. Commands go to the service as intents whose action strings
 * come from the service itself. State comes back through the bound reference and the local
 * broadcasts handled by AudioServiceReceiver, which keep the play and pause buttons, seek bar,
 * time labels and title in step. Context menu actions set a track as ringtone, notification or
 * alarm sound after the settings and storage permission steps, share text, show track info dialogs
 * and drive AudioCacheService downloads. Shuffle and repeat modes are stored in a shared
 * preferences file and mirrored into both currentPlaylist and the service's playlist. onStart
 * binds and registers receivers, and onStop undoes both and saves an expandable playlist.
 */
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

public class Audio591102 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Background pass over currentPlaylist that brings AudioCacheService entries in line with the
     * files on disk and with what the audio service is playing. It returns TRUE when it rewrote
     * any entry, so that onPostExecute redraws the list. It reads the outer screen's fields
     * through its own activity field, which must refer to the screen before execute is called.
     * Cancellation is checked before each item, so a cancelled run stops part way and keeps the
     * changes it already made.
     */
    final class CacheSyncTask extends AsyncTask {

        // Fields
        Audio591102 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false unless some cache entry's flag or state is rewritten below;
            // onPostExecute casts the returned object back to Boolean.
            Boolean changesMade = false;

            // Both a loaded playlist and a bound cache service are needed; without either, the
            // pass changes nothing and returns false.
            if (activity.currentPlaylist != null && activity.cacheService != null) {

                // Both settings are read once per run. When caching is off, each fileExists check
                // below is false, so every cached entry is handled as if its file had been
                // deleted.
                final boolean cachingEnabled = NetworkState.isCachingEnabled();
                final boolean queueingEnabled = NetworkState.isDownloadAllowed();

                // With a bound audio service, the pass also marks the playing track's state.
                // Without one, the else branch only reconciles cached and downloaded files.
                if (activity.audioService != null) {

                    // When the service plays some other playlist, currentTrack is
                    // AudioItem.empty(). The isSameAs check below then compares each item against
                    // that placeholder instead of a real track.
                    boolean isPlayingThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();

                    // The loop ends early once the task is cancelled, as onStop does. Writes
                    // already made to the cache service stay in place.
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); trackIndex++) {

                        AudioItem item = activity.currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            CacheItem cacheData;

                            // Items the cache service has no entry for skip this whole block and
                            // only reach the playing-state check further down.
                            if (activity.cacheService.hasCacheItem(url)) {
                                cacheData = activity.cacheService.getCacheItem(url);
                                // A cached entry whose file is missing, or any cached entry while
                                // caching is off, gets its cached flag cleared so the row no
                                // longer counts as offline.
                                if (cacheData.cached) {
                                    // Make sure the file still exists
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheData.fileName);
                                    if (!fileExists) {
                                        // The file has been deleted. Delete the cache entry.
                                        activity.cacheService.setItemFlag(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file still exists
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheData.fileName);
                                    // A finished download that is not yet flagged as cached
                                    // becomes cached if its file exists, and is reset to NONE if
                                    // it does not. Both paths set changesMade.
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                // Get the cache state
                                CacheItem.CacheState currentState = cacheData.state;
                                // QUEUED entries start downloading only when downloads are allowed
                                // and the item is remote and not a live stream. PLAYING or
                                // STREAMING entries become STOPPED unless they are the current
                                // track of the playlist the service is playing.
                                if (queueingEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING)) {
                                    // If the item we are playing is not the currently selected item, stop it
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The current track is shown as STREAMING or PLAYING while the service
                            // plays and as PAUSED while it is paused; a stopped service leaves the
                            // entry alone. This check also runs for items with no cache entry.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                // Show the currently playing item as playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no audio service, so just update the entries of deleted or downloaded files
                    int trackCount = activity.currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); trackIndex++) {

                        final AudioItem item = activity.currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            final String url = item.uri;
                            if (activity.cacheService.hasCacheItem(url)) {
                                CacheItem cacheData = activity.cacheService.getCacheItem(url);
                                if (cacheData.cached) {
                                    // Make sure the file still exists
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheData.fileName);
                                    if (!fileExists) {
                                        // The file has been deleted. Delete the cache entry.
                                        activity.cacheService.setItemFlag(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file still exists
                                    boolean fileExists = cachingEnabled && activity.cachedFileExists(cacheData.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed into the Object return type of the raw AsyncTask. A cancelled run still
            // returns whatever it collected before stopping.
            return changesMade;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Adapter refresh happens on the main thread only when the run was not cancelled,
            // changed something and the list view exists.
            Boolean result = (Boolean) obj;
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Constructors
        public AudioCacheServiceReceiver()
        {
            super();
        }

        // Event handlers
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Fields
    private static boolean firstRun = true;
    /**
     * Held statically, so every instance of this screen shares one reachability helper.
     * isParentReachable queries it with the key material.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * App id is looked up once in onCreate while it is still -1. The share actions use it to get
     * the app name when they have no text for a track.
     */
    int appId = -1;
    private Audio591102.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Pending sound request, kept across the permission dialogs and the write-settings screen.
     * permissionRequestCode is 1, 2 or 3, and ringtoneType carries the playlist item index that
     * setSoundFromItem receives. -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int ringtoneType = -1;

    /**
     * Player type is replaced in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Requests that track 0 be played once. onCreate sets it false, and refreshList or
     * onServiceConnected clears it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Filled in by cacheConnection when the cache service binds. While it is null, the download
     * and delete menu actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheEntry cacheEntry;
    /**
     * Cancelled and cleared in onStop, so a cache pass never outlives the started state of the
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * State of the track info dialog. It is saved in onSaveInstanceState and restored in onCreate,
     * so the dialog can be rebuilt after recreation. The scroll value is the description's
     * vertical offset.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. A non-null value after recreation means the lookup was
     * still running, and onCreate treats that like an open info dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup for the info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    LoadTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as not new. It is saved and restored under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml = null;

    /**
     * Controls bar background, set in onToolbarSwatchReady only when a swatch background other
     * than -1 arrives.
     */
    private int toolbarColor;

    private SeekBar seekBar;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether
     * onCreate, onRestart and onStop work through the manager's load, expand and save actions or
     * build the list straight from resources.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the menu is built or when onCreateOptionsMenu removed
     * it; startRefreshAnimation defers through startProgressWhenReady in that case.
     */
    private MenuItem refreshItem;
    /**
     * One Toast kept for showToast, so a new message replaces the text on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * Playlist shown in the list. onServiceConnected may swap it for the service's own instance,
     * and PlaylistManagerReceiver for the manager's instance after a load or expansion.
     */
    private Playlist currentPlaylist;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Overwritten by applyThemeColors. activeColor tints play, pause, prev and next and the time
     * and title text. inactiveColor tints shuffle and repeat while their modes are off.
     */
    private int activeColor = -536870913; // 0xdfffffff
    private int inactiveColor = -536870913; // 0xdfffffff
    /**
     * Views looked up lazily by the setters. titleView is reset to null in playTrack and onStop so
     * that the next setTrackTitle looks it up again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Service reference taken in playbackConnection and dropped in onDestroy. Binding completes
     * after onStart returns, so handlers check it for null before use.
     */
    private AudioService audioService;
    /**
     * bindRequested stops onStart and playTrack from binding a second time while a bind is
     * pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the context menu entries and for their handlers in onContextItemSelected. All of
     * them start true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start. -1 means none. It is used once,
     * by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Flipped by blinker on each tick to show or hide the current time label while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created during construction, so it posts to the main thread. It carries dialog work posted
     * from the metadata lookup paths.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate. onStart registers the three receivers on it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Accessors
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Private methods
    private String formatListeningText(AudioItem item) {
        // Builds the share text for an item: the title, then whichever of artist, album and year
        // exist, in parentheses and joined by commas, then the uri when the item reports a
        // shareable one. The whole string is wrapped by the listening_to resource. For title Song,
        // artist A, no album, year 1999 and shareable uri u, the inner text is Song (A, 1999) u.
        // An item with no title falls back to its uri, and a null item gives an empty inner text
        // that listening_to still formats.
        String trackWithArtistAndYear = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtistName = artist != null && artist.length() > 0;
                boolean hasAlbumName = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present appear. A title with just an album gives Song (Album); a
                // title with none of the three gives Song alone, with no parentheses.
                if (hasArtistName || hasAlbumName || hasYear) {
                    String artistAndYear = title + " (";
                    if (hasArtistName) {
                        artistAndYear += artist;
                        if (hasAlbumName) {
                            artistAndYear += ", " + album;
                        }
                        if (hasYear) {
                            artistAndYear += ", " + year;
                        }
                    } else if (hasAlbumName) {
                        artistAndYear += album;
                        if (hasYear) {
                            artistAndYear += ", " + year;
                        }
                    } else if (hasYear) {
                        artistAndYear += year;
                    }
                    artistAndYear += ")";
                    trackWithArtistAndYear = artistAndYear;
                } else {
                    trackWithArtistAndYear = title;
                }

                // Determine if this is an online or offline item
                boolean isOnline = item.hasShareableUri();
                // In this branch the title is non-empty, so a separating space is always added
                // before the uri. Items without a shareable uri get no link.
                if (isOnline) {
                    if (trackWithArtistAndYear.length() > 0) {
                        trackWithArtistAndYear += " ";
                    }
                    trackWithArtistAndYear += item.uri;
                }
            } else {
                // Without a title the uri stands in alone, and no shareable check is made. An
                // empty or null uri leaves the inner text empty.
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    trackWithArtistAndYear = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackWithArtistAndYear);
    }

    /**
     * Sets an item as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The request code (1, 2 or 3) and the item index are stored first, so the dialog
     * callbacks and onRequestPermissionsResult can finish the job later. If the permission is
     * missing, the method shows a rationale dialog or asks directly, then returns with the pending
     * values still set. If it is granted, the code selects the RingtoneManager type and the
     * pending values are cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        this.ringtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform says one is due. OK then asks with the
            // stored code, while Cancel or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() {
                    // Event handlers
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The user confirmed that the request should be displayed.
                            ActivityCompat.requestPermissions(Audio591102.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // The user clicked No
                            permissionRequestCode = -1;
                            Audio591102.this.ringtoneType = -1;
                            break;
                    }
                    }
                }, new Dialog.OnCancelListener() {
                    // Event handlers
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                    // User cancelled the dialog
                    permissionRequestCode = -1;
                    Audio591102.this.ringtoneType = -1;
                    }
                });
                return;
            } else {
                // Request the WRITE_EXTERNAL_STORAGE permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }

        // A code outside 1 to 3 sets nothing here but still clears the pending request below.
        switch (requestCode) {
            case 1:
                setSoundFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        this.ringtoneType = -1;
    }

    /**
     * Asks Audio591102_PlaylistManager to load the saved playlist JSON. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. The
     * argument is sent as the MAX_AGE_MILLISECS extra: onCreate passes 0 when an info dialog is
     * being restored and 86400000 otherwise, and onRestart passes 86400000.
     */
    private void startPlaylistLoad(long startDelay) {
        Intent intent = new Intent("com.solrivo.Audio591102.PlaylistManager.action.LOAD", null, this, Audio591102_PlaylistManager.class);
        String filename = "Audio591102_playlist.json";
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", startDelay);
        startService(intent);
    }

    /**
     * Shows the info dialog for an item and its TrackInfo, which may be TrackInfo.empty(). The
     * pending lookup is cleared at once. On the handler's thread, the progress dialog (id 3) is
     * removed, the trackInfo fields are filled and dialog 2 is shown; onPrepareDialog copies those
     * fields into the view. With real metadata, the stream title goes under the item title after a
     * blank line, and the listener figures form the shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    // Line breaks use the platform separator, so each status figure appears on its
                    // own line in the dialog.
                    String newLine = System.getProperty("line.separator");

                    // TrackInfo.empty() is compared by reference, so only that exact instance
                    // counts as no metadata and leads to the plain title.
                    if (info != null && info != TrackInfo.empty()) {
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online label and zero selects the offline
                        // one. Listener counts and bitrate are placed into the formatted resource
                        // strings in that order.
                        int statusId = info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusId) + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; onSaveInstanceState records any
                    // later offset while the dialog is open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the indicator with activeColor. SEQUENTIAL resets the drawable and tints it
     * with inactiveColor. Any other mode gets the inactive look and returns early. Nothing happens
     * when the layout has no shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int iconColor;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to currentPlaylist and to the service's playlist, updates the icon,
     * stores PLAYLIST_MODE in the player preferences and shows an optional toast. A null or empty
     * message shows nothing, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set the playlist's shuffle mode and shuffle the list if shuffle mode is on
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the loaded playlist every time. Choosing SEQUENTIAL
            // changes only the mode field in this method.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        // Make the change effective in the currently playing playlist
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If shuffle mode is on, shuffle the list
                if (currentPlaylist != null) {
                    // The service's list is shuffled only when its order differs from
                    // currentPlaylist. When both fields refer to one instance, as after
                    // onServiceConnected, the shuffle above already changed it and it is not
                    // shuffled twice.
                    if (!audioServicePlaylist.hasSameOrder(currentPlaylist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save the shuffle mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored so that getStoredShuffleMode can rebuild the value with
                // valueOf.
                String value = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", value);
                // commit writes synchronously, so a getStoredShuffleMode call right after this
                // already returns the new mode.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon with inactiveColor, ONE_TRACK shows the repeat-one icon with
     * activeColor, and ALL_TRACKS shows the plain icon with activeColor. An unknown mode gets the
     * inactive look and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int iconColor;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode. The service takes the mode through setRepeatMode,
     * currentPlaylist through its field, and then the icon, the REPEAT_MODE preference and the
     * optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Make the change in effect in the currently playing playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Save the repeat mode in the currently loaded playlist
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Save the repeat mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String value = repeatMode.name();
                prefsEditor.putString("REPEAT_MODE", value);
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener handles dismissal by back or by touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when isPlaying is true and the service is on this
     * screen's playlist; otherwise play is shown and pause hidden. Either button is looked up
     * again while its field is still null.
     */
    private void updateControls(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCachedFilePath
     * exists. It touches the file system, and CacheSyncTask calls it from doInBackground.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * A null uri is never new. Any other string is new unless it equals lastBadHtml, so while
     * lastBadHtml is null every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Used when system settings are not writable. It stores the pending request and asks for
     * confirmation. On OK it opens the write-settings screen for this package with request code
     * 50. onActivityResult picks up code 50 and resumes through setSoundWithPermission if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        permissionRequestCode = requestCode;
        this.ringtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener() {
            // Event handlers
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The user confirmed that the request should be displayed.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.solrivo"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // The user clicked No
                    permissionRequestCode = -1;
                    Audio591102.this.ringtoneType = -1;
                    break;
            }
            }
        }, new Dialog.OnCancelListener() {
            // Event handlers
            @Override
            public final void onCancel(DialogInterface dialog) {
            // User cancelled the dialog
                permissionRequestCode = -1;
                Audio591102.this.ringtoneType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. If the service has no playlist, the new one is set directly. If the service's
     * playlist equals currentPlaylist, only the player state is copied. If the service's playlist
     * is the same playlist but differs in content, the loaded track is located in the new list. If
     * isSamePlaylist is false, the method returns without touching the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                if (!playingPlaylist.isEqualTo((Object) currentPlaylist)) {
                    if (!playingPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's stored index is trusted only when it points at the item the
                    // service reports as current. Otherwise that item is searched for in the new
                    // list, first by indexOf and then by uri. A null current item gives -1.
                    int loadedItemIndex = playingPlaylist.getCurrentIndex();
                    if (loadedItemIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(loadedItemIndex), audioService.getCurrentItem())) {
                        // Try to find the currently loaded track in the new playlist
                        AudioItem loadedItem = audioService.getCurrentItem();
                        if (loadedItem != null) {
                            loadedItemIndex = playlist.indexOf(loadedItem);
                            if (loadedItemIndex == -1) {
                                loadedItemIndex = playlist.indexOfUri(loadedItem.uri);
                            }
                        } else {
                            loadedItemIndex = -1;
                        }
                    }
                    // Set the new playlist's loaded item position
                    if (playlist.isValidIndex(loadedItemIndex)) {
                        playlist.setCurrentIndex(loadedItemIndex);
                    }
                }
                // Set the new playlist's state
                playlist.playerState = audioService.getState();
            }
            // startPosition goes back to 0 whenever this method hands over a playlist; the other
            // setPlaylist calls in this class do the same.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created on first use and reused afterwards, so rapid messages replace each
     * other instead of stacking. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch color of -1 means none arrived. activeColor then comes from the toolbar theme's
     * primary color, and stays as it was if the theme attribute is missing. inactiveColor starts
     * equal to activeColor and is replaced by the theme's secondary color, with activeColor as the
     * fallback. The controls are then tinted: play, pause, prev, next, the title and both time
     * labels with activeColor, shuffle and repeat with inactiveColor.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // Make title color reflect the toolbar title text color on the new theme
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                activeColor = titleColor;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int defaultColor = activeColor;
            int inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), defaultColor);
            this.inactiveColor = inactiveColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when a mode is on.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist is loaded, the index
     * gives an item, the item is not a live stream, and for ringtones that the device has
     * telephony. When all of these hold, SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type. Each failed check shows a long toast instead. The service's
     * result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setSoundFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null, which leads to the
                // could-not-get-item toast.
                if (currentPlaylist.isValidIndex(itemIndex)) item = currentPlaylist.getItem(itemIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        String folder = currentPlaylist.folder;
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Selects trackIndex in currentPlaylist, hands the playlist to the service, and starts the
     * service with its play action and the index. The item is read from the list adapter, so
     * recyclerView must exist. Without an adapter item or a service, only the current index moves.
     * When the service is not bound, this binds with the same intent and onServiceConnected
     * refreshes the UI; otherwise the UI refreshes at once.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solrivo.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next setTrackTitle to look the title view up again.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so refreshPlaybackUi and the
     * receivers can still check it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a new expansion. A Playlist is built from an expander given only this screen's id,
     * the AUTOMATIC policy, the effective modes and the owner class, and it is registered with
     * Audio591102_PlaylistManager. The manager's EXPAND action then receives the four resource
     * array ids and the JSON file name, with saving after expansion turned on. The refresh
     * animation started here is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solrivo.Audio591102.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591102_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.id = "Audio591102/playlist_20";
        playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getEffectiveShuffleMode();
        playlistExpander.repeatMode = getEffectiveRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist pl = playlistExpander.build();
        Audio591102_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591102_track_files);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591102_track_titles);
        intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591102_track_descriptions);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591102_track_types);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "Audio591102_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the AudioListAdapter on the first call and otherwise swaps its playlist, then
     * restores the saved scroll row. With both a playlist and a service, it performs at most one
     * pending auto-play: autoPlayTrack first, else track 0 when autoPlayFirst is set.
     * autoPlayTrack is reset whenever it was pending. When neither is pending, the method returns
     * without touching the flags.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio591102);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Set restored scroll position
        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist.
                // For example, a service paused on this same playlist keeps its paused track, and
                // the request is just discarded.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shared file named com.solrivo.AudioActivity, opened with mode 0, which is MODE_PRIVATE. It
     * holds the shuffle and repeat modes; the scroll position lives in getPreferences instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.solrivo.AudioActivity", 0);
    }

    /**
     * The stored preference wins. getStoredRepeatMode returns OFF as its default when nothing was
     * saved, so the playlist, service and OFF fallbacks below apply only when getPlayerPreferences
     * returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        boolean repeatModeFound = repeatMode != null;
        if (!repeatModeFound) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode: the stored preference, with SEQUENTIAL as its default,
     * then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        boolean shuffleModeFound = shuffleMode != null;
        if (!shuffleModeFound) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     * setRepeatMode stores name(), which round-trips through valueOf.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultValue));
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way. A value that is not a ShuffleMode name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultValue));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the listIndex row saved by saveListPosition in this screen's own preferences, or
     * to row 0 when nothing was saved. Nothing happens before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, with 0 when no row is fully visible, for example in an
     * empty list. It also stores the playlist's player state name and current index. It runs in
     * onPause and before a refresh expansion.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save scroll position
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // Save playlist state
                    prefsEditor.putInt("listIndex", scrollPosition);
                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playerState.name());
                        prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Return true if the service is using the current playlist
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the method reports
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE gives
     * false, which hides and blocks the ringtone action.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * The literal equals Environment.MEDIA_MOUNTED, so read-only or removed storage fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item's view for an indeterminate progress layout. Before the menu exists,
     * it sets startProgressWhenReady so that onCreateOptionsMenu starts the animation later; that
     * flag is also saved across recreation.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh item's normal view and drops any deferred start, so a later menu build
     * does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and brings it, the time labels, the title and play and pause in
     * line with the service. When the service plays this playlist and has a track, the bar's
     * maximum is the duration and its progress is the position, with 0 and 0:00 when the position
     * is -1. Otherwise the controls fall back to a disabled, no-track state and the list is
     * redrawn. Nothing happens when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no text is recorded,
                    // or no_track is showing. This keeps a title set by NOW_PLAYING_TEXT_CHANGED
                    // from being overwritten on each refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Starts a one-second tick of progressRunnable, which keeps re-posting
                        // itself while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the service is on this playlist; the
                // time label follows the thumb in both cases. setProgress calls from code pass
                // fromUser as false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Event handlers
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControls(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The list is redrawn after the reset so its rows match the stopped controls.
                // Reaching this line requires recyclerView to be set.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers currentPlaylist with Audio591102_PlaylistManager, then asks the manager to write
     * it to the JSON file. Completion comes back as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.solrivo.Audio591102.PlaylistManager.action.SAVE", null, this, Audio591102_PlaylistManager.class);
        String filename = "Audio591102_playlist.json";
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        Audio591102_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stops blinker and makes the time label visible again, since a tick may have left it hidden.
     * It does nothing while currentTimeView has not been looked up yet.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Private types
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the UI and starts blinking when the service
        // is paused on this playlist. It then reconciles playlists: a missing or empty service
        // playlist receives currentPlaylist, while one with the same identity replaces
        // currentPlaylist and the adapter's list, so both share one instance. A pending auto-play
        // then runs without the stopped or paused test that refreshList applies. Last, the icons
        // are set from the effective modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    // The audio service does not have a playlist loaded
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.isSamePlaylist(playingPlaylist)) {
                    // The audio service already has this playlist loaded; use its instance
                    currentPlaylist = playingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Make sure the UI reflects the service state
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName serviceComponent)
        {
            cacheServiceBound = false;
            cacheEntry = null;
        }

        // Right after binding, the cache service selects audio_cache.dat and loads
        // Audio591102_cache.dat. CacheSyncTask and the menu actions read entries through this
        // reference.
        @Override
        public void onServiceConnected(ComponentName serviceComponent, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio591102_cache.dat");
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. It is started on a
     * paused state by onServiceConnected, the playlist receiver and the Paused broadcast, and
     * stopped by stopTitleBlink and onDestroy.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Tick that copies the service position into the seek bar and the time label. For a position
     * of -1, the label shows 0:00 and the bar receives -1, which SeekBar clamps to its minimum. It
     * re-posts itself every 1000 ms only while the service plays, so pausing or stopping ends the
     * chain.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Protected methods
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background of -1 means no swatch and leaves the controls bar as it is. The title text
        // color goes to applyThemeColors, where -1 again selects the toolbar theme's colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Event handlers
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted and a request is still
        // pending, setSoundWithPermission continues with the storage check; otherwise the pending
        // request is dropped. Every result is passed on to the superclass as well.
        switch (requestCode) {
            case 50:
                // The user returned from the write settings screen
                if (canWriteSettings()) {
                    // The user has granted the settings write permission. Set the ringtone now.
                    if (permissionRequestCode != -1 && ringtoneType != -1) {
                        setSoundWithPermission(permissionRequestCode, ringtoneType);
                    }
                } else {
                    // The user has not granted the settings write permission. Do not set the ringtone.
                    permissionRequestCode = -1;
                    ringtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Routes the control bar buttons. Play hands currentPlaylist to the service and starts its
        // play action at the playlist's current index, or 0 without a playlist. Pause and stop
        // only send the matching action. Prev and next go to the service when it plays this
        // playlist, and otherwise only move the selection in currentPlaylist. Shuffle toggles
        // between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
        // to OFF, each with a toast.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // getCurrentIndex can return -1 when nothing is selected, and that value is
                    // passed on unchanged.
                    intent.putExtra("com.solrivo.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio591102");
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
                // Without the service on this playlist, the change only moves the highlighted row;
                // the next play then starts from it.
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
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

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) return;

        // Play the selected track
        playTrack(trackIndex);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio591102");
    }

    /**
     * menuInfo is the row index. Each entry stores that index as its item id and an action code as
     * its group id: 6 for info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share.
     * onContextItemSelected reads both back. The info entry appears only for a non-null item, and
     * the ringtone entry only on phone-capable devices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int menuInfo) {
        // Create the context menu for the specified item index
        if (currentPlaylist != null && currentPlaylist.isValidIndex(menuInfo)) {
            AudioItem item = currentPlaylist.getItem(menuInfo);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuInfo, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, menuInfo, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, menuInfo, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, menuInfo, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, menuInfo, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Dispatches on the group id and uses the item id as the playlist index. Groups 1 to 4 and
        // 6 come from onCreateContextMenu. Groups 11 to 19 cover download and play, download,
        // cancel download, play, pause, stop, rewind and deleting the cached file. An item id of
        // -1 or an unknown group goes to the superclass. Every handled group reports true, even
        // when nothing could be done.
        boolean processed = true;

        int contextItem = menuItem.getItemId();
        if (contextItem != -1) {
            switch (menuItem.getGroupId()) {
                case 6:
                    // Get track's info
                    if (currentPlaylist != null) {
                        // The item is stored and progress dialog 3 is shown; onPrepareDialog
                        // starts the metadata lookup from trackInfoItem.
                        AudioItem item = currentPlaylist.getItem(contextItem);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Set track as ringtone
                    if (canSetRingtone) {
                        // When system settings are not writable, the request goes through the
                        // settings screen first. The storage permission is checked afterwards in
                        // setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, contextItem);
                        } else {
                            requestWriteSettingsPermission(1, contextItem);
                        }
                    }
                    break;
                case 2:
                    // Set track as notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, contextItem);
                        } else {
                            requestWriteSettingsPermission(2, contextItem);
                        }
                    }
                    break;
                case 3:
                    // Set track as alarm sound
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, contextItem);
                        } else {
                            requestWriteSettingsPermission(3, contextItem);
                        }
                    }
                    break;
                case 4:
                    // Share the track
                    Intent intent = null;
                    if (canShare) {
                        if (currentPlaylist != null) {
                            AudioItem item = currentPlaylist.getItem(contextItem);
                            if (item != null) {
                                String listeningText = formatListeningText(item);
                                if (listeningText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appId);
                                    listeningText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    // Download the selected track and play it
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(contextItem);
                        if (item != null) {
                            // Make sure this is not a live stream
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                // PendingIntent matching ignores extras, so the fresh request
                                // codes from IdGenerator keep a later request from reusing an
                                // earlier track's pending intent.
                                int id = IdGenerator.next();
                                Playlist pl = currentPlaylist;
                                String itemTitle = item.title;
                                Intent playIntent = new Intent("com.solrivo.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.solrivo.extra.TRACK_INDEX", contextItem);
                                playIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                                if (pl != null) {
                                    playIntent.putExtra("com.solrivo.extra.PLAYLIST_ID", pl.id);
                                }
                                playIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX", Audio591102_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.solrivo.extra.TITLE", itemTitle);
                                }

                                int requestCode = IdGenerator.next();
                                String playlistFilename = "Audio591102_playlist.json";
                                Intent playlistIntent = Audio591102_PlaylistManager.createLoadIntent(this, playlistFilename);
                                PendingIntent playlistPendingIntent = PendingIntent.getService(this, requestCode, playlistIntent, 0);
                                playIntent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(item.uri, false, true, playPendingIntent);
                                    } else {
                                        Context context = getApplicationContext();
                                        Intent downloadIntent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null, context,
                                                AudioCacheService.class);
                                        String fromUri = item.uri;
                                        downloadIntent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
                                        downloadIntent.putExtra("com.solrivo.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio591102");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(contextItem);
                        if (item != null) {
                            // Make sure this is not a live stream
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Context context = getApplicationContext();
                                    Intent downloadIntent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                    String fromUri = item.uri;
                                    downloadIntent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
                                    downloadIntent.putExtra("com.solrivo.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.startDownload(item.uri);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem item = currentPlaylist.getItem(contextItem);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 15:
                case 14:
                    // Both groups play the row the same way a tap on it does, including the
                    // analytics event.
                    playTrack(contextItem);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio591102");
                    break;
                case 16:
                    // Pause acts only when the row is the current track of the playlist the
                    // service is playing; any other row is ignored.
                    if (audioService != null && currentPlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean popupMenuPlaylistIsSameAsAudioServicePlaylist = currentPlaylist.isSamePlaylist(audioServicePlaylist);
                        boolean popupMenuPlaylistIsCurrent = false;
                        if (popupMenuPlaylistIsSameAsAudioServicePlaylist) {
                            popupMenuPlaylistIsCurrent = currentPlaylist.isCurrentIndex(contextItem);
                        }
                        if (popupMenuPlaylistIsCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // Pause playback
                            String action = audioService.getPauseAction();
                            Intent playerIntent = new Intent(action, null, this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;
                case 17:
                    // Same rule as pause: only the current track of the playlist the service plays
                    // can be stopped from its row.
                    if (audioService != null && currentPlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean popupMenuPlaylistIsSameAsAudioServicePlaylist = currentPlaylist.isSamePlaylist(audioServicePlaylist);
                        boolean popupMenuPlaylistIsCurrent = false;
                        if (popupMenuPlaylistIsSameAsAudioServicePlaylist) {
                            popupMenuPlaylistIsCurrent = currentPlaylist.isCurrentIndex(contextItem);
                        }
                        if (popupMenuPlaylistIsCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            // Stop playback
                            String action = audioService.getStopAction();
                            Intent playerIntent = new Intent(action, null, this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewinding the playing row seeks the service to 0 and resets the row's saved
                    // progress. For any other row, only the cache service's saved progress is
                    // reset, so without a cache service nothing changes and the list is not
                    // redrawn.
                    if (audioService != null && currentPlaylist != null) {
                        boolean needsUiRefresh = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean popupMenuPlaylistIsSameAsAudioServicePlaylist = currentPlaylist.isSamePlaylist(audioServicePlaylist);
                        boolean popupMenuPlaylistIsCurrent = false;
                        if (popupMenuPlaylistIsSameAsAudioServicePlaylist) {
                            popupMenuPlaylistIsCurrent = currentPlaylist.isCurrentIndex(contextItem);
                        }
                        if (popupMenuPlaylistIsCurrent) {
                            // Rewind the player
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getItemUri(contextItem), 0);
                            }
                            needsUiRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(currentPlaylist.getItemUri(contextItem), 0);
                                needsUiRefresh = true;
                            }
                        }
                        if (needsUiRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // The cached file is deleted through the bound service, or by a DELETE intent
                    // to AudioCacheService when no service is bound.
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(contextItem);
                        if (item != null) {
                            if (cacheService == null) {
                                Context context = getApplicationContext();
                                Intent deleteIntent = new Intent("com.solrivo.AudioCache.action.DELETE", null, context,
                                        AudioCacheService.class);
                                String fromUri = item.uri;
                                deleteIntent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(menuItem);
        }
        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: toolbar title, controls stub and button listeners, list and layout manager,
        // restored dialog and title state, the auto-play extra, then the playlist. The playlist is
        // either handed to Audio591102_PlaylistManager or built straight from resources. Volume
        // stream, content ad, display rotation and theme colors follow. Binding to the service is
        // left to onStart.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleId = R.string.Audio591102_activity_title;
        setToolbarTitle(titleId);

        ImageButton button;

        // Lazy-initialize playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated at once. setInflatedId with NO_ID lets the inflated layout keep its
        // own ids, so the button lookups below find R.id.play and the others.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        boolean showTrackInfo = false;

        // Create the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app id used when sharing
        if (appId == -1)
            appId = AppInfo.getAppId(this);

        // Get the instance state
        Bundle savedState = savedInstanceState;
        // Restores what onSaveInstanceState wrote. A saved trackInfoItem marks an unfinished info
        // lookup, which sets showTrackInfo below and so selects the 0 load value.
        if (savedState != null) {
            // Restore persisted state

            boolean hasSavedShowingTrackInfo = savedState
                    .getBoolean("ShowingTrackInfo");

            showingTrackInfo = hasSavedShowingTrackInfo;

            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasSavedShowingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");

            showTrackInfo = hasSavedShowingTrackInfo;
        }
        // Check the intent to see if we need to autoplay
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated screen does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading, no new load starts. On a fresh start the
        // expandable flags are recomputed, and the refresh animation resumes if an expansion is
        // running.
        if (!Audio591102_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591102_track_types,
                    R.array.Audio591102_track_files);

            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                long startDelay = 0;
                // The 0 value is used while an info dialog is being restored; otherwise 86400000
                // is sent.
                if (!showingTrackInfo && !showTrackInfo) {
                    startDelay = 86400000L;
                }
                startPlaylistLoad(startDelay);
            } else {
                // Build the playlist from the resources
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                // Shuffle and repeat come from the stored preferences, so the list built from
                // resources starts in the modes last chosen.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
                        this);
                playlistExpander.id = "Audio591102/playlist_20";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio591102_track_files,
                        R.array.Audio591102_track_titles,
                        R.array.Audio591102_track_descriptions,
                        R.array.Audio591102_track_types);

                playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                playlistExpander.shuffleMode = shuffleMode;
                playlistExpander.repeatMode = repeatMode;
                playlistExpander.ownerClassName = getClass().getName();
                Playlist playlist = playlistExpander.build();
                currentPlaylist = playlist;
                // audioService is usually still null here, so a pending autoPlayTrack waits for
                // onServiceConnected to play it.
                refreshList();
            }
        } else {
            // Set the playlistExpandable property if the instance state is resuming from a fresh start
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio591102_track_types,
                        R.array.Audio591102_track_files);
            }
            if (Audio591102_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info view, filled on each show by onPrepareDialog; OK or cancel
        // clears showingTrackInfo so the dialog is not restored. Dialog 3 is an indeterminate
        // progress dialog shown while metadata loads. Cancelling it while a task runs cancels the
        // task and removes the dialog, so the next showDialog(3) builds a new one.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the menu
        MenuInflater menuInflater = getMenuInflater();
        // The share item is forced into the toolbar with its icon when showShareAction is set, and
        // removed otherwise. The refresh item stays only while needRefreshAction is true, and a
        // refresh animation requested before the menu existed starts here. The final call uses the
        // superclass's three-argument overload.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // Set the share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Set the refresh menu item
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata lookup and drops the service reference; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = true;

        // Returns true for items handled here. Repeat items go to the superclass when there is no
        // playlist. Shuffle items always go there after being applied, and so do unknown items.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Let the superclass handle the item too
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Let the superclass handle the item too
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // Save the current list position
                saveListPosition();

                // Expand the playlist and refresh the list
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio591102");
                break;
            case R.id.share:
                String listeningText = "";
                // The text is built from the service's now-playing text plus a shareable uri, or
                // else from the selected playlist item via formatListeningText, or else from the
                // app name. For a playing title T with shareable uri u, the text is listening_to
                // applied to T, then a space and u.
                if (audioService != null && audioService.hasTrack()) {
                    // There is a track playing/paused
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackObj = audioService.getCurrentItem();
                    if (trackObj != null && trackObj.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += trackObj.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // A track of the playlist is selected
                    AudioItem trackObj = currentPlaylist.getCurrentItem();
                    listeningText = formatListeningText(trackObj);
                }
                if (listeningText.length() == 0) {
                    // Nothing to describe, so just share the app name
                    String appName = AppInfo.getAppName(this, appId);
                    listeningText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                break;
            default:
                processed = false;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onPause() {
        // Scroll position and playlist state are saved on every pause, not only when the screen
        // finishes.
        super.onPause();

        // Save the scroll position and playlist state
        saveListPosition();

        // Clear the changing configurations flag
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, the artist, album, year, shoutcast and description sections each show
        // their heading and divider only when their text is non-empty, and the title falls back to
        // track_has_no_title. For dialog 3, it starts the metadata lookup for trackInfoItem. Live
        // streams use StreamMetadataTask, assets use AssetMetadataTask on an asset file
        // descriptor, and other items use ChannelLoadTask.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (label != null) {
                    String titleString;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleString = trackInfoTitle;
                    else
                        titleString = getString(R.string.track_has_no_title);
                    label.setText(titleString);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                label = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                label = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                label = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (label != null) {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the description's
                            // height is known; ScrollView clamps a scroll made before layout to
                            // zero.
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0,
                                                            trackInfoScrollY);
                                                }
                                            }
                            );
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (label != null)
                        label.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the network lookup and shows the dialog at
                    // once with empty metadata.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask.TrackInfoListener callback = new Audio591102$16(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    // Live streams stop here and never reach the asset or channel lookups below.
                    return;
                }
                trackInfoItem = item;
                DetailsCallback callback = new Audio591102$17(this, item);
                final String trackUrl = item.uri;
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String path;
                        // The asset path uses the folder of currentPlaylist when it is loaded. A
                        // non-empty folder is prefixed, so folder "a" and uri "b.mp3" give
                        // "a/b.mp3".
                        String playlistFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (playlistFolder != null && !"".equals(playlistFolder))
                            path = playlistFolder + "/" + trackUrl;
                        else {
                            path = trackUrl;
                        }

                        // openFd throws IOException for an asset that is missing or stored
                        // compressed. The catch clears the pending lookup and posts Audio591102$18
                        // instead.
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[] {afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio591102$18(this, item));
                        }
                    }
                } else {
                    ChannelLoadTask task = new ChannelLoadTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] {trackUrl});
                }
            } else {
                // With no trackInfoItem there is nothing to look up, and Audio591102$19 is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio591102$19(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry for the effective shuffle mode and the one
        // for the effective repeat mode are checked. An unknown repeat mode falls back to the off
        // entry.
        int shuffleModeMenuItemId = R.id.shuffle_mode;
        MenuItem shuffleModeMenuItem = menu.findItem(shuffleModeMenuItemId);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();
                int menuItemId = effectiveShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        int repeatModeMenuItemId = R.id.repeat_mode;
        MenuItem repeatModeMenuItem = menu.findItem(repeatModeMenuItemId);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (effectiveRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the requests from setSoundWithPermission and select ringtone,
        // notification or alarm. A denial, or an empty result from a cancelled request, sets
        // nothing. The pending request is cleared afterwards for every code, including codes
        // passed to the superclass.
        switch (requestCode) {
            case 1: {
                // Granted or denied?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Granted or denied?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Granted or denied?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        ringtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen returns from stopped, an expandable playlist follows the manager's saved
        // status: EXPANDED starts a new expansion and SAVED loads the file with the 86400000
        // value. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio591102_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the screen; onPause clears the flag
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog, title and refresh flags under the keys onCreate reads back. The
        // scroll offset is taken from the dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds to AudioService with a START intent unless it is already bound or a bind is
        // pending. The three local receivers are registered once each; the null checks stop a
        // repeated onStart from registering them twice. The final refreshPlaybackUi brings the
        // controls in line with the service reference held at this point.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.solrivo.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio591102.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivo.Audio591102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivo.Audio591102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivo.Audio591102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivo.Audio591102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivo.Audio591102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio591102.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Undoes onStart. An expandable playlist is saved unless a save is already running, the
        // cache pass is cancelled, the service is unbound and the receivers are unregistered. The
        // cached title and seek bar views are dropped and the refresh animation is stopped.
        super.onStop();

        if (playlistExpandable && !Audio591102_PlaylistManager.isSaving(this)) {
            // Save the playlist
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopRefreshAnimation();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist
            // with the effective modes, sync it into the service, refresh the list and icons, and
            // hand it to the service again when the service was on the old list. LOADED also saves
            // the playlist and refreshes playback and blinking. EXPANDED stops the refresh
            // animation even when no playlist came back. NOT_LOADED falls back to expanding.
            String action = intent.getAction();

            if ("com.solrivo.Audio591102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced. It is true when the service plays
                // the old list or has no playlist, and false without a service.
                boolean wasPlayingCurrentPlaylist = (audioService != null) ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(currentPlaylist) : true) : false;
                // Grab the playlist
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist pl = Audio591102_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    currentPlaylist = pl;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Update the audio player
                    syncServicePlaylist(currentPlaylist);
                    refreshList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // Save the loaded playlist
                    savePlaylistFile();

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.solrivo.Audio591102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solrivo.Audio591102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED, taken before the expanded list replaces
                // currentPlaylist.
                boolean wasPlayingCurrentPlaylist = (audioService != null) ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(currentPlaylist) : true) : false;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist pl = Audio591102_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    currentPlaylist = pl;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Update the audio player
                    syncServicePlaylist(currentPlaylist);
                    refreshList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.solrivo.Audio591102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.solrivo.Audio591102.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws when the extra holds a name that is not a PlaylistStatus.
                    // Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is not on this screen's playlist.
            // STATE_CHANGED updates the controls for the new state and redraws the rows.
            // POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the
            // title text.
            String action = intent.getAction();
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isPlayingCurrentPlaylist) {
                return;
            }
            if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
                // The playback state has changed
                String stateValue = intent.getStringExtra("com.solrivo.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state extra, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playbackState) {
                    // Pause shows and progress resets to zero as soon as preparation starts,
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updateControls(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updateControls(true);
                        stopTitleBlink();
                        break;
                    // Starts the time label blink, which the Preparing, Playing and Stopped cases
                    // stop again.
                    case Paused:

                        updateControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);

                        stopTitleBlink();
                        // A leftover track title is cleared on stop, but no_track stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Set the seekbar position
                    int seekPosition = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    // Set the text
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped, unless no_track is showing, in which case the new text replaces it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Do not display the text while playback is stopped
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.solrivo.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text; null leaves the title as it
                // is.
                String message = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrivo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A ringtone was set
            } else if ("com.solrivo.SetRingtoneService.ERROR".equals(action)) {
                // An error occurred
            }
        }

    }

}
