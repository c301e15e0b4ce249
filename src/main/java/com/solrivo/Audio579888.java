package com.solrivo;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

public class Audio579888 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {


    //
    // Utility functions
    //

    private static String buildEventName() {
        // Derives the event name from the type label by lowercasing it and appending a suffix, so
        // "Audio" becomes "audio" and then "audio_event".
        String activityTypeName = "Audio";
        String eventName = activityTypeName;
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Runtime write-settings permission exists from API 23 (VERSION_CODES.M) on, so below that the
     * answer is true without asking. From M on it defers to Settings.System.canWrite, which
     * reflects the user's choice on the system's modify-settings screen.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so storage that is mounted read-only, shared, removed
     * or still being checked yields false. That makes setAsRingtoneOrSound stop with a toast
     * before it looks at the playlist.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also leaves the answer true. onCreateContextMenu uses this to hide the
     * ringtone entry, and setAsRingtoneOrSound uses it to refuse a ringtone on a device without a
     * radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Second step of the set-as-sound chain. The request code and row are stored first because
     * every later continuation (the rationale dialog, onRequestPermissionsResult) runs
     * asynchronously and reads them back from the fields. If storage permission is missing, a
     * rationale dialog or the system prompt follows and the state stays pending; if it is already
     * granted, the sound is set at once and the pending state is cleared before returning.
     */
    private void requestStorageThenSet(int permissionRequestCode, int itemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = itemIndex;
        // The permission check comes before any dialog, so a user who already granted storage
        // access goes straight to the else branch without prompts.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires this one listener to both buttons, so it tells
                        // them apart by which; any other value falls to the default branch and is
                        // treated like a refusal.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining clears the pending request with -1, the value of
                                // PERMISSIONS_REQUEST_NONE, so a stray permission or activity
                                // result cannot set a sound for the old row.
                                Audio579888.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code, not a fixed one, is passed as the request code
                                // so that onRequestPermissionsResult can tell ringtone,
                                // notification and alarm apart when the answer arrives.
                                ActivityCompat.requestPermissions(Audio579888.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio579888.this.permissionRequestCode);
                                break;
                            default:
                                Audio579888.this.permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with Back or an outside touch does not reach the click
                // listener, so this separate cancel listener clears the pending state in that
                // case.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio579888.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {
            // Permission is already held, so the request code is mapped to the RingtoneManager
            // type; for example PERMISSION_REQUEST_NOTIFICATION (2) becomes TYPE_NOTIFICATION. Any
            // other code, including PERMISSIONS_REQUEST_NONE, sets nothing.
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // do nothing
                    break;
            }
            // Clearing after the synchronous set keeps onActivityResult and
            // onRequestPermissionsResult from replaying this request later.
            this.permissionRequestCode = PERMISSIONS_REQUEST_NONE;
            pendingItemIndex = -1;
        }
    }

    /**
     * Final step of the chain. Each guard shows a toast and returns, in this order: external
     * storage mounted, a playlist present, a valid index with a non-null item, not a live stream,
     * and for TYPE_RINGTONE a device with telephony. The toast labels come from getSoundTypeLabel,
     * which throws IllegalArgumentException for any type other than the three RingtoneManager
     * types.
     */
    private void setAsRingtoneOrSound(final int itemIndex, final int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        boolean enablePlaylistExpander = false;
        if (playlist != null) {
            boolean validIndex;
            // An index outside the playlist leaves audioItem null and so produces the same toast
            // as a row whose item is missing.
            validIndex = playlist.isValidIndex(itemIndex);
            if (validIndex) {
                audioItem = playlist.getItem(itemIndex);
            }
            if (audioItem == null) {
                String msg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeLabel(type));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            boolean showWarning = false;
            // Only a ringtone needs a phone radio; notification and alarm sounds are allowed on
            // devices without telephony.
            if (!hasTelephony()) {
                if (type == RingtoneManager.TYPE_RINGTONE) showWarning = true;
            }
            if (showWarning) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // Reached only after every guard above has passed, because each failure returns
            // earlier.
            enablePlaylistExpander = true;
        }
        else {
            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (enablePlaylistExpander) {
            // The sound is set by SetRingtoneService, which receives the item, the playlist folder
            // and the type as extras. Its RINGTONE_SET and ERROR broadcasts are what
            // SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /**
     * One listener serves both buttons and must switch on which, while the cancel listener covers
     * dismissal without a button press. The dialog is built and shown at once and is not kept in a
     * field.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the set-as-sound chain when the app cannot yet modify system settings: the
     * code and row are stored, then a confirm dialog explains why. OK opens the system screen,
     * whose return lands in onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS and continues
     * with requestStorageThenSet using these stored values.
     */
    private void requestSettingsWriteThenSet(int permissionRequestCode, int itemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio579888.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // startActivityForResult uses PERMISSION_REQUEST_WRITE_SETTINGS (50)
                        // rather than the stored code, so onActivityResult can recognise the
                        // return. The ringtone, notification or alarm choice survives in
                        // permissionRequestCode meanwhile.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen on this application's own
                        // entry instead of the full list of apps.
                        intent.setData(Uri.parse("package:com.solrivo"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        Audio579888.this.permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio579888.this.permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Compares with isSamePlaylist rather than by reference, and is false while the service is
     * unbound or either side has no playlist. The receivers, seek handling and the prev/next
     * buttons all use it to decide whether the service's state belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True when the audio service holds this activity's playlist, playing or not
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) playing = true;
        }
        return playing;
    }

    /**
     * Resolves the mode in the order saved preference, activity playlist, service, SEQUENTIAL.
     * readSavedShuffleMode returns null only when the preferences store is null, because a missing
     * key already defaults to SEQUENTIAL, so the later fallbacks apply only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Uses the same resolution order as getShuffleMode, with OFF as the last fallback. A missing
     * REPEAT_MODE key already yields OFF from readSavedRepeatMode, so the playlist and service are
     * consulted only when the store itself is null.
     */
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
     * Applies a shuffle mode everywhere it matters: the activity's playlist, the service's
     * playlist, the button tint and the PLAYLIST_MODE preference, then shows the optional toast.
     * commit() writes synchronously, which is why the ApplySharedPref lint warning is suppressed.
     * The stored value is what getShuffleMode returns first on later calls.
     */
    @SuppressLint("ApplySharedPref")
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's playlist is reshuffled unless it already has the same order as
                    // the activity's just-shuffled one, for example when onServiceConnected made
                    // both fields refer to one object. Two playlists whose orders already match
                    // are therefore not shuffled a second time.
                    boolean rebuild = true;
                    if (playlist != null) {
                        if (servicePlaylist.hasSameOrder(playlist)) rebuild = false;
                    }
                    if (rebuild) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        // The button is updated before the mode is persisted, so the tint follows the new mode
        // even when the preferences store is unavailable.
        updateShuffleButton(mode);
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Only SHUFFLE takes the primary tint; SEQUENTIAL and any other value restore the plain
     * shuffle icon and the secondary tint. When the view is absent, for example because the
     * controls stub did not inflate, nothing happens.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat counterpart of setShuffleMode. The mode goes to the service through its setter and to
     * the activity's playlist field, then to the button and to the REPEAT_MODE preference with a
     * synchronous commit. Unlike shuffle, no reordering is needed.
     */
    @SuppressLint("ApplySharedPref")
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF keeps the secondary tint, while ONE_TRACK and ALL_TRACKS switch to the primary tint,
     * with ONE_TRACK using the repeat-one icon. The color chosen by the switch is applied with
     * SRC_IN at the end.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = primaryColor;
                    int cl = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(cl);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The intent carries only the action and the target file name, so the playlist itself is
     * handed to the manager through its static current-playlist slot just before the service
     * starts. The resulting PLAYLIST_SAVED broadcast causes no action in PlaylistManagerReceiver.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.solrivo.Audio579888.PlaylistManager.action.SAVE",
                null,
                this, Audio579888_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio579888_playlist.json");
        Audio579888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing key defaults to OFF, while a stored string that is not a RepeatMode constant name
     * makes valueOf throw IllegalArgumentException. The result is null only when the preferences
     * store is null.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Shuffle counterpart of readSavedRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as
     * the default; unknown names likewise make valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPreferencesStore();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Both modes live in this named, private preferences file, which is separate from the
     * getPreferences file holding scroll position and player state.
     */
    private SharedPreferences getPreferencesStore() {
        SharedPreferences settings = getSharedPreferences(
                "com.solrivo.AudioActivity", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Stores three values in the activity's own preferences: the first completely visible row and,
     * when there is a playlist, its player state name and current index. Nothing is written before
     * the layout manager exists. Only listIndex is read back, by restoreScrollPosition.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = 0;
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is completely visible, for example with an
            // empty list. It is stored as 0 so the later scrollToPosition gets a valid index.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String listIndexKey = "listIndex";
                    String playerStateKey = "playerState";
                    String currentTrackKey = "currentTrack";
                    editor.putInt(listIndexKey, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(playerStateKey, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(currentTrackKey, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            String listIndexKey = "listIndex";
            // With no stored key, as on a first launch, the list scrolls to row 0.
            int listIndex = settings.getInt(listIndexKey, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before onCreateOptionsMenu
     * has stored the item, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu calls this method again once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not built yet; show the progress once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu built later does not show a progress
     * that has already finished.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is what onSaveInstanceState stores and what refreshPlayerControls and the
     * receivers compare against no_track. Writing the view directly would leave that copy stale.
     */
    private void setTrackTitleText(String s) {
        statusText = s; // save it in case the Views are not around yet
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for toast messages. Any other type
     * throws IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeLabel(int type) {
        String name = "";
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        name = getString(resId);
        return name;
    }

    /**
     * Builds share text from the item's tags: the title, then the non-empty artist, album and year
     * in parentheses, then the uri when the item says it may be shared. For title "Song", artist
     * "Ann", no album and year "1999" the core is "Song (Ann, 1999)". Without a title only the uri
     * is used. The result always passes through the listening_to format, even for a null item,
     * where the argument is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = item.title;
                // The separators depend on which parts exist: artist and album without year give
                // "(Ann, Best)", album and year alone give "(Best, 1999)", and a year alone gives
                // "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) nowPlayingText += ", " + album;
                        if (hasYear) nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) nowPlayingText += ", " + year;
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The uri is appended only for items whose hasShareableUri answers true.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * One Toast instance is reused, so quick repeated toggles replace the message on screen
     * instead of queuing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    //
    // Utility methods
    //

    private void showTrackInfoDialog(final AudioItem item, final TrackInfo info, final MediaInfo tags) {
        // Completion point of the track-info fetch, called by the metadata task callbacks. The
        // task and item are cleared at once so a later cancel or save does not refer to a finished
        // fetch, and the dialog work is posted to the handler so it runs on the thread that
        // created the activity. Stream data arrives as info with tags null; file data arrives as
        // tags with info null.
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed with removeDialog, so the managed dialog is
                    // discarded rather than kept for reuse.
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcastInfo = "";
                    String description = "";
                    String title = "";
                    String artist = tags != null ? tags.artist : "";
                    String album = tags != null ? tags.album : "";
                    String year = tags != null ? tags.year : "";
                    // For files, and for streams whose metadata could not be fetched, info is null
                    // or the TrackInfo.empty() value (compared by reference). In that case only
                    // the item's own title and description are shown, with no server section.
                    if (info == null || info == TrackInfo.empty()) {
                        title = item.title;
                        description = item.description;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title goes two line separators below the item title,
                        // so "Radio One" is followed by a blank line and then the current song.
                        if (info.getStreamTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        String statusText = getString(R.string.metadata_status_offline);
                        // The server section is built line by line: online or offline status (any
                        // non-zero status counts as online), current and unique listeners, peak,
                        // maximum and bitrate.
                        if (info.status != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        }
                        String listenersNow = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastInfo = statusText + lineSeparator;
                        shoutcastInfo += listenersNow + lineSeparator;
                        shoutcastInfo += peakListeners + lineSeparator;
                        shoutcastInfo += maxListeners + lineSeparator;
                        shoutcastInfo += bitRate;
                        description = item.description;
                    }
                    // onPrepareDialog reads these fields, and onSaveInstanceState keeps them so
                    // the dialog can be rebuilt after a configuration change.
                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = description;
                    // A new dialog starts at the top; onSaveInstanceState captures the live scroll
                    // offset only while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Moves the playlist cursor, then starts playback only when the adapter has an item at that
     * row and the service is bound. The whole playlist is handed to the service, followed by a
     * play-action intent carrying the index.
     */
    private void playTrackAt(int trackIndex) {
        boolean canPlay = false;
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        // recyclerView is used without a check here, so this must not run before onCreate has
        // found it.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
            if (item != null) canPlay = true;
        }
        if (canPlay && audioService != null) {
            audioService.setPlaylist(playlist);
            // Resetting the start position and turning auto-resume off makes the chosen track
            // start from its beginning rather than from a stored position.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.solrivo.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view forces setTrackTitleText to look it up again on the
            // next update.
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent, and
            // serviceBindPending stops onStart from binding a second time. Once connected,
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Gate for stream metadata requests: true for any non-null url other than the one a failed
     * fetch recorded in lastBadHtml, and false for null. A stream that failed once is then shown
     * with empty info instead of being asked again.
     */
    private boolean isDifferentFromLastBadHtml(String url) {
        boolean different = false;
        if (url != null) {
            different = !url.equals(lastBadHtml);
        }
        return different;
    }

    /**
     * Checks the real file behind a cache entry. The result is false while the cache service is
     * not bound, for a null or empty name, or when the resolved path does not exist. It is called
     * from CacheSyncTask's background work.
     */
    private boolean isCachedFileAvailable(String localFile) {
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getCachedFilePath(localFile)).exists();
    }

    /**
     * Used on Stopped: the bar goes to 0 and the current time to 0:00, while the total time is
     * left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Used when playback pauses; the Blinker's runnable then alternates the visibility of the
     * current-time label.
     */
    private void startTimeBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Refreshes both indicators from the resolved modes, as the receivers do after adopting a new
     * playlist object.
     */
    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void mergeCurrentAndLoadedPlaylists(Playlist loaded) {
        // Nothing happens without a bound service and a loaded playlist. If the service has no
        // playlist, or its playlist equals the activity's (isEqualTo), loaded is handed over
        // directly with the service's playback state. If the service holds a different playlist
        // that is also not the loaded one, the method returns and leaves the service untouched.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own cursor is trusted only if the item there is the one the
                    // service reports as current. For example, if row 3 holds something other than
                    // the current item X, and X sits at row 5 in the loaded list, the index
                    // becomes 5 after searching first by item and then by uri. If nothing matches,
                    // the result is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end is not applied, so the loaded playlist keeps
                    // its own cursor.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so row indicators built from the loaded
                // playlist match what is actually playing.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * A primaryColor of -1 means the color is derived from the toolbar theme attribute; if that
     * theme resource is missing, the previous primaryColor stays. secondaryColor starts equal to
     * the primary and is replaced by the theme's secondary color when the theme exists. Controls
     * found in the layout are then tinted, transport buttons and texts with the primary color and
     * the shuffle and repeat indicators with the secondary one, which the mode updates may later
     * override. Because -1 is reserved here, a caller cannot request opaque white, whose ARGB int
     * is also -1.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int swatch = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (swatch != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, swatch));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int swatch = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (swatch != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, swatch), this.primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            int cl = this.primaryColor;
            playButton.setColorFilter(cl, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * With both buttons present, exactly one is visible. Pause shows only when the caller reports
     * playing and the service holds this activity's playlist; play shows in every other case,
     * including while another screen's playlist plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying) {
            if (isCurrentPlaylistPlaying()) playing = true;
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void stopTimeBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the whole control strip from the service, looking up the seek bar on every call
     * because onStop clears the field. With this activity's playlist in the service, the bar is
     * enabled and, when a track is loaded, its maximum, position, time labels and a missing or
     * placeholder title come from the service. Otherwise the bar is disabled, the labels reset to
     * 0:00, the title becomes no_track and the list is redrawn.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = false;
            if (audioService != null && isCurrentPlaylistPlaying()) enabled = true;
            int progress = 0;
            if (enabled) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing has been shown yet, or the placeholder is showing. An error
                    // message or broadcast text already on screen is therefore kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitleText(trackName);
                    }
                    progress = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as 0:00 instead of
                    // being formatted.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String s = TimeFormat.format(progress);
                        setCurrentTimeText(s);
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    final int duration =  audioService.getDuration();
                    if (duration != -1) {
                        String s = TimeFormat.format(duration);
                        setTotalTimeText(s);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While the service is playing, progressRunnable takes over one second later
                    // and keeps reposting itself as long as the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else seekBar.setProgress(progress);
                // The listener is set on every refresh, replacing the previous one. Only user
                // drags seek, and only while the service still holds this playlist. Programmatic
                // setProgress calls report fromUser false, so the ticking updates do not feed back
                // into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                                String time = TimeFormat.format(progress);
                                setCurrentTimeText(time);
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
                // The service's real playing flag is passed on, and updatePlayPauseButtons checks
                // the playlist match again.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(progress);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlinking();
                // recyclerView is used without a check here as well.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and track types. The intent carries only resource ids, so a fresh playlist
     * shell with this activity's id, modes and owner class is placed in the manager's static slot
     * first. The manager saves after expanding and reports PLAYLIST_EXPANDED, or ERROR with status
     * ERROR_EXPANDING; both hide the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solrivo.Audio579888.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio579888_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The id is the same string onCreate uses when it builds the playlist directly from
        // resources.
        expander.id = "Audio579888/playlist_11";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio579888_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio579888_track_files);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio579888_track_titles);
        intent.putExtra("com.solrivo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio579888_track_descriptions);
        intent.putExtra("com.solrivo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio579888_track_types);
        String filename = "Audio579888_playlist.json";
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist, sending the argument as MAX_AGE_MILLISECS;
     * onCreate passes one day or 0, and onRestart passes one day. The answer is either
     * PLAYLIST_LOADED, which adopts the playlist, or PLAYLIST_NOT_LOADED, which starts
     * expandPlaylist.
     */
    private void loadPlaylistFromFile(long minSaveTime) {
        Intent intent = new Intent("com.solrivo.Audio579888.PlaylistManager.action.LOAD",
                null,
                this, Audio579888_PlaylistManager.class);
        intent.putExtra("com.solrivo.PlaylistManager.extra.FILENAME",
                "Audio579888_playlist.json");
        intent.putExtra("com.solrivo.PlaylistManager.extra.MAX_AGE_MILLISECS", minSaveTime);
        startService(intent);
    }

    /**
     * Shows the current playlist. The adapter is created once with this activity as click and
     * context-menu listener, and later calls only swap its playlist. Auto-play runs only when both
     * the playlist and the service exist; otherwise the request stays pending for
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio579888));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean playTrack = false;
            // An explicit index from the launching intent wins over autoPlayPending. Playback
            // starts only if the service is stopped, or paused on a different playlist, so a track
            // already playing or paused on this playlist is not restarted. Either way the index is
            // consumed after one attempt.
            if (autoPlayIndex >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack = true;
                else if (audioService.isPaused()) {
                    if (currentPlaylist == false) playTrack = true;
                }
                if (playTrack) playTrackAt(autoPlayIndex);
                autoPlayIndex = -1;
            } // if autoPlayIndex is valid
            else if (autoPlayPending) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack = true;
                else if (audioService.isPaused()) {
                    if (currentPlaylist == false) playTrack = true;
                }
                if (playTrack) playTrackAt(0);
            }
            // autoPlayPending is cleared here only on the path where both the playlist and the
            // service exist.
            autoPlayPending = false;
        }
    }


    //
    // Inner classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service currently holds this activity's playlist,
         * so playback started from another screen does not drive these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean uiNotActive = !isCurrentPlaylistPlaying();
            if (uiNotActive) {
                return;
            }
            if ("com.solrivo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solrivo.extra.STATE");
                intent.getIntExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. A null extra makes valueOf throw
                // NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Each state maps onto the controls. Preparing shows the title and the pause
                // button with the position reset, Playing rebuilds the controls, Paused switches
                // to play and blinks the time, and Stopped resets the bar and clears the title.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitleText(trackName);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        // The title is blanked only when it shows real text; an existing no_track
                        // placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.solrivo.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null until refreshPlayerControls finds it again after onStop, so
                // positions arriving before then are dropped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solrivo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String positionText = TimeFormat.format(seekPosition);
                    setCurrentTimeText(positionText);
                }
            }
            else if ("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solrivo.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track placeholder. Real text is replaced
                // by an empty title when the service is stopped and something other than the
                // placeholder is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if (!"com.solrivo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solrivo.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, so TRACK_CHANGED, though registered, changes
                // nothing here. A null message leaves the title as it is.
                final String errorMessage = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager. A loaded or expanded playlist is adopted, its modes
            // are reapplied and the list and controls are refreshed. A failed load falls back to
            // expansion, and an expansion error hides the progress.
            String action = intent.getAction();
            if ("com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist over when the service has none or already plays this one
                boolean needInit = true;
                // Java evaluates && before ||, so this reads: no service, or the service has a
                // playlist that is not this one. needInit therefore stays true only when the
                // service exists and either has no playlist or holds this same playlist.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needInit = false;
                }
                // Modes are resolved before the playlist field is replaced, so when the
                // preferences store is unavailable the old playlist's modes carry over to the new
                // one.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // The manager leaves its result in its static slot; when that slot is null there
                // is nothing to adopt and the broadcast has no further effect.
                Playlist candidate = Audio579888_PlaylistManager.getCurrentPlaylist();
                if (candidate != null) {
                    playlist = candidate;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // Merging runs before refreshTrackList so the list and auto-play see the
                    // reconciled cursor and state.
                    mergeCurrentAndLoadedPlaylists(playlist);
                    refreshTrackList();
                    updateModeButtons();
                    // The adopted playlist, now carrying the current modes and merged cursor, is
                    // written back to the same JSON file.
                    savePlaylistToFile();
                    // needInit was computed against the previous playlist, before the swap.
                    if (needInit) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null) {
                        // A paused service gets its blinking time back, which
                        // refreshPlayerControls does not start by itself.
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                startTimeBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There are no saved playlists
                expandPlaylist();
            }
            else if ("com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, but without re-saving, because the expansion
                // request already asked the manager to save. The progress is hidden whether or not
                // a playlist was produced.
                boolean needInit = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needInit = false;
                }
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist candidate = Audio579888_PlaylistManager.getCurrentPlaylist();
                if (candidate != null) {
                    playlist = candidate;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    mergeCurrentAndLoadedPlaylists(playlist);
                    refreshTrackList();
                    updateModeButtons();
                    if (needInit) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solrivo.Audio579888.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, because PLAYLIST_SAVED is excluded above. The status
                // must be a PlaylistStatus name or valueOf throws, and only ERROR_EXPANDING
                // changes the UI.
                String status = intent.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrivo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.solrivo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    //
    // Static class final variables
    //

    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Request codes 1 to 3 double as the keys that tell requestStorageThenSet and
     * onRequestPermissionsResult which sound type to set, so they must stay distinct from each
     * other and from the other codes.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the modify-settings screen, matched in onActivityResult; it is distinct
     * from the sound codes held in permissionRequestCode.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 marks that no request is pending; the dialog handlers write the literal -1 with the same
     * meaning.
     */
    private static final int PERMISSIONS_REQUEST_NONE = -1;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    private static boolean firstRun = true;


    //
    // Static class variables
    //

    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();


    //
    // Instance variables
    //

    int stationId = -1;
    /**
     * Background color taken from the top image and applied to the controls strip in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Copy of the title text, kept across restarts through instance state.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before the
     * first connection, so uses check for null directly or through isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The receivers are registered with this local manager, so only broadcasts sent inside the app
     * reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set by cacheServiceConnection. While it is null, several cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Inflated each time the track-info dialog is created, and queried by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset and text sections of the track-info dialog, filled by
     * showTrackInfoDialog and carried through instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; a non-null value after a restart makes onCreate treat
     * the info dialog as pending.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task, cancelled when its progress dialog is cancelled or the activity
     * is destroyed.
     */
    LoadTask infoTask;
    /**
     * Url of the last stream whose metadata fetch ended with code -3 or -1. It is volatile so a
     * value written from a task callback is seen by later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save) instead of
     * being built directly; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while onCreateOptionsMenu keeps it; null when the menu has none or has
     * not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; it is saved across restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfoDialog until the dialog is closed by OK or cancel; it is saved so a
     * restart can show the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own object
     * when both describe the same playlist, after which changes made through either reference are
     * seen by the other.
     */
    private Playlist playlist;
    private CacheEntry cacheHandle;

    /**
     * Views are cached lazily. seekBar and trackTitleView are cleared in onStop, and
     * trackTitleView also in playTrackAt, so they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Variables for context menu actions

    private int permissionRequestCode = PERMISSIONS_REQUEST_NONE;
    /**
     * Together with permissionRequestCode, holds the row whose sound is being set, carried across
     * dialogs, the settings screen and the permission prompt; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast for showToast.
     */
    private Toast toast = null;

    // Theme colors
    private int primaryColor = -536870913;
    /**
     * Theme colors: primary for transport controls and texts, secondary for inactive shuffle and
     * repeat indicators. Both are recomputed by applyColorTheme.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set by the connection callback. serviceBindPending marks a bindService call
     * in flight so onStart does not issue a second one. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    // Context menu items
    private boolean ringtoneEnabled = true;
    /**
     * Switches for the context-menu entries, checked when the menu is built and again when an
     * entry is chosen.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the blinking time label, flipped on every Blinker tick.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created along with the activity, so posted work runs on the thread that constructed it. It
     * moves task results into dialog calls.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play on launch, taken from the AutoPlayTrack extra, or -1 for none. It is consumed
     * once by refreshTrackList or onServiceConnected.
     */
    private int autoPlayIndex = -1;

    /**
     * Cache reconciliation task, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    //
    // Inner classes
    //

    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity. It must be assigned before execute, because doInBackground dereferences
         * it without a check.
         */
        Audio579888 activity;

        /**
         * Walks every playlist row off the main thread and brings the cache service's records in
         * line with the files on disk and with the service's playback. The loop stops early when
         * the task is cancelled. The result is true when any record was changed, which triggers a
         * list redraw in onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean cacheInProgress = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both network settings are read once per run, so a change during the loop takes
                // effect on the next run.
                boolean allowCache = NetworkState.isCachingEnabled();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem stays AudioItem.empty()
                    // and isCurrent is judged against that value.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = AudioItem.empty();
                    if (currentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheItem(filename)) {
                                CacheItem item = activity.cacheService.getCacheItem(filename);
                                // A cached item keeps its flag only while caching is allowed and
                                // its file still exists; otherwise the flag is dropped and a
                                // change is reported.
                                if (item.cached) {
                                    boolean available = allowCache && activity.isCachedFileAvailable(item.fileName);
                                    if (!available) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        cacheInProgress = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet flagged becomes cached
                                    // if its file is there, or goes back to NONE if not. Either
                                    // way a change is reported.
                                    boolean available = allowCache && activity.isCachedFileAvailable(item.fileName);
                                    if (available) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    cacheInProgress = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is a remote file, not a live stream.
                                if (allowDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track of this playlist is reset to STOPPED.
                                    if (!currentPlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        cacheInProgress = true;
                                    }
                                }
                            }
                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // mark as it is.
                            if (currentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                        cacheInProgress = true;
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                        cacheInProgress = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    cacheInProgress = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-availability checks run, and play marks are
                    // not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String filename = audioItem.uri;
                        if (activity.cacheService.hasCacheItem(filename)) {
                            CacheItem item = activity.cacheService.getCacheItem(filename);
                            if (item.cached) {
                                boolean available = allowCache && activity.isCachedFileAvailable(item.fileName);
                                if (!available) {
                                    activity.cacheService.setItemFlag(filename, false);
                                    cacheInProgress = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = allowCache && activity.isCachedFileAvailable(item.fileName);
                                if (available) {
                                    activity.cacheService.setItemFlag(filename, true);
                                } else {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }
                                cacheInProgress = true;
                            }
                        }
                    }
                }
            }
            return cacheInProgress;
        }

        /**
         * Runs on the main thread. The cast relies on doInBackground returning the autoboxed
         * boolean. Nothing is redrawn when the task was cancelled or no record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheInProgress = (Boolean)result;
            if (!isCancelled() && cacheInProgress.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    //
    // Collaborations
    //

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder is cast to ServiceBinder, which holds only for an in-process binding. After
        // the instance is taken, the controls are refreshed, the two playlists are reconciled,
        // pending auto-play is started and the mode buttons are updated.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the audio service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            // Connecting to a service already paused on this playlist resumes the blinking time.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
            }
            if (playlist != null && audioService != null) {

                boolean needInit = true;
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it; only an empty or missing playlist
                // is replaced by the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    needInit = false;
                }
                if (needInit) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When both describe the same playlist, the activity adopts the service's
                        // object and hands it to the adapter, so the list shows the service's
                        // cursor and order.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Covers launches where the playlist was ready before binding finished;
                // refreshTrackList covers the opposite order. Unlike refreshTrackList, this path
                // plays whatever state the service is in.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Runs even without a playlist, so the indicators reflect the saved modes right after
            // binding.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection, takes the cache service instance, selects audio_cache.dat and loads
     * Audio579888_cache.dat. On disconnection the bound flag and cacheHandle are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the cache service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadCache("Audio579888_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    // Toggles the current time text to make it blink while paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick flips the label: with timeBlinkOn false it hides the label and sets the flag,
        // and with true it shows it and clears the flag. Consecutive ticks therefore alternate
        // hidden, visible, hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.VISIBLE;
                if (timeBlinkOn) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Ticks once a second while the service plays, reading the position and moving the bar and
     * label. It reposts itself only while the service reports playing, so it ends on pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String time = "";
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time = TimeFormat.format(progress);
                        setCurrentTimeText(time);
                    } else {
                        // setProgress(-1) is clamped to 0 by the progress bar, which matches the
                        // 0:00 label.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int colorFromTopImage, int actionBarBackgroundColor) {
        // -1 means no color came from the top image, so the strip keeps its background. The
        // action-bar color goes to applyColorTheme, where -1 selects the theme colors.
        if (colorFromTopImage != -1) {
            toolbarColor = colorFromTopImage;
            LinearLayout toolbarWrapper = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarWrapper != null) toolbarWrapper.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(actionBarBackgroundColor);
    }

    /**
     * Return from the modify-settings screen. The permission is checked again because the result
     * code does not say whether the user allowed it. If it was allowed and a request is pending,
     * the chain continues with the storage step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                // Both values must still be set, so a request cleared by a dialog cancel does not
                // resume.
                if (permissionRequestCode != PERMISSIONS_REQUEST_NONE &&
                        pendingItemIndex != -1) {
                    requestStorageThenSet(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                permissionRequestCode = PERMISSIONS_REQUEST_NONE;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //
    // Overrides
    //

    @Override
    public final void onItemClick(int position) {
        // Negative rows such as RecyclerView.NO_POSITION (-1) are ignored; any other row plays and
        // a Play analytics event is logged.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio579888");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id selects the action and its item id carries the row, which
        // onContextItemSelected decodes with getGroupId and getItemId. An invalid row gets no
        // entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item. The sound and
                // share entries depend on their switches and, for the ringtone, on telephony.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip buttons by view id; unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Context context = this;
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist. Nothing happens while the service is
            // unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            context,
                            audioService.getClass());
                    int playerType = 0;
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.solrivo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solrivo.extra.PLAYER_TYPE", playerType);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio579888");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            context,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            context,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves tracks itself. Otherwise
                // only the list cursor moves and the rows are redrawn, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            context,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            context,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                        playlist.next(reason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with its matching toast.
                String enabledMessage = "";
                enabledMessage = getString(R.string.audio_shuffle_is_on);
                String disabledMessage = "";
                disabledMessage = getString(R.string.audio_shuffle_is_off);
                Playlist.ShuffleMode mode = getShuffleMode();
                String message = enabledMessage;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = enabledMessage;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = disabledMessage;
                }
                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unlisted value returns
                // without any change.
                Playlist.RepeatMode mode = getRepeatMode();
                String message = "";
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(mode, message);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decodes a choice from a row context menu, with the item id as the row and the group id as
     * the action. Groups 1 to 3 start the sound chain, taking the write-settings step first when
     * needed. Group 4 shares, 6 fetches info, 11 to 13 manage downloads, and 14 to 19 control
     * playback and cached progress. Other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items without a row do not belong to this menu and go to the superclass.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean handled = true;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // The settings permission is settled first. requestSettingsWriteThenSet comes
                    // back through onActivityResult and only then asks for storage.
                    if (canWriteSystemSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_RINGTONE, position);
                    }
                    else {
                        requestSettingsWriteThenSet(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestSettingsWriteThenSet(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestSettingsWriteThenSet(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String postContent = "";
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            postContent = describeNowPlaying(audioItem);
                            // The app name is used when the description comes back empty.
                            if (postContent.length() == 0) {
                                postContent = AppInfo.getAppName(this, stationId);
                                postContent = getString(R.string.listening_to, postContent);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, postContent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // showDialog leads to onPrepareDialog, which reads gettingTrackItem and
                        // starts the fetch that matches the item type.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The two request codes from IdGenerator keep these PendingIntents apart
                        // from ones made for earlier downloads, because intents that differ only
                        // in extras would otherwise resolve to the same PendingIntent.
                        int id = IdGenerator.next();
                        Playlist thisPlaylist = this.playlist;
                        String title = audioItem.title;
                        String playAction = "com.solrivo.audio.action.PLAY";
                        Intent intent = new Intent(playAction,
                                null,
                                this, AudioService.class);
                        int playerType = 0;
                        intent.putExtra("com.solrivo.extra.TRACK_INDEX", position);
                        intent.putExtra("com.solrivo.extra.PLAYER_TYPE", playerType);
                        if (thisPlaylist != null) {
                            intent.putExtra("com.solrivo.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        String playlistManagerPrefix = Audio579888_PlaylistManager.getPrefix();
                        intent.putExtra("com.solrivo.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.solrivo.extra.TITLE", title);
                        }
                        String loadPlaylistFilename = "Audio579888_playlist.json";
                        Intent loadIntent = Audio579888_PlaylistManager.createLoadIntent(this,
                                loadPlaylistFilename);
                        // Alongside the playlist id and manager prefix, the play intent carries a
                        // PendingIntent that loads this activity's saved playlist file.
                        intent.putExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent onPlayIntent = PendingIntent.getService(this, id, intent, 0);
                        if (onPlayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent to
                            // AudioCacheService. In both cases autoplay is set and onPlayIntent is
                            // passed along.
                            if (cacheService != null) {
                                boolean allowInPlaylist = false;
                                boolean autoplay = true;
                                cacheService.download(audioItem.uri, allowInPlaylist,
                                        autoplay, onPlayIntent);
                            }
                            else {
                                String downloadAction = "com.solrivo.AudioCache.action.DOWNLOAD";
                                Intent downloadIntent = new Intent(downloadAction,
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.solrivo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solrivo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT", onPlayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio579888");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Downloads without autoplay, using the same bound-or-intent split as
                        // group 11.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        }
                        else {
                            String downloadAction = "com.solrivo.AudioCache.action.DOWNLOAD";
                            Intent intent = new Intent(downloadAction,
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.solrivo.extra.FROM_URI", audioItem.uri);
                            boolean autoPlay = false;
                            intent.putExtra("com.solrivo.extra.AUTOPLAY", autoPlay);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling requires the bound cache service; without it nothing happens.
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row, the same as a tap.
            case 14:
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio579888");
                break;
            case 16:
                if (audioService != null && this.playlist != null) {
                    // Pause (16) and stop (17) act only when the row is the service's current
                    // track of this same playlist.
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind. The service seeks to 0 when the row is the current track here, and the
            // stored progress for the row's uri is reset whenever the cache service is bound. The
            // list redraws if either happened.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(
                                    this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(
                                this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file directly when bound, otherwise through a DELETE
                        // intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            String deleteAction = "com.solrivo.AudioCache.action.DELETE";
                            Intent intent = new Intent(deleteAction,
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.solrivo.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Listed groups report handled even when a guard skipped the action; only unknown
                // groups ask the superclass.
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // Reachability is answered by the static ParentReachability shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Describes this type of activity for analytics tracking.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Audio579888_activity_title;
        String activityTitle = getString(resId);

        return activityTitle;
    }

    /**
     * Sets up views and listeners and restores dialog and progress state. It then chooses how the
     * playlist is obtained: built at once from resources, loaded from the saved file through the
     * manager, or left to a manager that is already busy. Colors come from the theme until
     * onToolbarSwatchReady supplies others.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio579888_activity_title);
        View v = null;
        // The controls layout is inflated into the stub, and NO_ID keeps the inflated layout's own
        // ids. If inflation yields nothing, the stub is hidden and the later lookups find no
        // buttons.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId is looked up once and reused by the share fallbacks.
        if (this.stationId == -1) {
            this.stationId = AppInfo.getAppId(this);
        }
        // Whether a track info dialog was showing or being prepared before a restart
        boolean restoringTrackInfo;
        // Restores state written by onSaveInstanceState under matching keys. Renaming a key on
        // only one side loses that value after a restart.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a fetch was under way, which counts as restoring track info
            // even if the dialog itself had not yet been shown.
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied through setTrackTitleText so the view shows it after
            // recreation.
            if (statusText != null) setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the
            // track again.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // arrives at the receivers registered in onStart.
        boolean usePlaylistManager = Audio579888_PlaylistManager.isLoadingOrExpanding(this);
        if (!usePlaylistManager) {
            // Playlist.isExpandable inspects the types and files arrays. A non-expandable playlist
            // is built synchronously from the four resource arrays and shown immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio579888_track_types,
                    R.array.Audio579888_track_files);
            if (playlistExpandable == false) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio579888/playlist_11";
                expander = expander.fromResources(this,
                        R.array.Audio579888_track_files,
                        R.array.Audio579888_track_titles,
                        R.array.Audio579888_track_descriptions,
                        R.array.Audio579888_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            } else {
                // Expandable playlists get the refresh item in the options menu.
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; it fits in an int and is
                // widened to long by loadPlaylistFromFile.
                long maxSaveAge = 24 * 60 * 60 * 1000;
                // When restoring a shown or pending track info dialog, load whatever
                // playlist was saved, no matter its age.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxSaveAge = 0;
                }
                loadPlaylistFromFile(maxSaveAge);
            }
        } else {
            // On a fresh launch with the manager busy, expandability is computed here because no
            // saved state supplies it; after a restart it comes from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio579888_track_types,
                        R.array.Audio579888_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows its progress now, or as soon as the menu exists.
            if (Audio579888_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // The initial tint comes from the theme, since -1 selects the theme color.
        applyColorTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info view is inflated here but filled in
     * onPrepareDialog, which runs before every show. OK and cancel both clear showingTrackInfo, so
     * a restart does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                // An indeterminate progress dialog whose cancellation stops the running fetch.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener gettingTrackInfoListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task that is getting track info, if any
                        if (infoTask != null) {
                            // cancel(true) may interrupt the task's thread. The item is then
                            // cleared and the dialog removed so a later request starts fresh; with
                            // no task running, cancelling only closes the dialog.
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(gettingTrackInfoListener);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins or removes the share item, keeps the refresh item only when needRefreshAction is set,
     * and shows any progress requested before the menu existed. It then defers to the superclass's
     * three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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
            // Store a reference to the refresh item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running info fetch and stops the blinker. Clearing audioService means later
     * callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Repeat items apply only when there is a playlist. Shuffle items always apply but leave
     * handled false, so the item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first so the rebuilt list returns to the same row
            // through refreshTrackList, then re-expands the playlist from resources.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio579888");
                handled = true;
                break;
            case R.id.share: {
                String postContent = "";
                // Share prefers the service's now-playing text plus a shareable uri. Without a
                // loaded track it describes the playlist's current item, and the app name is the
                // last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        postContent = getString(R.string.listening_to, trackName);
                    }
                    // Add the playing track's address, if it may be shared
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (postContent.length() > 0) postContent += " ";
                        postContent += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    postContent = describeNowPlaying(audioItem);
                }
                if (postContent.length() == 0) {
                    postContent = AppInfo.getAppName(this, stationId);
                    postContent = getString(R.string.listening_to, postContent);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postContent);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player info each time the screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For track info it fills the five sections from
     * the fields, hiding the heading, line and text of empty ones. For the progress dialog it
     * starts the fetch that ends in showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is true and the view exists, as after
                // showTrackInfoDialog or a restart with a saved dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(text);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean shown = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (shown) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    shown = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (shown) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    shown = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (shown) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    shown = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (shown) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    shown = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (shown) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; an earlier scrollTo would be clamped to the empty content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_INFO: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    // Live streams fetch server metadata unless this url failed before, in which
                    // case the dialog opens with empty info.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            gettingTrackItem = item;
                            StreamMetadataTask.TrackInfoListener callback = new StreamMetadataTask.TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfoDialog(item, info, null);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A stream whose server cannot be reached or gives no status is
                                    // not asked again.
                                    if (code == -3 || code == -1) lastBadHtml = url;
                                }
                            };
                            // The task is kept in infoTask so cancelling the progress dialog can
                            // stop it.
                            StreamMetadataTask task1 = new StreamMetadataTask(callback);
                            infoTask = task1;
                            task1.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfoDialog(item, TrackInfo.empty(), null);
                        }
                    } else {
                        gettingTrackItem = item;
                        DetailsCallback callback = new DetailsCallback() {
                            @Override
                            public void onDetails(MediaInfo info) {
                                showTrackInfoDialog(item, null, info);
                            }
                        };
                        // Bundled assets are read through a file descriptor, while other files and
                        // remote uris go to ChannelLoadTask.
                        if (item.isAsset()) {
                            AssetMetadataTask task1 = new AssetMetadataTask(callback);
                            infoTask = task1;
                            try {
                                String trackFilename = item.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                // Builds the asset path: folder "music" and file "a.mp3" give
                                // "music/a.mp3". A null folder first produces "null/a.mp3", and
                                // the next line replaces that, or an empty folder's result, with
                                // the file name alone.
                                String valueKey = prefix + "/" + trackFilename;
                                if (prefix == null || "".equals(prefix)) valueKey = trackFilename;
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch then clears the fetch state and removes the progress
                                // dialog.
                                task1.execute(new AssetFileDescriptor[]{getAssets().openFd(valueKey)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                gettingTrackItem = null;
                                // removeDialog is posted instead of called directly because this
                                // code runs inside onPrepareDialog for that same dialog.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            ChannelLoadTask task1 = new ChannelLoadTask(callback);
                            infoTask = task1;
                            task1.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item to fetch, the progress dialog is removed right away.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the current shuffle and repeat entries in their submenus; a repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        SubMenu subMenu = null;
        MenuItem subMenuItem = null;
        Playlist.ShuffleMode shuffleModeSetting = null;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleModeSetting = getShuffleMode();
                int checkId = shuffleModeSetting == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(checkId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        Playlist.RepeatMode repeatModeSetting = null;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatModeSetting = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatModeSetting) {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(checkId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage prompt. Only a first grant result of GRANTED sets the sound, using the
     * row saved in pendingItemIndex, and an empty result array counts as refusal. Unknown codes go
     * to the superclass. The pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        permissionRequestCode = PERMISSIONS_REQUEST_NONE;
        pendingItemIndex = -1;
    }

    /**
     * Only manager-backed playlists react here. After an expansion the playlist is expanded again;
     * after a save it is reloaded if it is no older than one day; other statuses leave it as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio579888_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The long literal gives the same one-day limit as onCreate.
                loadPlaylistFromFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Called when the activity is recreated after a configuration change.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll offset is measured from the live
     * view only while the dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only when non-null, because its presence alone marks a fetch in
        // progress after a restart.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or already binding,
     * registers each of the three receivers once, and refreshes the controls. onStop reverses the
     * binding and the registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        String intentAction = null;
        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;
                // The START action brings the service up for binding, and BIND_AUTO_CREATE creates
                // it if needed.
                intentAction = "com.solrivo.audio.action.START";
                Intent intent = new Intent(intentAction, null, this, AudioService.class);
                intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The null checks keep a receiver from being registered twice; onStop unregisters each one
        // and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solrivo.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivo.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivo.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers the AudioServiceReceiver and its intent filters
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solrivo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers the SetRingtoneReceiver and its intent filters
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivo.Audio579888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivo.Audio579888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers the PlaylistManagerReceiver and its intent filters
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before binding completes, this shows the disabled no-track state; onServiceConnected
        // refreshes again.
        refreshPlayerControls();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds, and unregisters the receivers. It also drops views that refreshPlayerControls
     * and setTrackTitleText look up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean savingOrExpanding = Audio579888_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Supplies the layout the base activity inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
