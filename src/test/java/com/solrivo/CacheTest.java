/*
 * Exercises AudioCacheService through intents under Robolectric. Each test builds a DOWNLOAD,
 * DELETE or SAVE_CACHE intent, delivers it through AppHost and calls settle, then reads the last
 * broadcast the cache sent from the reports list. A local TestServer serves a small WAV body and
 * an HTML page, so downloads can succeed or fail. Its request count shows whether a second
 * download reached the network. The before method starts the server, then the service, then the
 * broadcast listener, and the after method stops the server.
 */
package com.solrivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Body served as /track.wav; the download test compares the stored file byte for byte against
     * it.
     */
    private static final byte[] SOUND = "RIFF-a-small-sound".getBytes();

    private AppHost host;
    private TestServer server;
    private AudioCacheService cache;
    private List<Intent> reports;

    @Before
    public void startCache() throws IOException {
        // Tests build every address through server.url rather than a fixed port. The HTML page
        // gives the failure test a response that is not audio.
        server = new TestServer(0).serve("/track.wav", "audio/wav", SOUND)
                .serve("/page.html", "text/html", "<html></html>".getBytes());
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // All four outcome broadcasts land in one list, in arrival order, so lastReport can check
        // which kind of outcome came last.
        reports = host.listen("com.solrivo.AudioCache.broadcast.DOWNLOADED",
                "com.solrivo.AudioCache.broadcast.ALREADY_IN_CACHE", "com.solrivo.AudioCache.broadcast.DELETED",
                "com.solrivo.AudioCache.broadcast.ERROR");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sends the intent the screens' context menu sends.
     */
    private Intent send(String action, String uri) {
        // An explicit intent to AudioCacheService: the action prefix plus DOWNLOAD or DELETE forms
        // the full action, and the source address goes in FROM_URI.
        Intent intent = new Intent("com.solrivo.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra("com.solrivo.extra.FROM_URI", uri);
        return intent;
    }

    private Intent lastReport(String report) {
        // Only the most recent broadcast is checked; with no broadcast at all, get(-1) throws
        // before the assertion runs.
        Intent last = reports.get(reports.size() - 1);
        assertEquals("com.solrivo.AudioCache.broadcast." + report, last.getAction());
        return last;
    }

    @Test
    public void aDownloadIsStoredAndReportedOnceAndTheNotificationGoesAway() throws IOException {
        String uri = server.url("/track.wav");
        host.deliver(send("DOWNLOAD", uri));
        host.settle();
        File stored = new File(lastReport("DOWNLOADED").getStringExtra("com.solrivo.extra.TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(stored.toPath()));
        assertTrue(cache.isItemCached(uri));
        // isForegroundStopped confirms the service left the foreground once the download finished.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second download of the same address must answer ALREADY_IN_CACHE with the same stored
        // path. The request count staying at 1 shows no second fetch was made.
        host.deliver(send("DOWNLOAD", uri));
        host.settle();
        assertEquals(stored.getPath(), lastReport("ALREADY_IN_CACHE").getStringExtra("com.solrivo.extra.TO_PATH"));
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadWithAutoplaySendsItsIntentOnceStored() {
        Intent play = new Intent("com.solrivo.audio.action.PLAY", null, host.app, AudioService.class);
        Intent download = send("DOWNLOAD", server.url("/track.wav"));
        // AUTOPLAY with a PendingIntent for AudioService's PLAY action: after DOWNLOADED, the last
        // intent host.delivered recorded must be that PLAY.
        download.putExtra("com.solrivo.extra.AUTOPLAY", true);
        download.putExtra("com.solrivo.extra.AUTOPLAY_INTENT",
                PendingIntent.getService(host.app, IdGenerator.next(), play, PendingIntent.FLAG_IMMUTABLE));
        host.deliver(download);
        host.settle();
        lastReport("DOWNLOADED");
        assertEquals("com.solrivo.audio.action.PLAY", host.delivered.get(host.delivered.size() - 1).getAction());
    }

    @Test
    public void aDeletedTrackIsGoneFromTheSavedCacheToo() {
        String uri = server.url("/track.wav");
        // Selecting audio_cache.dat first ties the entry to that file, which SAVE_CACHE later
        // writes and the restarted service reads back.
        cache.selectCache("audio_cache.dat");
        host.deliver(send("DOWNLOAD", uri));
        host.settle();
        File stored = new File(lastReport("DOWNLOADED").getStringExtra("com.solrivo.extra.TO_PATH"));
        host.deliver(send("DELETE", uri));
        host.settle();
        assertEquals(stored.getPath(), lastReport("DELETED").getStringExtra("com.solrivo.extra.TO_PATH"));
        assertFalse(stored.exists());
        Intent save = new Intent("com.solrivo.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        host.deliver(save);
        host.settle();

        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // A second service instance is built outside AppHost and reads the saved cache on its own.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.selectCache("audio_cache.dat");
        host.settle();
        // The saved map still knows the address, through hasCacheItem, but isItemCached is false
        // because the file was deleted before the save.
        assertTrue(restarted.hasCacheItem(uri));
        assertFalse(restarted.isItemCached(uri));
    }

    @Test
    public void anOldScreenCacheIsMergedIntoTheSharedOneAndDeleted() throws IOException {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        old.setFileName("http://localhost/old.wav", "old.wav");
        old.setCached("http://localhost/old.wav", true);
        // The old per-screen cache is written as Audio579888_cache.dat in the app's file
        // directory, in the format AudioCacheMap writes.
        File oldFile = host.app.getFileStreamPath("Audio579888_cache.dat");
        old.write(oldFile);

        cache.selectCache("audio_cache.dat");
        host.settle();
        // Loading the old file after the shared cache is selected must merge its entry into the
        // shared cache and delete the old file.
        cache.loadCache("Audio579888_cache.dat");
        host.settle();
        assertTrue(cache.isItemCached("http://localhost/old.wav"));
        assertFalse(oldFile.exists());
    }

    @Test
    public void aFailedDownloadReportsItsMessageAndCachesNothing() {
        // Two failures: a path the server was never told to serve, and one that answers text/html.
        // Each must broadcast ERROR with a non-empty message, cache nothing and leave the
        // foreground.
        for (String path : new String[]{"/missing.wav", "/page.html"}) {
            String uri = server.url(path);
            host.deliver(send("DOWNLOAD", uri));
            host.settle();
            assertTrue(lastReport("ERROR").getStringExtra("com.solrivo.extra.ERROR_MESSAGE").length() > 0);
            assertFalse(cache.isItemCached(uri));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }
}
