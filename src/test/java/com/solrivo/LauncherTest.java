/*
 * Opens Audio579888 the way its launcher entry does and checks the first screen. There must be
 * three rows titled Chime, Bell and Solrivo Radio in that order, the play button must be shown,
 * and the music controls must sit wholly below the list.
 */
package com.solrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensAudio579888WhichListsItsTracksAboveTheControls() {
        Audio579888 screen = new AppHost().<Audio579888>openFromLauncher("Audio 579888").get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        String[] titles = {"Chime", "Bell", "Solrivo Radio"};
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.audio_title);
            assertEquals(titles[i], title.getText().toString());
        }
        View controls = screen.findViewById(R.id.music_controls);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int[] listAt = new int[2];
        int[] controlsAt = new int[2];
        list.getLocationOnScreen(listAt);
        controls.getLocationOnScreen(controlsAt);
        // Index 1 from getLocationOnScreen is the y position, so the controls' top must be at or
        // below the list's top plus its height.
        assertTrue(controlsAt[1] >= listAt[1] + list.getHeight());
    }
}
