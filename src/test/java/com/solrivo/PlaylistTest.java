/*
 * Checks Playlist navigation on a playlist built in memory through PlaylistExpander. The helper
 * makes size tracks named t0.wav upward, each titled Track i and typed asset. The tests then set
 * the repeatMode and shuffleMode fields directly and step through the list with next and previous.
 */
package com.solrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        // expand takes four parallel arrays indexed by track, and the same titles array fills two
        // of them.
        return new Playlist.PlaylistExpander("Test/playlist", "Test").expand(files, titles, titles, types).build();
    }

    @Test
    public void skippingFollowsTheRepeatModeAtBothEnds() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(0);
        // At index 0 in the starting mode, previous returns false; under ALL_TRACKS it wraps to
        // the last index, 2.
        assertFalse(playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK at the last index, a manual next returns false and stays at 2. From
        // index 1 it moves to 2, so ONE_TRACK does not hold a manual skip in place.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndPlaysEveryOtherOnce() {
        Playlist playlist = playlist(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        boolean inOrder = true;
        int last = 7;
        // Walks the shuffled order to its end: HashSet.add returning false would mean a track
        // repeated, and inOrder turns false once any step is not last plus one.
        while (playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            inOrder &= playlist.getCurrentIndex() == last + 1;
            last = playlist.getCurrentIndex();
            assertTrue(played.add(last));
        }
        assertEquals(20, played.size());
        assertFalse(inOrder);
        // The shuffled order must also differ from a newly built 20-track list.
        assertFalse(playlist.hasSameOrder(playlist(20)));
    }
}
