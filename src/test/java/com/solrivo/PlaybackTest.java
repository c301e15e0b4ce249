/*
 * Drives playback in Audio579888 through its views and checks AudioService two ways, through its
 * getters and through the STATE_CHANGED broadcasts it sends. Each helper acts on the screen and
 * then calls settle before any assertion. states turns the recorded broadcasts into a string such
 * as [Preparing, Playing], so a test checks the whole sequence of states and not only the last
 * one. playFor advances the main looper's clock, which lets a track reach its end without real
 * waiting.
 */
package com.solrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private ActivityController<Audio579888> controller;
    private Audio579888 screen;
    private List<Intent> stateChanges;

    @Before
    public void openScreen() {
        host = new AppHost();
        controller = host.openFromLauncher("Audio 579888");
        screen = controller.get();
        stateChanges = host.listen("com.solrivo.broadcast.STATE_CHANGED");
    }

    private String states() {
        List<String> states = new ArrayList<String>();
        for (Intent change : stateChanges) {
            // Reads the STATE extra of each broadcast in arrival order, and List.toString joins
            // them as [a, b].
            states.add(change.getStringExtra("com.solrivo.extra.STATE"));
        }
        return states.toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        host.settle();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void playFor(long millis) {
        // idleFor moves Robolectric's main-looper clock forward by the given time and runs
        // whatever falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsPauseResumeSkipSeekAndStop() {
        tapRow(1);
        // Row 1 is the second track, Bell. The service must pass through Preparing before Playing.
        assertEquals("[Preparing, Playing]", states());
        assertEquals("Bell", title());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertEquals("[Preparing, Playing, Paused, Playing]", states());
        assertEquals("Bell", host.audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser set to true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.settle();
        // The position is in milliseconds: 500 ms shows as 0:00 because it is under a second,
        // while the track's total shows as 0:01.
        assertEquals(500, host.audioService.getPosition());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

        tap(R.id.next);
        assertEquals("Solrivo Radio", title());
        // Solrivo Radio is the live stream, and the service reports its duration as -1.
        assertEquals(-1, host.audioService.getDuration());
        tap(R.id.prev);
        assertEquals("Bell", title());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After stop, play is offered again and the title field is cleared to an empty string.
        assertEquals("", title());
    }

    @Test
    public void playPressedFirstStartsAtTheFirstTrackAndResumesIt() {
        // With no track chosen yet, play starts the first row, Chime.
        tap(R.id.play);
        assertEquals("[Preparing, Playing]", states());
        assertEquals("Chime", title());
        tap(R.id.pause);
        tap(R.id.play);
        assertEquals("[Preparing, Playing, Paused, Playing]", states());
        assertEquals("Chime", host.audioService.getCurrentItem().title);
    }

    @Test
    public void aTrackTheLaunchAsksForPlaysOnceAndGoesOnWhenTheScreenTurns() {
        // The launcher-opened screen is torn down so that only the screen launched with
        // AutoPlayTrack 1 is running.
        controller.pause().stop().destroy();
        Intent launch = new Intent(host.app, Audio579888.class).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Audio579888.class, launch).setup();
        host.settle();
        assertEquals("[Preparing, Playing]", states());
        assertEquals("Bell", host.audioService.getCurrentItem().title);
        // recreate rebuilds the activity as a rotation would; the states staying at [Preparing,
        // Playing] shows the launch extra does not start Bell a second time.
        controller.recreate();
        host.settle();
        assertEquals("[Preparing, Playing]", states());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        // Each tap on the repeat indicator steps the mode: from the starting mode to ONE_TRACK,
        // then ALL_TRACKS, then OFF, as the assertion after each tap shows.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        tapRow(0);
        // Under ONE_TRACK, when Chime ends it plays again instead of moving on.
        playFor(1100);
        assertEquals("Chime", title());
        assertTrue(host.audioService.isPlaying());

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // Under ALL_TRACKS, the end of the last row, index 2, wraps round to the first row, Chime.
        tapRow(2);
        playFor(1100);
        assertEquals("Chime", title());

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        // Under OFF, the end of the last row stops the service.
        tapRow(2);
        playFor(1100);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void repeatAndShuffleModesSurviveTheScreensRestart() {
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // The screen is fully destroyed and opened again; the modes read after a new track tap
        // must be the ones set before, so they outlive the activity.
        controller.pause().stop().destroy();

        screen = host.<Audio579888>openFromLauncher("Audio 579888").get();
        tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // The shuffle_mode_off menu item sets the mode back to SEQUENTIAL.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInAnErrorShownAsTheTitle() {
        // Registers an IOException with ShadowMediaPlayer for the stream's address, so setting
        // that data source fails. Tapping row 2 must then end stopped, with the error text as the
        // title and no pause button showing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:47810/stream"),
                new IOException("Connection refused"));
        tapRow(2);
        assertTrue(host.audioService.isStopped());
        assertEquals("Unable to play Solrivo Radio", title());
        assertFalse(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }
}
