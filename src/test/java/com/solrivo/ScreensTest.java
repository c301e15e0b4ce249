/*
 * Runs one shared set of Robolectric checks against each screen returned by screens(). Before each
 * test, a local HTTP server on port 47810 serves a station playlist and a page that is not a
 * status line. External storage is marked mounted, write permission is granted, and the screen is
 * opened through AppHost by its launcher label. Most tests work the list through long-press
 * context menus via pick, then read the latest dialog, the audio service state or the notification
 * sound setting. The two playlist-manager tests close the screen and then drive that screen's
 * manager service directly, through intents and reflection.
 */
package com.solrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs every screen brought in after Audio579888 shares with it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The {0} label puts the screen name in each test's report; each row becomes one constructor
     * call and one full run of every test.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio579970"},
                {"Audio580950"},
                {"Audio580974"},
                {"Audio591077"},
                {"Audio591083"},
                {"Audio591088"},
                {"Audio591102"},
                {"Audio591106"},
                {"Audio612260"},
                {"Audio612263"},
        });
    }

    /**
     * The screen's class-name prefix, for example Audio579970. It builds the launcher label,
     * resource array names, the manager class, the action prefix and the playlist file name.
     */
    private final String screenName;
    private AppHost host;
    private TestServer server;
    private ActivityController<android.app.Activity> controller;
    private android.app.Activity screen;

    public ScreensTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void openScreen() throws IOException {
        // The playlist entry points back at this same server, and the /7.html page body is plain
        // text rather than a status line, which aStreamWithoutStatusIsNotAskedAgain depends on.
        server = new TestServer(47810).serve("/station.m3u", "audio/x-mpegurl",
                "#EXTINF:-1,Morning Show\nhttp://localhost:47810/morning\n".getBytes("UTF-8"))
                .serve("/7.html", "text/html", "Not a status line".getBytes("UTF-8"));
        // Storage state and write permission are set before the screen opens, so they are already
        // in place when it starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher label is the class name with a space after Audio: Audio579970 becomes
        // "Audio 579970".
        controller = host.openFromLauncher(screenName.replace("Audio", "Audio "));
        screen = controller.get();
    }

    @After
    public void stopServer() {
        // Stopping here frees port 47810, because the next test or parameter run binds it again.
        server.stop();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Long-presses the row and picks the context-menu item with the title; the first row is a
     * bundled sound, the third a live stream.
     */
    private void pick(int row, String title) {
        // getChildAt counts laid-out children, so the row must be on screen.
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every item whose text equals the title is clicked; if no item matches, nothing is
        // clicked.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Settling runs pending work, so the chosen action's effects are visible to the caller's
        // assertions.
        host.settle();
    }

    @Test
    public void listsItsTracksAndPlaysAndPausesOne() {
        assertEquals("Chime", ((TextView) list().getChildAt(0).findViewById(R.id.audio_title)).getText().toString());
        list().getChildAt(0).performClick();
        host.settle();
        // Clicking a row reaches the AudioService held by host, and the now-playing title follows
        // the clicked row.
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Chime", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
    }

    @Test
    public void showsTrackInfoOfABundledSound() {
        // The decoder stand-in reads these tags from every bundled sound.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor descriptor, long offset) {
                // Every descriptor maps to the same key, so the metadata added below answers for
                // any bundled sound, whatever its file offset.
                return "bundled sound";
            }
        });
        DataSource sound = DataSource.toDataSource("bundled sound");
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Solrivo");
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Solrivo Sounds");
        ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        pick(0, "Track info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Chime"));
        assertEquals("A short high chime.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // TrackInfoTest.text gives null for a hidden view, so a hidden tag field fails these
        // equalities.
        assertEquals("Solrivo", TrackInfoTest.text(info, R.id.artist_text));
        assertEquals("Solrivo Sounds", TrackInfoTest.text(info, R.id.album_text));
        assertEquals("2020", TrackInfoTest.text(info, R.id.year_text));
    }

    @Test
    public void aStreamWithoutStatusIsNotAskedAgain() {
        // The title is read from the row so that the check does not hard-code each screen's stream
        // name.
        String stream = ((TextView) list().getChildAt(2).findViewById(R.id.audio_title)).getText().toString();
        pick(2, "Track info");
        // This is the request count after the first dialog; the second opening must add none, so
        // the status is asked for only once.
        int asked = server.requests.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(stream, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Dismissing first makes the next long-press menu the latest dialog.
        info.dismiss();
        pick(2, "Track info");
        assertEquals(asked, server.requests.get());
    }

    @Test
    public void setsABundledSoundAsTheNotificationSound() {
        pick(0, "Set as notification sound");
        // A non-null URI shows that the system notification sound setting was written.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * The screen hands the manager its seed through the manager's static setter.
     */
    private void seed(Class<?> manager) throws ReflectiveOperationException {
        // Every static method taking exactly one Playlist is called, each with a playlist built
        // from screenName + "/playlist". A manager that has no such method gets no seed.
        for (Method setter : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(setter.getModifiers()) && Arrays.equals(setter.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                setter.setAccessible(true);
                setter.invoke(null, new Playlist.PlaylistExpander(screenName + "/playlist", null).build());
            }
        }
    }

    @Test
    public void itsPlaylistManagerAnswersLoadExpandAndSave() throws ReflectiveOperationException {
        // The screen is closed and its pending work run before listening starts.
        controller.pause().stop().destroy();
        host.settle();
        String prefix = "com.solrivo." + screenName + ".PlaylistManager.";
        // The class name joins the package, the screen name and _PlaylistManager, for example
        // com.solrivo.Audio579970_PlaylistManager. Actions and broadcasts use the dotted prefix
        // instead.
        Class<?> manager = Class.forName("com.solrivo." + screenName + "_PlaylistManager");
        List<Intent> broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        seed(manager);
        String file = screenName + "_playlist.json";
        Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // FILES becomes Audio579970_track_files and TRACK_TYPES becomes
            // Audio579970_track_types. getIdentifier returns 0 when no array has that name.
            String name = screenName + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            expand.putExtra("com.solrivo.PlaylistManager.extra." + array + "_RES_ID",
                    host.app.getResources().getIdentifier(name, "array", host.app.getPackageName()));
        }
        expand.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", file);
        // Saving after expanding is why PLAYLIST_SAVED directly follows PLAYLIST_EXPANDED in the
        // expected list.
        expand.putExtra("com.solrivo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Intent load = new Intent(prefix + "action.LOAD", null, host.app, manager);
        load.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", file);
        Intent save = new Intent(prefix + "action.SAVE", null, host.app, manager);
        save.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", file);
        // Each intent is settled before the next is sent, so the expected order is expand, its
        // save, load, then save.
        for (Intent intent : new Intent[]{expand, load, save}) {
            host.deliver(intent);
            host.settle();
        }
        List<String> answers = new ArrayList<String>();
        for (Intent answer : broadcasts) {
            // Stripping the prefix keeps the expected string the same for every screen.
            answers.add(answer.getAction().substring(prefix.length()));
        }
        // ERROR is listened for but is absent from the expectation, so any error broadcast fails
        // the test.
        assertEquals("[broadcast.PLAYLIST_EXPANDED, broadcast.PLAYLIST_SAVED, broadcast.PLAYLIST_LOADED, broadcast.PLAYLIST_SAVED]",
                answers.toString());
    }

    @Test
    public void itsPlaylistManagerReportsAnUnreadableFileAndAnExpandCancelledBeforeItStartsOnce()
            throws ReflectiveOperationException, IOException {
        controller.pause().stop().destroy();
        host.settle();
        String prefix = "com.solrivo." + screenName + ".PlaylistManager.";
        Class<? extends Service> manager = Class.forName("com.solrivo." + screenName + "_PlaylistManager")
                .asSubclass(Service.class);
        List<Intent> broadcasts = host.listen(prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
        // A lone brace makes the file exist while not being valid JSON; mode 0 opens it private.
        OutputStream unreadable = host.app.openFileOutput("unreadable.json", 0);
        unreadable.write("{".getBytes("UTF-8"));
        unreadable.close();
        Intent load = new Intent(prefix + "action.LOAD", null, host.app, manager);
        load.putExtra("com.solrivo.PlaylistManager.extra.FILENAME", "unreadable.json");
        host.deliver(load);

        // The cancel reaches the manager while the expand still waits in its queue.
        seed(manager);
        Intent cancel = new Intent(prefix + "action.CANCEL", null, host.app, manager);
        // The service is built and started by hand with the cancel, so the cancel is received
        // before any expand is handled.
        Service service = Robolectric.buildService(manager, cancel).create().get();
        service.onStartCommand(cancel, 0, 1);
        Method handler = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handler.setAccessible(true);
        // Calling onHandleIntent directly runs the queued expand after the cancel has arrived.
        handler.invoke(service, new Intent(prefix + "action.EXPAND", null, host.app, manager));
        host.settle();
        List<String> answers = new ArrayList<String>();
        for (Intent answer : broadcasts) {
            answers.add(answer.getAction().substring(prefix.length()) + " "
                    + answer.getStringExtra("com.solrivo.PlaylistManager.extra.STATUS"));
        }
        // There is exactly one answer for each: the load reports ERROR_LOADING and the expand
        // reports CANCELLED_EXPANDING.
        assertEquals("[broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING, broadcast.ERROR CANCELLED_EXPANDING]",
                answers.toString());
    }
}
