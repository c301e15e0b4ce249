/*
 * Checks the track-info dialog of the Audio 579888 screen, opened by long-pressing a row and
 * clicking the first context-menu item. Row 0 is a bundled sound and row 2 a live stream.
 * serveStatus starts a server only in tests that need a status page at /7.html. The text helper
 * reads a dialog field as null when it is hidden, and ScreensTest reuses it.
 */
package com.solrivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private android.app.Activity screen;
    private TestServer server;

    @Before
    public void openScreen() {
        host = new AppHost();
        screen = host.openFromLauncher("Audio 579888").get();
    }

    @After
    public void stopServer() {
        // server stays null in tests that never call serveStatus, so it is stopped only when
        // started.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The stream server of the screen's live-stream entry, answering its status page.
     */
    private void serveStatus(String page) throws IOException {
        server = new TestServer(47810).serve("/7.html", "text/html", page.getBytes("UTF-8"));
    }

    private Dialog showTrackInfo(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        // Item 0 is taken as the track-info entry without checking its title, unlike pick in
        // ScreensTest.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both invisible and gone fields read as null, so a null expectation asserts that the
        // field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aBundledSoundShowsItsTitleAndDescription() {
        Dialog dialog = showTrackInfo(0);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("A short high chime.", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aBundledSoundShowsItsTags() throws IOException {
        // The decoder stand-in knows the tags the sound file holds.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor descriptor, long offset) {
                // Keying by offset means only the chime's data carries the tags. The test looks up
                // that asset's start offset and registers the metadata under "asset@" plus that
                // number.
                return "asset@" + offset;
            }
        });
        DataSource chime = DataSource.toDataSource("asset@"
                + host.app.getAssets().openFd("Audio579888/playlist_11/chime.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Solrivo");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Solrivo Sounds");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Dialog dialog = showTrackInfo(0);
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Solrivo", text(dialog, R.id.artist_text));
        assertEquals("Solrivo Sounds", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
    }

    @Test
    public void aLiveStreamShowsTheStatusItsServerReports() throws IOException {
        // Per the assertions, field 1 (12) gives listeners, 5 (9) unique, 3 (40) peak, 4 (100) max
        // and 6 (128) bitrate. Everything after the sixth comma, its own comma included, becomes
        // the line under the title.
        serveStatus("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        Dialog dialog = showTrackInfo(2);
        // The dialog joins lines with the platform separator, so the expected text is built the
        // same way.
        String separator = System.getProperty("line.separator");
        assertEquals("Solrivo Radio" + separator + separator + "Artist - Song, live", text(dialog, R.id.title_text));
        assertEquals("Status: online" + separator + "Listeners: 12 (9 unique)" + separator + "Peak listeners: 40"
                + separator + "Max listeners: 100" + separator + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusShowsTitleAndDescriptionAlone() throws IOException {
        // No server is running yet here, so no status is shown.
        Dialog dialog = showTrackInfo(2);
        assertEquals("Solrivo Radio", text(dialog, R.id.title_text));
        assertEquals("The live station stream.", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));

        // Once a stream's status has been found missing, a reply served afterwards does not change
        // what the reopened dialog's title shows.
        serveStatus("ICY 200 OK");
        dialog.dismiss();
        dialog = showTrackInfo(2);
        assertEquals("Solrivo Radio", text(dialog, R.id.title_text));
    }
}
