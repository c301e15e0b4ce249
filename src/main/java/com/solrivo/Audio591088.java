/*
 * Shows one playlist of audio items in a RecyclerView with a footer of playback controls, and
 * drives a bound AudioService by sending it action intents while local broadcasts report playback
 * state back into the footer and the list. The playlist is either built at once from resource
 * arrays in onCreate, or loaded and expanded by the Audio591088_PlaylistManager service, whose
 * results arrive through PlaylistManagerReceiver and replace the playlist field. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so every receiver and connection callback runs between these two calls. Shuffle and repeat
 * modes are kept in shared preferences and win over the modes stored in any playlist. Context-menu
 * actions set a track as a ringtone, notification or alarm sound through a chain of permission
 * prompts, share a track, show a track-info dialog or control cached downloads.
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
import android.graphics.Color;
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
import android.view.ViewGroup;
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

/**
 * The activity is its own listener for the footer buttons, for row taps and for row context menus,
 * so onClick, onItemClick and onCreateContextMenu all dispatch on view ids or list positions.
 */
public class Audio591088 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Shared Attributes
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one reachability object; isParentReachable
     * asks it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    ///////////////////////////////////////
    //********* Activity Methods **********
    ///////////////////////////////////////

    @Override // AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override // AndromoActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591088_activity_title);
    }

    /**
     * Lowercases the fixed class name and appends a suffix, so every call returns "audio_event";
     * the analytics call sites call it and discard the result.
     */
    static private String getEventName() {
        String className = "Audio";
        return className.toLowerCase() + "_event";
    }

    @Override // AndromoActivity
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentReachability, so the answer depends on state that
        // outlives this instance.
        return parentReachability.isReachable(this, "material");
    }

    @Override // AndromoActivity
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource rather than from code,
        // so navigation targets change with resources alone.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override // AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Left empty and without a call to super, so nothing the base class does here runs when the
     * user leaves this screen.
     */
    @Override // AndromoActivity
    protected void onUserLeaveHint() {
    }

    @Override // AndromoActivity
    public void onBackPressed() {
        // Only forwards to the base class; no player state is saved or stopped on back.
        super.onBackPressed();
    }

    ///////////////////////////////////
    //********* Attributes **********
    ///////////////////////////////////

    private int toolbarColor;

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; a non-null field means "registered", which keeps onStart from registering a
     * second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process; the playback, ringtone and playlist
     * services report to this activity through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so its background pass does not post results to a stopped
     * activity.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset, so both guard against it being null.
     */
    private View trackInfoView;

    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) across the write-settings screen,
     * the rationale dialog and the runtime permission request; -1 means nothing is pending, and
     * each path resets it once the request finishes.
     */
    private int pendingPermissionType = -1;
    /**
     * List position of the item to be set as a sound, paired with pendingPermissionType; both are
     * reset together.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toasts
    private Toast toast = null;
    /**
     * Tint for the primary footer controls and text; this default holds only until
     * applyThemeColors replaces it with a theme or toolbar color.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their idle states; applyThemeColors derives it
     * from activeColor.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and cleared in onStop after unbinding, or in
     * onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so a second onStart before the connection arrives does not
     * bind again; cleared in onStop together with serviceBound.
     */
    private boolean bindPending = false;

    //Sound Settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Read by onCreateOptionsMenu to pin the share action to the toolbar or remove it.
     */
    private boolean showShareAction = true;

    //Blinking Text
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from metadata-task
     * callbacks run on that thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as it was when onCreate ran.
     */
    private int displayRotation = -1;

    // Track info dialog:
    int trackInfoScrollY;
    /**
     * Title text for dialog 2; for a stream it also carries the stream title after a blank line.
     * All trackInfo fields are saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status block for live streams (online state, listeners, bitrate); empty for other
     * items, which hides that section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; saved as a parcelable so
     * the fetch can restart after recreation, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    LoadTask infoTask;
    /**
     * URI of the last stream whose metadata fetch failed; written from a posted runnable and read
     * by differsFromLastBad, which makes a second request for the same stream skip the network.
     * Volatile so reads on other threads see the latest write.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them; decides between
     * loading through the service and building the playlist directly, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or onServiceConnected starts track 0 if the service is idle;
     * onCreate sets it to false.
     */
    private boolean needsPlaylistRefresh;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none;
     * consumed once by refreshAdapter or onServiceConnected, whichever finds both a playlist and a
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item whose action view becomes a progress spinner; null when the menu is
     * not built yet or the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for while refreshItem was null, so onCreateOptionsMenu can
     * start it once the item exists; saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; true only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; cleared by its OK and cancel handlers and saved so the
     * dialog content survives recreation.
     */
    boolean showingTrackInfo;


    /**
     * The list this screen shows; replaced by playlist-manager broadcasts and, when it matches, by
     * the service's own instance in onServiceConnected.
     */
    private Playlist playlist;

    private CacheEntry cacheEntry;

    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy; almost every control
     * path checks it for null because actions may arrive before the bind completes.
     */
    private AudioService audioService;

    /**
     * Set by cacheServiceConnection; download, cancel, reset and delete actions use it directly
     * when present and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * The seek bar and the views below are looked up lazily; titleView and seekBar are nulled in
     * onStop so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text put in the title view, kept even when the view is missing; compared with the
     * no_track string to tell a real title from the placeholder, and saved with the instance
     * state.
     */
    private String statusText;

    @Override // AndromoActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Places the content ad in the layout's contentAdLayout once the base class signals a
        // delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override // AndromoActivity
    protected void onToolbarSwatchReady(int defaultColor, int titleColor) {
        // White is treated as "no swatch color", leaving the footer background unchanged; any
        // other color paints the footer and becomes toolbarColor before the control tints are
        // recomputed.
        if(defaultColor != Color.WHITE) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Builds share text as the title followed by artist, album and year in parentheses, then the
     * item URI when it is shareable. For title "Song", artist "A", no album and year "1999" this
     * gives "Song (A, 1999)"; an item without a title falls back to its URI, and a null item gives
     * an empty string inside the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if(item != null) {
            if((item.title != null) && (item.title.length() > 0)) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and each later part is prefixed with ", " only after an earlier one
                // was written.
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The shareable URI is appended only in the branch with a title; the no-title
                // branch below uses the URI alone without checking hasShareableUri.
                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if((item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }
        // The assembled title is formatted into the listening_to string resource, so the result is
        // never empty even when the title is.
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the pending type and index first because the dialog listeners and
     * onRequestPermissionsResult read them later. soundType (1 to 3) doubles as the permission
     * request code, which onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setSoundWithPermission(int soundType, int itemIndex)
    {
        pendingPermissionType = soundType;
        pendingItemIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request goes through a confirm
            // dialog: OK requests the permission using the stored pendingPermissionType, while
            // Cancel, any other button or dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio591088.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            // Any button other than the positive one drops the pending request,
                            // just as the negative button below does.
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(title, listener, cancelListener);

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
           // Permission already held: type 1, 2 or 3 maps to ringtone, notification or alarm; any
           // other value does nothing, and the pending values are cleared either way.
           switch(soundType) {
               case 1: setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
               case 2: setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
               case 3: setAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override // AndromoActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the main tab title within its parent activity
        setToolbarTitle(R.string.Audio591088_activity_title);

        // Set the player controls as the footer of this Activity
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The footer controls live behind a ViewStub; NO_ID as the inflated id makes the inflated
        // view keep the id from its own layout.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewGroup.NO_ID);
            View layoutView = stub.inflate();
            if(layoutView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add event handlers to the controls
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler view; onCreate and several click handlers
        // dereference it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Assign the app index
        if(this.appIndex == -1)
            this.appIndex = AppInfo.getAppId(this);

        // True when the track-info dialog was showing or a fetch was pending at save time; a
        // restore with either forces a fresh playlist load (max age 0) below.
        boolean needTrackInfo;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem lets onPrepareDialog case 3 restart the metadata fetch when
            // the framework reshows the managed progress dialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written into the title view at once, so the footer keeps
            // its last text before the service reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            needTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so a configuration change does not start
        // the requested track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;
        // When the playlist manager is idle, decide now how to obtain the playlist; when it is
        // busy, its result broadcast will supply it.
        if(!Audio591088_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio591088_track_types, R.array.Audio591088_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;
                boolean useCachedCopy = !showingTrackInfo && !needTrackInfo;
                // 86400000 ms is 24 hours: a fresh launch (no dialog state) accepts a saved copy
                // up to a day old, while a restore with track info pending passes 0 instead.
                startPlaylistLoad(useCachedCopy ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the same id and owner class that expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio591088/playlist_16";
                expander = expander.fromResources(this, R.array.Audio591088_track_files,
                    R.array.Audio591088_track_titles, R.array.Audio591088_track_descriptions,
                    R.array.Audio591088_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }

        } else {
            // Only a fresh start recomputes expandability here; a restored instance already has it
            // from the saved state. The spinner is shown only while the manager is expanding.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591088_track_types, R.array.Audio591088_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio591088_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Passing white makes applyThemeColors take its theme-lookup path for the initial tints.
        applyThemeColors(Color.WHITE);
    }


    /**
     * White means "no explicit title color": the toolbar theme's primary color becomes
     * activeColor, and if no theme resource is found activeColor keeps its current value. A
     * non-white color is used directly. secondaryColor is then taken from the theme, with
     * activeColor as the value passed in, and the footer views are tinted with the two colors.
     */
    private void applyThemeColors(int titleColor) {
        if(titleColor == Color.WHITE) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }
        // Without a toolbar theme the indicators use the same color as the main controls.
        secondaryColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);
        }
            // Play, pause, prev, next and the title and time texts take activeColor; the shuffle
            // and repeat indicators take secondaryColor, which updateRepeatIcon and setShuffleIcon
            // later switch per mode.
            ImageView iconView = (ImageView)findViewById(R.id.play);
            if(iconView != null) {
                iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
            iconView = (ImageView)findViewById(R.id.pause);
            if (iconView != null) {
                iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
            TextView textView = (TextView)findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(this.activeColor);
            }
            textView = (TextView)findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(this.activeColor);
            }
            iconView = (ImageView)findViewById(R.id.prev);
            if (iconView != null) {
                iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
            iconView = (ImageView)findViewById(R.id.next);
            if (iconView != null) {
                iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
            iconView = (ImageView)findViewById(R.id.indicator_shuffle);
            if (iconView != null) {
                iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            iconView = (ImageView)findViewById(R.id.indicator_repeat);
            if (iconView != null) {
                iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            textView = (TextView)findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(this.activeColor);
            }
    }


    /**
     * Asks the user, through a confirm dialog, to open the system "modify settings" screen for
     * this package. The screen is started with request code 50, and onActivityResult uses the
     * stored pending values to continue into setSoundWithPermission.
     */
    private void requestWriteSettings(int soundType, int itemIndex)
    {
        pendingPermissionType = soundType;
        pendingItemIndex = itemIndex;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen needs the package URI of this app to show its
                        // toggle.
                        intent.setData(Uri.parse("package:com.solrivo"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(title, listener, cancelListener);
    }

    /**
     * Before Android M the write-settings grant did not exist, so older releases always report
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * A device reporting PHONE_TYPE_NONE, such as a tablet without a radio, cannot take a
     * ringtone; a missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reuses a single Toast and only updates its text, so quick successive messages share one
     * toast; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only when a service is bound, this screen has a playlist, and the service is playing
     * the same logical playlist; most UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows pause only when playing is true and the service is on this playlist; otherwise play is
     * shown, so exactly one of the two is visible when both views exist.
     */
    private void setPlayingControls(boolean playing)
    {
        boolean playing_myTrack = (playing && isPlayingCurrentPlaylist());

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if (playing_myTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if (playing_myTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI returns false, so a stream without a URI is treated like one that already failed
     * and gets no network fetch.
     */
    private boolean differsFromLastBad(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Setting a sound needs mounted external storage; any other storage state fails the check.
     */
    private static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * a phone radio for ringtones; each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type and
     * does the work.
     */
    private void setAsSound(int index, int type)
    {
        if(hasExternalStorage()) {
            AudioItem item = null;
            if (playlist != null) {
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; callers pass only ringtone, notification or
     * alarm, and any other value throws.
     */
    private String getSoundName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }


    /**
     * May be called from a metadata task's callback, so it clears the task state directly but
     * posts the UI work to the handler: close progress dialog 3, fill the trackInfo fields, then
     * show dialog 2. Empty stream info leaves only the item title and an empty status block.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info, final MediaInfo tags) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // For a stream with a title, the dialog title is the item title, a blank
                        // line, then the stream title, e.g. "Radio\n\nNow playing".
                        trackInfoTitle = (info.getStreamTitle().length() > 0)
                                ? item.title + newline + newline + info.getStreamTitle()
                                : item.title;
                        // One line each for online or offline, current and unique listeners, peak
                        // listeners, max listeners and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year come from a sound's tags. A stream has none, so
                    // onPrepareDialog hides those sections for it.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description always comes from the playlist item, and the scroll offset
                    // starts at the top for newly fetched info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while details are fetched; cancelling it
     * cancels the running task. Dialog 2 is the track-info dialog built on trackInfoView. Other
     * ids go to the base class.
     */
    @Override // AndromoActivity
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {

            case 3:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // Cancel the task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Removing the managed dialog drops it from the dialogs the framework
                            // would restore after recreation.
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                 .setTitle(R.string.audio_context_menu_track_info)
                 .setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                            // recording the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                 .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework restores it, so both
     * cases rebuild their content from fields rather than from the dialog.
     */
    @Override // AndromoActivity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {

            case 2:
                // Each section (artist, album, year, status, description) has a heading, a divider
                // and a text view; all three are shown only when the field is non-empty and hidden
                // otherwise, so an item without tags shows just the title and description.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        } else {
                            // An empty title falls back to the track_has_no_title string instead
                            // of a blank line.
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artist_header = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artist_header != null)
                            artist_header.setVisibility(View.VISIBLE);
                        if (artist_line != null)
                            artist_line.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_header != null)
                            artist_header.setVisibility(View.GONE);
                        if (artist_line != null)
                            artist_line.setVisibility(View.GONE);
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View album_header = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (album_header != null)
                            album_header.setVisibility(View.VISIBLE);
                        if (album_line != null)
                            album_line.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_header != null)
                            album_header.setVisibility(View.GONE);
                        if (album_line != null)
                            album_line.setVisibility(View.GONE);
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View year_header = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (year_header != null)
                            year_header.setVisibility(View.VISIBLE);
                        if (year_line != null)
                            year_line.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_header != null)
                            year_header.setVisibility(View.GONE);
                        if (year_line != null)
                            year_line.setVisibility(View.GONE);
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcast_header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcast_header != null)
                            shoutcast_header.setVisibility(View.VISIBLE);
                        if (shoutcast_line != null)
                            shoutcast_line.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_header != null)
                            shoutcast_header.setVisibility(View.GONE);
                        if (shoutcast_line != null)
                            shoutcast_line.setVisibility(View.GONE);
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View desc_header = trackInfoView.findViewById(R.id.description_heading);
                    View desc_line = trackInfoView.findViewById(R.id.description_line);
                    TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (desc_header != null)
                            desc_header.setVisibility(View.VISIBLE);
                        if (desc_line != null)
                            desc_line.setVisibility(View.VISIBLE);
                        if (desc != null) {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);

                            // The scroll is posted to run after the view has been laid out, so a
                            // restored trackInfoScrollY can reach content that was not measured
                            // yet.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (desc_header != null)
                            desc_header.setVisibility(View.GONE);
                        if (desc_line != null)
                            desc_line.setVisibility(View.GONE);
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Case 3 starts the fetch for pendingItem. A stream uses StreamMetadataTask unless
                // its URI failed last time; a bundled asset uses AssetMetadataTask on its file
                // descriptor; any other item uses ChannelLoadTask. Each success ends in
                // showTrackInfo, and each failure clears the task and closes the dialog.
                final AudioItem item = pendingItem;
                if(item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask.TrackInfoListener updateListener = new StreamMetadataTask.TrackInfoListener() {
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(item, info, null);
                                }

                                public void onError(String url, int code) {
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                // Remembering the failing URI makes the next request
                                                // for that stream skip the fetch and show empty info
                                                // instead.
                                                lastBadHtml = item.uri;
                                            }
                                        });
                                    }
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(updateListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A stream that failed before shows the dialog with just its title and
                            // no status block, without a network request.
                            showTrackInfo(item, TrackInfo.empty(), null);
                        }
                    } else {
                        pendingItem = item;
                        DetailsCallback updateListener = new DetailsCallback() {
                            public void onDetails(MediaInfo info) {
                                // A null result is handled as a failure; unlike streams, no URI is
                                // recorded, so the next request fetches again.
                                if (info != null) {
                                    showTrackInfo(item, TrackInfo.empty(), info);
                                    return;
                                }
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(updateListener);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when it is
                                // non-empty: folder "music" and URI "a.mp3" open "music/a.mp3".
                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed, which ends the fetch like any other failure.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            ChannelLoadTask task = new ChannelLoadTask(updateListener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, as after a restore without a fetch, the progress
                    // dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }


    @Override // AndromoActivity
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Pins share to the toolbar with its icon, or removes it. The refresh item is kept only for
     * expandable playlists, and capturing it lets a spinner requested before the menu existed
     * start now.
     */
    @Override // AndromoActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override // AndromoActivity
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle selections leave handled false, so those items are also passed to the base class
        // after the mode changes.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast; no scroll to the playing row
                // happens here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the list position first lets refreshAdapter scroll back to it once the
                // expanded playlist arrives.
                saveListPosition();

                expandPlaylist();

                // Track:
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio591088");

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices apply only when a playlist exists; otherwise the item falls
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String nowPlaying = "";
                // Share text comes from the service when it has a track, skipping the no_track
                // placeholder, with the shareable URI appended; otherwise from the playlist's
                // current item; if both give nothing, it names the app.
                if((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item_ = audioService.getCurrentItem();
                    if((item_ != null) && item_.hasShareableUri()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item_.uri;
                    }
                } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = (nowPlaying.length() == 0)
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appIndex))
                    : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if(audioService != null) {
                    // The stop action string is supplied by the service, and the intent is
                    // addressed to the service's own class.
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
        }

        if(!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override // AndromoActivity
    public void onPause() {
        super.onPause();
        // Save the current list position:
        saveListPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is kept across a configuration change.
        retainedForConfig = false;
    }


    @Override // AndromoActivity
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED expands again with a
        // spinner, SAVED reloads a saved copy up to 24 hours old, and any other status does
        // nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio591088_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override // AndromoActivity
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained; the base class still supplies the object
        // returned.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override // AndromoActivity
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            // Request codes 1 to 3 are the sound types passed from setSoundWithPermission. An
            // empty grant array, as for an interrupted request, counts as denied.
            case 1:  // Ringtones
            case 2:  // Notifications
            case 3:  // Alarms
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    switch(requestCode) {
                        case 1:  setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE); break;
                        case 2:  setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                        case 3:  setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM); break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted, denied or belonging to the base
        // class.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override // AndromoActivity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by requestWriteSettings. The
        // result code is ignored and the grant is checked directly; when granted, the flow
        // continues to the storage-permission step with the stored type and index.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through a static setter before the SAVE intent
        // starts, so the service finds it when it runs; the file name matches the one used for
        // loading and expanding.
        Intent saveIntent = new Intent("com.solrivo.Audio591088.PlaylistManager.action.SAVE", null,
            this, Audio591088_PlaylistManager.class);
        saveIntent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "Audio591088_playlist.json");
        Audio591088_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override // AndromoActivity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

       // The keys written here are the ones onCreate reads back; a missing "GettingTrackInfo"
       // reads as null, meaning no fetch was pending.
       if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is open; otherwise the key is
        // absent and onCreate reads 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The blinker may have left the time label invisible mid-cycle, so stopping it also forces the
     * label visible.
     */
    private void stopBlinking()
    {
        if((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resyncs the footer with the service. When the service plays this playlist, it enables the
     * seek bar, sets its range to the duration, shows position and total time and attaches the
     * seek listener; otherwise it resets everything to the idle "0:00" and no_track state and
     * redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {

                    int trackDuration = audioService.getDuration();
                    seekBar.setMax(trackDuration);
                    // The title is taken from the service only when no title view is cached, no
                    // text was set, or the placeholder is shown, so a title or error set by a
                    // broadcast is kept otherwise.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String currentTime = "";
                    // A position of -1 means none is known yet; the bar goes to 0 and the label to
                    // "0:00", e.g. 65000 ms otherwise formats through TimeFormat.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    String totalTime = "";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTime(totalTime);

                    // Starts the once-per-second updater only while audio plays; progressUpdater
                    // keeps re-posting itself until playback stops.
                    if(audioService.isPlaying()) {
                        // Kick off the progress update:
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            // Seek to the desired position:
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormat.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayingControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redrawing the rows clears any playing or paused state they showed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the mode on this screen's playlist and shuffles it, then mirrors the mode on the
     * service's playlist. The service's list is shuffled only when its order differs from this
     * screen's list, so a list already in matching order is left as is. The mode is saved by enum
     * name and the icon updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = (playlist != null)
                    && playingPlaylist.hasSameOrder(playlist);
                if(!sameList) {
                    playingPlaylist.shuffle();
                }
            }
        }
        setShuffleIcon(mode);

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so resolveShuffleMode right after reads the new
                // value.
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and to this screen's playlist, then saves it by enum
     * name; unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and tells them apart by its button argument; the
        // cancel listener covers dismissal by back or an outside tap.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, making the time
     * blink while paused; the Blinker instance decides when ticks run and is started on the Paused
     * state.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {

                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                // Toggle the state
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void updateControlsFromPreferences()
    {
        // Refreshes both indicators from the saved preferences rather than from the playlist,
        // since the resolve methods prefer saved values.
        Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
        Playlist.RepeatMode repeatMode = resolveRepeatMode();

        setShuffleIcon(shuffleMode);
        updateRepeatIcon(repeatMode);
    }

    /**
     * Reads the current repeat mode from the preferences
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        // readSavedRepeatMode returns null only when no preferences object exists; otherwise it
        // returns the saved mode or OFF, so the fallbacks to the playlist, the service and OFF
        // apply only in that case.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // Same order as for repeat: saved preference first, then the playlist's mode, the
        // service's mode and SEQUENTIAL only when no preferences are available.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor; ONE_TRACK the repeat-one icon in
     * activeColor; ALL_TRACKS the plain icon in activeColor; any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if(iconView != null) {
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Prepares the options menu immediately before it is shown.
     * Set the checked state of the menu item group for the playlist shuffle mode
     */
    @Override // AndromoActivity
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the radio entry that matches the resolved mode each time the menu opens, so it
        // reflects changes made through the footer buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if(shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeOption = shuffleModeMenu.findItem(id);
                if (shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                // OFF is preselected so a mode without a matching entry still checks an option.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatModeOption = repeatModeMenu.findItem(id);
                if (repeatModeOption != null) {
                    repeatModeOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private SharedPreferences getAppPreferences()
    {
        // Shuffle and repeat live in this named file, shared by any component that opens the same
        // name, while the list position uses the activity's own getPreferences file.
        return this.getSharedPreferences("com.solrivo.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = this.getAppPreferences();
        // valueOf throws IllegalArgumentException when the stored string is not a constant name,
        // so only mode.name() values should be written under these keys.
        return (prefs != null)
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getAppPreferences();
        return (prefs != null)
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the saved first-visible row, or to row 0 when nothing was saved.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        int listIndex = 0;

        if (layoutManager != null) {

            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so
            // restoreListPosition always gets a real row.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are saved alongside the position when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    ///////////////////////////////////
    //********* Navigation **********
    ///////////////////////////////////

    int appIndex = -1;


    /////////////////////////////////////////
    //********* View.OnClickListener **********
    /////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();

            // Play hands this screen's playlist to the service and starts at its current index (0
            // without a playlist) from the beginning of the track, with player type 0.
            if (id == R.id.play) {
                if(audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    int startIndex = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;

                    startIntent.putExtra("com.solrivo.extra.TRACK_INDEX", startIndex);
                    startIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                    startService(startIntent);


                    // Track:
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio591088");
                }

            } else if (id == R.id.pause) {
                // Pause only sends the service's pause action; the footer changes when the
                // STATE_CHANGED broadcast arrives.
                if(audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the selection in this screen's list moves and the rows are redrawn, with no
                // playback started.
                if(isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(startIntent);
                } else if(playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(startIntent);
                } else if(playlist != null){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the resolved mode and shows
                // the matching toast.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    //////////////////////////////////////
    //********* AudioListAdapter **********
    //////////////////////////////////////


    /**
     * Refreshes the list on the detail view
     */
    private void refreshAdapter() {

        // Creates the adapter on the first call, with this activity as row-click and context-menu
        // listener, and only swaps its playlist afterwards; then restores the scroll position and
        // may start playback.
        if(recyclerView == null)
            return;

        // Update the list on the detail view
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591088));

        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position:
        restoreListPosition();

        // Playback starts only with both a playlist and a service; otherwise autoPlayTrack is kept
        // for onServiceConnected.
        if((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play requested by external application:
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsPlaylistRefresh) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            needsPlaylistRefresh = false;
        }
    }

    @Override // AudioListAdapter.ItemClickListener
    public void onItemClick(int position) {
        // Negative positions, which a row can report while it is being detached, are ignored.
        if(position >= 0) {
            playTrack(position);

            // Track:
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio591088");
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(currentTime);
    }


    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(totalTime);
    }


    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so later checks see the last
        // intended title.
        statusText = title;

        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if(titleView != null)
            titleView.setText(title);
    }

    /**
     * SEQUENTIAL and any other value set the shuffle icon with secondaryColor; SHUFFLE only
     * retints the existing drawable with activeColor.
     */
    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    ///////////////////////////////////
    //******** Context Menus **********
    ///////////////////////////////////

    @Override // AudioListAdapter.ContextMenuListener
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id encodes the list position; onContextItemSelected decodes both. The
        // ringtone entry needs a phone radio.
        if((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override // AndromoActivity
    public boolean onContextItemSelected(MenuItem item) {
        // The list position travels as the menu item id; -1 goes to the base class.
        int position = item.getItemId();
        Intent intent = null;
        if(position != -1) {
            switch(item.getGroupId()) {
                // Sound groups first need the write-settings grant: with it the flow goes to the
                // storage-permission step, without it to the settings screen, and either path ends
                // in setAsSound.
                case 1:  // Ringtone
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:  // Notification
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:  // Alarm
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:  // Share
                    // Shares the selected row's text, falling back to the app name, through a
                    // plain-text send intent.
                    if(shareEnabled) {
                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                String text = (nowPlaying.length() == 0)
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appIndex))
                                    : nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;


                case 6:  // Track info
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null) {
                            // Setting pendingItem before showDialog(3) matters: the dialog's
                            // prepare step reads it to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Only remote, non-stream items can be downloaded. A PLAY intent for the service
                // carries the track, playlist id, manager prefix and title, plus a PendingIntent
                // that reloads the saved playlist; it is wrapped in its own PendingIntent with a
                // fresh request code so separate downloads do not share one intent.
                case 11: { // Download and play
                    if((playlist != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.solrivo.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.solrivo.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.solrivo.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio591088_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.solrivo.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio591088_PlaylistManager.createLoadIntent(this, "Audio591088_playlist.json");
                            playIntent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent starts the service with the auto-play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Start service to initiate download:
                                    intent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.solrivo.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.solrivo.extra.AUTOPLAY", true);
                                    intent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                // Track:
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio591088");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Queues the download without auto-play, through the bound service or a DOWNLOAD
                // intent whose AUTOPLAY extra is false.
                case 12: { // Download and Queue
                    if ((playlist != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri);

                            } else {
                                // Start service to initiate download:
                                intent = new Intent("com.solrivo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrivo.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.solrivo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: // Cancel
                    // Cancelling needs the cache service already bound; without it nothing
                    // happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14: // Play immediately
                // Both play-now groups play the chosen row and log a play event.
                case 15: // Play immediately
                    playTrack(position);

                    // Track:
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio591088");
                    break;

                case 16: // Pause
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track; auto-resume is switched off so the track does not
                    // restart.
                    if((audioService != null)) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case 17: // Stop
                    if((audioService != null)) {
                        if((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if(playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent startIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                    }
                    break;

                case 18: // Reset
                    // For the current track in this playlist, playback seeks to 0 and its stored
                    // progress is reset; for any other row only the stored progress in the cache
                    // service is reset. The list is redrawn only when something changed.
                    boolean listChanged = false;
                    if((audioService != null) && (playlist != null)) {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            listChanged = true;
                        }
                        if(listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if(selectedItem != null) {
                            // Deletes the cached copy through the bound service, or asks the
                            // service to do so with a DELETE intent.
                            if (audioCacheService != null) {
                                // Delete the cached file:
                                audioCacheService.deleteCachedFile(selectedItem.uri);

                            } else {
                                // Start service to delete the cached file:
                                intent = new Intent("com.solrivo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrivo.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; recognised groups return true even when
                    // their checks made them do nothing.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    //////////////////////////////////////////
    //********* Android Life Cycle **********
    //////////////////////////////////////////

    @Override // AndromoActivity
    public void onStart() {
        super.onStart();

        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless already bound or a bind is pending; the service
        // reference arrives later in onServiceConnected.
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.solrivo.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            // Receives playback state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them unless this playlist is the one playing.
            IntentFilter filter = new IntentFilter("com.solrivo.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null) {
            // Receives load, not-loaded, saved, expanded and error results from the playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.solrivo.Audio591088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivo.Audio591088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivo.Audio591088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivo.Audio591088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivo.Audio591088.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Report initial state in case the Activity was recreated and the service is running:
        updatePlaybackUi();
    }


    @Override // AndromoActivity
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved on every stop unless the manager is busy saving or
        // expanding.
        if(playlistExpandable && !Audio591088_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding happens only after a completed bind; the receivers are unregistered and nulled
        // so onStart registers fresh ones.
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }


        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes later updates look them up again, and a null seekBar
        // ends the progressUpdater chain.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override // AndromoActivity
    public void onDestroy() {
        // Cancels any metadata fetch so its callbacks do not touch a destroyed activity, and drops
        // the service reference.
        if(infoTask != null) {
            // Cancel the task
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * Mirrors service broadcasts onto the footer, but only while this screen's playlist is the one
     * playing, so another playlist's playback never changes this footer.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.solrivo.extra.STATE");
                intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState) {
                    // Preparing shows the service's now-playing text and the pause control and
                    // resets the time to 0 so the previous track's time does not linger.
                    case Preparing:
                        // Clear the time display and switch to the "now loading" text
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingControls(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and time and shows play; a real title is blanked,
                    // while the no_track placeholder is left in place.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayingControls(false);
                        stopBlinking();
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing does a full resync, which also restarts the once-per-second progress
                    // updates.
                    case Playing:
                        updatePlaybackUi();
                        setPlayingControls(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        setPlayingControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up.
                if(seekBar != null) {
                    int progress = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormat.format(progress);
                    setCurrentTime(currentTime);
                }

            } else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; when the service is stopped, a real
                // title is blanked instead of being replaced by the broadcast text.
                if((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                       text = "";
                }
                setTrackTitle(text);

            } else if ("com.solrivo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solrivo.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");
                // A service error message is shown in place of the title.
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.solrivo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solrivo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED replace the playlist with the
     * manager's copy, apply the saved modes, sync it into the service and refresh the list;
     * NOT_LOADED triggers an expansion; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.solrivo.Audio591088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list this screen showed before loading; a service without a
                // playlist also counts as a match.
                boolean isSamePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist parsedPlaylist = Audio591088_PlaylistManager.getCurrentPlaylist();
                if(parsedPlaylist != null) {
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateControlsFromPreferences();

                    // The loaded playlist is saved again right away; after an expansion this step
                    // is not needed, since expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // After a load, a paused track from this playlist starts blinking again, as in
                    // onServiceConnected.
                    if((audioService != null) && isPlayingCurrentPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.solrivo.Audio591088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solrivo.Audio591088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as for LOADED: the comparison uses the old playlist, before the
                // expanded copy replaces it.
                boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist parsedPlaylist = Audio591088_PlaylistManager.getCurrentPlaylist();
                if(parsedPlaylist != null) {

                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateControlsFromPreferences();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.solrivo.Audio591088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Success
            } else if ("com.solrivo.Audio591088.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusIntent = intent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");
                if(statusIntent != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // triggers any action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusIntent);

                    switch(status) {

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the position of the track it is playing.
     */
    private void syncServicePlaylist(Playlist parsedPlaylist) {
        // Callers assign the playlist field before calling, so here it is the same list as
        // parsedPlaylist. If the service's list is a different logical playlist, the service is
        // left untouched. Otherwise the current index is kept when the item at it is still the one
        // playing, or found again in the new list by item and then by URI, and the service's
        // playback state is copied over before the list is handed to the service.
        if((audioService != null) && (parsedPlaylist != null)) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if(playingPlaylist != null) {
                Playlist.prepare();
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(parsedPlaylist)) {
                        return;
                    }
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    // Example: the service was on index 4 but its list was reordered, so item 4 is
                    // not the playing item; the playing item is then looked up in the new list
                    // and, if found at 7, index 7 becomes current there.
                    if((currentIndex == -1)
                        || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = parsedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = parsedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's own current index unchanged.
                    if (parsedPlaylist.isValidIndex(currentIndex)) {
                        parsedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                parsedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(parsedPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Defines the callbacks for the playback service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A track of this playlist that is already paused starts blinking as soon as the
            // connection is made.
            if((audioService != null) && isPlayingCurrentPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            // Display initial state now:
            if((playlist != null) && (audioService != null)) {
                // Replace the playlist with the one loaded by or playing in AudioService
                Playlist activePlaylist = audioService.getPlaylist();
                // If the service already plays a non-empty list that is the same logical playlist,
                // this screen adopts the service's instance so the rows show its live current
                // track; a service with no or an empty list receives this screen's playlist
                // instead.
                if((activePlaylist != null) && (activePlaylist.size() != 0)) {
                    if(playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play request, or a pending refresh that plays track 0, runs once
                // the service exists; both flags are consumed.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if(needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            updateControlsFromPreferences();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the stale service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file first, then loads this activity's own cache file
            // through the connected service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio591088_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Cached state is dropped when the connection is lost.
            cacheEntry = null;
        }
    };

    /**
     * Marks the track current, looks it up through the adapter, and when both the item and the
     * service exist, hands over the playlist, turns off auto-resume and sends the play action with
     * the index. Nulling titleView makes updatePlaybackUi take the new title from the service.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if((selectedItem != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;

            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            startIntent.putExtra("com.solrivo.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);

            titleView = null;

            // Without a bound service the same play intent is also used to bind, so
            // onServiceConnected can later update the UI.
            if(!serviceBound) {
                bindPending = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager for the saved playlist no older than the given age; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long refreshAgeMilliseconds) {
        Intent intent = new Intent("com.solrivo.Audio591088.PlaylistManager.action.LOAD", null, this, Audio591088_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "Audio591088_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAgeMilliseconds);
        startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying the id, modes and owner class, then
        // passes the resource ids to expand from and the file to save into afterwards. The
        // application context keeps the intent independent of this activity.
        Intent intent = new Intent("com.solrivo.Audio591088.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591088_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio591088/playlist_16";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio591088_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591088_track_files);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591088_track_titles);
        intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591088_track_descriptions);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591088_track_types);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "Audio591088_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * With a refresh item present the spinner is set as its action view; otherwise the request is
     * recorded and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshProgress() {
        boolean needsWorkaround = true;
        if (refreshItem != null) {
            needsWorkaround = false;
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
        startProgressWhenReady = needsWorkaround;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            // Clearing the action view restores the normal refresh icon, and the deferred request
            // is dropped as well.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override // AndromoActivity
    protected void setContentView() {
        // The screen's layout, holding the recycler view, the footer stub and the ad container.
        setContentView(R.layout.audio_main);
    }


    /**
     * Reads the service position, shows it, and re-posts itself every 1000 ms while audio plays.
     * It stops once playback stops or the seek bar is dropped in onStop, and a position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int progress = -1;
                String currentTime = "0:00";
                if(seekBar != null) {
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the current playback, returning whether anything changed. The owner field must be set
     * before execute. With a service it also starts queued downloads and sets the playing item's
     * state; without one it only checks files.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio591088 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Nothing can be checked without both a playlist and a cache service, so the pass
            // reports no change.
            if((owner.playlist == null) || (owner.audioCacheService == null)) {
                AudioCacheService cacheService = (owner.playlist != null)
                    ? owner.audioCacheService
                    : null;
                return changed;
            }

            // When caching is disabled, every file counts as missing, so cached flags are cleared
            // and downloaded entries drop to NONE.
            boolean cacheAllowed = NetworkState.isCachingEnabled();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if(owner.audioService != null) {
                // Get the current track if the current playlist is playing
                boolean currentPlaylistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // When another playlist is playing, the empty item is used for comparison instead
                // of the service's current item.
                AudioItem activeItem = currentPlaylistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                int count = owner.playlist.size();
                for (int position = 0; (position < count) && !isCancelled(); position++) {
                    AudioItem item = owner.playlist.getItem(position);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isSameTrack = item.isSameAs(activeItem);
                        // File is in the cache:
                        if (owner.audioCacheService.hasCacheItem(uri)) {

                            // Item is in the cache.  Verify that the file still exists.
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                            // An entry flagged as cached whose file is gone loses its flag.
                            if (cacheItem.cached) {
                                boolean fileExists = (cacheAllowed && (owner.audioCacheService != null))
                                    && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                if(!fileExists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }

                            } else {
                                // A DOWNLOADED entry without the flag gets it back when its file
                                // exists and otherwise falls back to NONE.
                                if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    boolean fileExists = cacheAllowed && (owner.audioCacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                    if(fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries start downloading only when downloads are allowed and
                            // the item is remote and not a stream.
                            if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                AudioItem current = item;
                                if (current.isRemote() && !current.type.isLiveStream()) {
                                    owner.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark on anything other than the current
                                // track of this playing playlist is reset to STOPPED.
                                if (!currentPlaylistIsPlaying || !isSameTrack) {
                                    state = CacheItem.CacheState.STOPPED;
                                    owner.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                        // The current track gets STREAMING or PLAYING from the service, or PAUSED
                        // when paused; when stopped its state is left as is. This runs even for
                        // items without a cache record.
                        if (currentPlaylistIsPlaying && isSameTrack) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                    owner.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                    owner.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                            } else {
                                // The audio is stopped or paused.
                                if (owner.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    owner.audioCacheService.setItemStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Scan the list for items with flags set or cache files present:
                int count = owner.playlist.size();
                // Without a service only file consistency is checked; continue skips the change
                // flag for entries that needed no update.
                for (int position = 0; (position < count) && !isCancelled(); position++) {
                    AudioItem item = owner.playlist.getItem(position);
                    if (item != null) {
                        String uri = item.uri;
                        // File is in the cache:
                        if (owner.audioCacheService.hasCacheItem(uri)) {

                            // Item is in the cache.  Verify that the file still exists.
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                boolean fileExists = cacheAllowed && (owner.audioCacheService != null)
                                    && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
                                if(!fileExists) {
                                    owner.audioCacheService.setItemFlag(uri, false);

                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheAllowed && (owner.audioCacheService != null)
                                        && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                            && (new File(owner.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
                                    if(fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the Boolean returned by doInBackground; a cancelled pass or
            // one without changes leaves the list alone.
            Boolean changed = (Boolean)result;
            if(isCancelled() || !changed)
                return;

            if(owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
