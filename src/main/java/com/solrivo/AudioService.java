/*
 * Background playback service that owns one MediaPlayer at a time and a Playlist. Commands arrive
 * as start intents, handled in onStartCommand; PLAY may first ask a playlist manager to load the
 * playlist and then wait for onPlaylistLoaded. Each track goes through prepareCurrentTrack,
 * asynchronous preparation and onPrepared. Every state change goes through setState, which mirrors
 * it into the playlist, broadcasts it and drives the one-second position updates. Completion asks
 * the playlist for the next track, and errors end in fail().
 */
package com.solrivo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. Screens bind it, send it the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in the STATE extra, so the names are part of the protocol.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.solrivo.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.solrivo.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.solrivo.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.solrivo.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.solrivo.audio.action.NEXT";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * Set in onCreate and cleared in onDestroy. The static hooks read it from any thread and post
     * their work to the main-thread handler, so their changes run on the main thread along with
     * the service's other work.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next prepared track starts, in milliseconds; reset once it has started.
     */
    public int startPosition;

    /**
     * Where a stopped track left off: stop() records these fields, and onPrepared() uses them when
     * auto-resume is on and the same track is prepared again.
     */
    private boolean autoResume;
    private AudioItem resumeItem;
    private int resumePosition;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * A PLAY that is waiting for its playlist to load: the id it asked for and the track to play
     * once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every second while Playing. setState() cancels it on each change and restarts
     * it only for Playing, so at most one chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * A playlist manager loaded a playlist. The service plays it when a PLAY was waiting for it,
     * and takes it in place of its own copy, on the same track, when it holds that playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * A playlist manager expanded the screen's seed playlist; where the service holds that
     * playlist it takes the seed's repeat and shuffle modes.
     */
    static void onPlaylistExpanded(final Playlist seed) {
        final AudioService service = runningService;
        if (service != null && seed != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (seed.isSamePlaylist(service.playlist)) {
                        service.playlist.repeatMode = seed.repeatMode;
                        service.playlist.shuffleMode = seed.shuffleMode;
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean hasTrack() {
        // A track is held only while the state is not Stopped; after a stop or a failure there is
        // no track, even though currentItem still holds the last one.
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True while the current track comes over the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        // The player is queried only in Playing or Paused, the states reached after preparation;
        // while Preparing or stopped, -1 is returned.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The length in milliseconds, or -1 when unknown; a live stream has none.
     */
    public int getDuration() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                && !currentItem.type.isLiveStream()) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int millis) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
            // The target is broadcast at once rather than read back from the player, which may
            // still be seeking.
            broadcastPosition(millis);
        }
    }

    /**
     * With auto-resume on, a track played again starts where it was stopped instead of at
     * startPosition.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra, the playlist's current index is used, or 0 when there
            // is no playlist.
            int trackIndex = intent.getIntExtra("com.solrivo.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra("com.solrivo.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.solrivo.extra.PLAYLIST_LOAD_INTENT");
            // A load is requested only when an id and a load intent are both given and the
            // playlist held here differs from that id; otherwise the held playlist is played
            // directly.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here yet: its manager loads it and hands it over through
                // onPlaylistLoaded, which then plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request, so nothing plays, and a later
                    // onPlaylistLoaded for that id is handled as an ordinary load.
                    pendingPlaylistId = null;
                }
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A new track is prepared only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                prepareCurrentTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepareCurrentTrack();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int start = startPosition;
        // Example: startPosition 30000 with auto-resume off seeks to 30 s. With auto-resume on and
        // the same track stopped at 12000, it seeks to 12 s instead. startPosition is cleared
        // either way, so it applies to one track only.
        if (autoResume && AudioItem.areSame(resumeItem, currentItem)) {
            start = resumePosition;
        }
        startPosition = 0;
        if (start > 0) {
            mediaPlayer.seekTo(start);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist decides what follows: the same track for ONE_TRACK, the next
     * one, the first again for ALL_TRACKS, or nothing, which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            prepareCurrentTrack();
        } else {
            stop();
            // stop() saved the finished track's end position as the resume point; clearing it
            // stops a replay from starting at the end.
            resumeItem = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void takeLoadedPlaylist(Playlist loaded) {
        // Example: a PLAY for id P at index 3 is pending; when P arrives, it replaces the held
        // playlist and track 3 plays. Another copy of the held playlist only takes over the
        // current track and player state, without restarting playback. A playlist that matches
        // neither case is ignored.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.isSamePlaylist(playlist) && loaded != playlist) {
            loaded.setCurrentIndex(currentItem != null ? loaded.indexOf(currentItem) : playlist.getCurrentIndex());
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    /**
     * Plays the track at the index; the paused current track resumes instead. -1, a screen's
     * playlist with no current track, starts at the first track in play order.
     */
    private void play(int trackIndex) {
        // The first track is chosen by clearing the current index and asking the playlist to
        // advance, so the playlist's own ordering decides. When it finds no track, the index check
        // below returns.
        if (trackIndex == -1 && playlist != null) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            trackIndex = playlist.getCurrentIndex();
        }
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Resuming keeps the prepared player and its position; any other index, or no player,
        // prepares the track from scratch.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(trackIndex) && player != null) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        prepareCurrentTrack();
    }

    private void prepareCurrentTrack() {
        // The old player is released first, so only one MediaPlayer exists at a time; listeners
        // get TRACK_CHANGED before the new player is prepared.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // An untitled track shows its address as the now-playing text.
        setNowPlayingText(TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title);
        broadcast(new Intent("com.solrivo.broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // The state stays Preparing until onPrepared moves it to Playing; getPosition and
            // seekTo ignore the player meanwhile.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The resume point is taken only from a prepared player; stopping while Preparing keeps
        // the previous one.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            resumeItem = currentItem;
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; while screens stay bound, it keeps running until they
        // unbind.
        stopSelf();
    }

    /**
     * The track could not be prepared or played: the service stops and reports it.
     */
    private void fail() {
        // Unlike stop(), this keeps no resume point and does not call stopSelf. The ERROR
        // broadcast carries a message built from the track title, or from an empty title when
        // there is no track.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent("com.solrivo.broadcast.ERROR");
        intent.putExtra("com.solrivo.extra.ERROR_MESSAGE", getString(R.string.error_playing_track,
                currentItem != null ? currentItem.title : ""));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist so the list adapter can mark the current
            // row.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.solrivo.broadcast.STATE_CHANGED");
        intent.putExtra("com.solrivo.extra.STATE", newState.name());
        intent.putExtra("com.solrivo.extra.PLAYER_TYPE", 0);
        broadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.solrivo.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.solrivo.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastPosition(int millis) {
        Intent intent = new Intent("com.solrivo.broadcast.POSITION_CHANGED");
        intent.putExtra("com.solrivo.extra.SEEK_POSITION", millis);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
