/*
 * Checks the playlist managers behind Audio579970 and one manager that has no screen. Audio579970
 * lists two bundled sounds and then the entries of a remote M3U file fetched from a TestServer on
 * port 47810. The expanded list is saved as Audio579970_playlist.json and reused until it is more
 * than a day old; the age helper fakes that age by rewriting the saved timestamp. Failures arrive
 * as PlaylistManager broadcasts with a STATUS extra, which listen collects under each manager's
 * action prefix.
 */
package com.solrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Two M3U entries: EXTINF -1 marks an entry with no length, 120 a two-minute file, and the
     * title follows the comma.
     */
    private static final String STATION = "#EXTM3U\n#EXTINF:-1,Morning Show\nhttp://localhost:47810/morning\n"
            + "#EXTINF:120,News\nhttp://localhost:47810/news.mp3\n";

    private AppHost host;
    private TestServer server;
    private List<Intent> broadcasts;

    @Before
    public void startHost() {
        host = new AppHost();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void listen(String prefix) {
        // Each manager's broadcast actions begin with its own prefix, so listen records only the
        // given manager's not-loaded and error broadcasts.
        broadcasts = host.listen(prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
    }

    private static String titles(Audio579970 screen) {
        AudioListAdapter list = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        // A null adapter counts as an empty list, so titles returns an empty string.
        for (int i = 0; list != null && i < list.getItemCount(); i++) {
            titles.append(list.getItem(i).title).append(';');
        }
        return titles.toString();
    }

    /**
     * Makes a saved playlist the given number of hours old.
     */
    private void age(String filename, int hours) throws IOException, JSONException {
        File file = host.app.getFileStreamPath(filename);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Hours become milliseconds: 25 hours is 25 × 3,600,000 = 90,000,000 ms before now, and
        // the long literal keeps the product in long arithmetic.
        saved.put("timestamp", System.currentTimeMillis() - hours * 3600000L);
        Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
    }

    private void close(ActivityController<?> screen) {
        screen.pause().stop().destroy();
        host.settle();
    }

    @Test
    public void aPlaylistEntryIsExpandedSavedAndReusedForADay() throws IOException, JSONException {
        server = new TestServer(47810).serve("/station.m3u", "audio/x-mpegurl", STATION.getBytes("UTF-8"));
        ActivityController<Audio579970> screen = host.openFromLauncher("Audio 579970");
        assertEquals("Chime;Bell;Morning Show;News;", titles(screen.get()));
        // The first open fetches station.m3u once and writes the saved playlist.
        assertEquals(1, server.requests.get());
        assertTrue(host.app.getFileStreamPath("Audio579970_playlist.json").exists());
        close(screen);

        screen = host.openFromLauncher("Audio 579970");
        assertEquals("Chime;Bell;Morning Show;News;", titles(screen.get()));
        // Reopening within the day reads the saved file, so the request count stays at 1.
        assertEquals(1, server.requests.get());
        close(screen);

        age("Audio579970_playlist.json", 25);
        screen = host.openFromLauncher("Audio 579970");
        // Once the file is aged 25 hours, opening the screen fetches the playlist again, bringing
        // the count to 2.
        assertEquals(2, server.requests.get());

        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        screen.get().onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item carries an action view; the view is gone after
        // settle, and the refresh made the third fetch.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(3, server.requests.get());
    }

    @Test
    public void entriesWhoseAddressesCarryAQueryAreKept() throws IOException {
        server = new TestServer(47810).serve("/station.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Morning Show\nhttp://localhost:47810/live?show=morning\n".getBytes("UTF-8"));
        // An entry whose address has a query string must still show as a track.
        assertEquals("Chime;Bell;Morning Show;", titles(host.<Audio579970>openFromLauncher("Audio 579970").get()));
    }

    @Test
    public void aPlaylistAddressThatFailsEndsInAnExpandingError() {
        // No server is started here, so the station fetch fails. The manager must report ERROR
        // with status ERROR_EXPANDING, the list stays empty, and next shows the no-playlist toast.
        listen("com.solrivo.Audio579970.PlaylistManager.");
        Audio579970 screen = host.<Audio579970>openFromLauncher("Audio 579970").get();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.solrivo.Audio579970.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS"));
        assertEquals("", titles(screen));
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aManagerWithoutAScreenAnswersALoadWithItsOwnBroadcast() {
        // This manager has no screen. A LOAD for a file that was never written must be answered
        // with PLAYLIST_NOT_LOADED and NOT_FOUND under the manager's own prefix.
        String prefix = "com.solrivo.Audioplayer_1577528103_cd9b83d6a9.PlaylistManager.";
        listen(prefix);
        Intent load = new Intent(prefix + "action.LOAD", null, host.app, Audioplayer_1577528103_cd9b83d6a9_PlaylistManager.class);
        load.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "Audioplayer_1577528103_cd9b83d6a9_playlist.json");
        host.deliver(load);
        host.settle();
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra("com.solrivo.PlaylistManager.extra.STATUS"));
    }
}
