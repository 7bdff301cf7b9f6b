/*
 * Drives the audio cache end to end under Robolectric. Each test uses a local WebServer and a
 * three-row playlist written by Host, and records every AudioCache broadcast's last action word in
 * heard. Tests either pick context-menu entries on rows or start AudioCacheService with action
 * intents through send. They then wait with host.until or host.settle before checking cache items,
 * row status text, the download notification and the map file on disk. Setting server.hold keeps a
 * download in DOWNLOADING until the test counts the latch down, which gives states in the middle
 * of a download a window to be checked.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Prefix of the extras built in send, for example FROM_URI becomes this prefix plus FROM_URI.
     */
    private static final String EXTRA = "com.dj.gededawa.laguremixoffline.extra.";
    /**
     * The served song is 204800 zero bytes; a finished download must have exactly this file
     * length.
     */
    private static final byte[] SONG = new byte[200 * 1024];

    private Host host;
    private WebServer server;
    private String songUrl;
    /**
     * Holds action suffixes only, for example an action ending in ".broadcast.SAVED" is stored as
     * "SAVED".
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // page.mp3 is served as text/html, which faultsEndInErrors expects to end in ERROR.
        server = new WebServer().serve("/song.mp3", "audio/mpeg", SONG).serve("/page.mp3", "text/html", "<html/>".getBytes(StandardCharsets.UTF_8));
        songUrl = server.url("/song.mp3");
        // Row order matters to every test: row 0 is the url song, row 1 the asset track1.mp3, row
        // 2 the HTML page.
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID,
                new String[]{songUrl, "Song", "url"}, new String[]{"track1.mp3", "One", "asset"}, new String[]{server.url("/page.mp3"), "Page", "url"});
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            filter.addAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast." + b);
        }
        // An intent carrying categories matches only a filter that lists all of them, so DEFAULT
        // is added to hear broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Launches a fresh activity, opens row's context menu and clicks the entry whose title is
     * entry.
     */
    private Audio591874 launchAndChoose(int row, String entry) throws Exception {
        Audio591874 activity = host.launch(null).get();
        PlayerScreenTest.openContextMenu(activity, row);
        PlayerScreenTest.clickEntry(entry);
        return activity;
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadStoresTheFileAndSavesTheMap() throws Exception {
        // The notification with progress above 0 proves bytes arrived, while the held latch keeps
        // the download unfinished.
        server.hold = new CountDownLatch(1);
        Audio591874 activity = launchAndChoose(0, "Download");
        host.until(() -> shadowOf(notifications()).getNotification(R.id.audio_download_notification) != null
                && shadowOf(shadowOf(notifications()).getNotification(R.id.audio_download_notification)).getProgress() > 0);
        assertEquals(CacheItem.Status.DOWNLOADING, cache().getItem(songUrl).status);
        assertEquals("DOWNLOADING", Host.rowText(activity, 0, R.id.row_status));
        // A save in the middle of the download must leave the download and its notification alone.
        host.app.startService(new Intent("com.dj.gededawa.laguremixoffline.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.until(() -> heard.contains("SAVED"));
        assertNotNull("a save leaves the download's notification up", shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        server.hold.countDown();
        host.settle();
        assertEquals("DOWNLOADED", Host.rowText(activity, 0, R.id.row_status));
        File file = new File(cache().getFilePath(songUrl));
        assertEquals(SONG.length, file.length());
        // Looking up the path by url and by the item's stored file name must give the same file.
        assertEquals(cache().getFilePath(songUrl), cache().getFilePath(cache().getItem(songUrl).fileName));
        assertTrue(cache().getItem(songUrl).downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(songUrl).status);
        assertTrue(heard.contains("DOWNLOADED"));
        assertNull("the notification went away", shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // Reads the shared map from disk, not memory, so this proves the finished download was
        // saved.
        assertTrue(AudioCacheLoader.readMap(host.app, CacheSettings.SHARED_CACHE_FILENAME).isCached(songUrl));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        launchAndChoose(0, "Download and play");
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(cache().getItem(songUrl).downloaded);
        assertTrue(player.isPlaying());
        assertEquals(songUrl, player.getCurrentItem().uri);
        // Playback after Download and play comes from the cached file, not a stream.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        server.hold = new CountDownLatch(1);
        Audio591874 activity = launchAndChoose(0, "Download");
        // Cancel is only offered once the item is DOWNLOADING, so the test waits for that first.
        host.until(() -> cache().getItem(songUrl).status == CacheItem.Status.DOWNLOADING);
        PlayerScreenTest.openContextMenu(activity, 0);
        PlayerScreenTest.clickEntry("Cancel download");
        host.until(() -> cache().getItem(songUrl).status == CacheItem.Status.CANCELLED);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertFalse(new File(cache().getFilePath(songUrl)).exists());
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(cache().getFilePath(songUrl) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        Audio591874 activity = launchAndChoose(0, "Download");
        host.settle();
        File file = new File(cache().getFilePath(songUrl));
        assertTrue(file.exists());
        PlayerScreenTest.openContextMenu(activity, 0);
        PlayerScreenTest.clickEntry("Delete download");
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache().getItem(songUrl).downloaded);
        // After a delete the item drops back to READY rather than NONE, and the row shows READY.
        assertEquals(CacheItem.Status.READY, cache().getItem(songUrl).status);
        assertEquals("READY", Host.rowText(activity, 0, R.id.row_status));
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void playPauseStopAndRestartEntries() throws Exception {
        Audio591874 activity = launchAndChoose(0, "Play");
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Advances the main looper 4 seconds so playback position moves before the pause.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        PlayerScreenTest.openContextMenu(activity, 0);
        PlayerScreenTest.clickEntry("Pause");
        host.settle();
        assertTrue(player.isPaused());
        // Pausing stores the position in the song's cache item, here at least 4000 ms.
        assertTrue(cache().getItem(songUrl).position >= 4000);
        PlayerScreenTest.openContextMenu(activity, 1);
        PlayerScreenTest.clickEntry("Play");
        host.settle();
        assertEquals("track1.mp3", player.getCurrentItem().uri);
        PlayerScreenTest.openContextMenu(activity, 0);
        PlayerScreenTest.clickEntry("Restart");
        // Checked without settling: Restart resets the stored position at once.
        assertEquals(0, cache().getItem(songUrl).position);
        PlayerScreenTest.openContextMenu(activity, 1);
        PlayerScreenTest.clickEntry("Stop");
        host.settle();
        assertTrue(player.isStopped());
        Host.row(activity, 0).performClick();
        host.settle();
        // Because Restart cleared the stored position, a tap on row 0 starts near the beginning,
        // under 500 ms.
        assertTrue(player.getCurrentPosition() < 500);
    }

    @Test
    public void cacheSyncReconcilesStatuses() throws Exception {
        String gone = server.url("/gone.mp3");
        String stale = server.url("/stale.mp3");
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID,
                new String[]{songUrl, "Song", "url"}, new String[]{gone, "Gone", "url"}, new String[]{stale, "Stale", "url"});
        // Seeds the shared map with three cases: a QUEUED item, an item marked downloaded that has
        // no file, and an item left PLAYING while nothing plays.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(songUrl, CacheItem.Status.QUEUED);
        map.setDownloaded(gone, true);
        map.setStatus(stale, CacheItem.Status.PLAYING);
        AudioCacheLoader.writeMap(host.app, CacheSettings.SHARED_CACHE_FILENAME, map);
        Audio591874 activity = host.launch(null).get();
        host.until(() -> cache().getItem(songUrl).downloaded);   // the queued item is downloaded, on the sync's own thread
        host.settle();
        assertFalse(cache().getItem(gone).downloaded);
        // The sync clears the downloaded flag of the item without a file and turns a leftover
        // PLAYING into STOPPED.
        assertEquals(CacheItem.Status.STOPPED, cache().getItem(stale).status);
        Host.row(activity, 0).performClick();
        host.settle();
        cache().setStatus(songUrl, CacheItem.Status.NONE);
        // After the status is forced to NONE, a full lifecycle round from pause through resume
        // must restore PLAYING for the playing track.
        host.launchedController.pause().stop().restart().start().resume();
        host.settle();
        assertEquals(CacheItem.Status.PLAYING, cache().getItem(songUrl).status);
        // Upper-cased because the row shows the player state's name, whose case the test does not
        // depend on.
        assertEquals("PLAYING", Host.rowText(activity, 0, R.id.row_status).toUpperCase());
    }

    @Test
    public void theScreensOwnCacheIsMergedIntoTheSharedOneOnce() throws Exception {
        // Writes the screen's own map file, which launch must merge into the shared cache, delete
        // and record as loaded.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(songUrl, CacheItem.Status.READY);
        AudioCacheLoader.writeMap(host.app, "Audio591874_cache.dat", old);
        host.launch(null);
        assertEquals(CacheSettings.SHARED_CACHE_FILENAME, cache().currentFile);
        assertEquals(CacheItem.Status.READY, cache().getItem(songUrl).status);
        assertFalse(host.app.getFileStreamPath("Audio591874_cache.dat").exists());
        assertTrue(AudioCacheService.isCacheLoaded(host.app, "Audio591874_cache.dat"));
    }

    /**
     * Only String and Boolean values become extras; the service runs and settles before returning.
     */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent("com.dj.gededawa.laguremixoffline.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        if (value instanceof String) intent.putExtra(EXTRA + extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(EXTRA + extra, (Boolean) value);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void serviceIntentsFromOtherParts() throws Exception {
        host.launch(null);
        send("DOWNLOAD", "FROM_URI", songUrl);
        assertTrue(cache().isCached(songUrl));
        heard.clear();
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // heard was cleared after the download, and an only-if-changed save with no change sends
        // no SAVED.
        assertFalse("nothing changed since the last save", heard.contains("SAVED"));
        send("DOWNLOAD", "FROM_URI", songUrl);
        assertTrue(heard.contains("ALREADY_IN_CACHE"));
        // A url already cached gives ALREADY_IN_CACHE and shows no download notification.
        assertNull("no download, no notification", shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        send("DELETE", "FROM_URI", songUrl);
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(heard.contains("SAVED"));
        send("LOAD_CACHE", "FILENAME", CacheSettings.SHARED_CACHE_FILENAME);
        assertTrue(heard.contains("LOADED"));

        server.hold = new CountDownLatch(1);
        cache().downloadIfMissing(songUrl);
        host.until(() -> cache().getItem(songUrl).status == CacheItem.Status.DOWNLOADING);
        // Switching to another cache file while the download is held must not move its result. The
        // finished download is recorded in the shared file that was current when it was asked for.
        cache().selectCache("other.dat", false);
        server.hold.countDown();
        host.settle();
        assertTrue("recorded in the cache it was asked for", AudioCacheLoader.readMap(host.app, CacheSettings.SHARED_CACHE_FILENAME).isCached(songUrl));
    }

    @Test
    public void aChangeWhileASaveIsInFlightIsSavedLater() throws Exception {
        host.launch(null);
        send("DOWNLOAD", "FROM_URI", songUrl);
        cache().save(CacheSettings.SHARED_CACHE_FILENAME);
        // Runs the saver's onHandleIntent directly on the intent save queued, so the file is
        // written now while the SAVED broadcast is still pending.
        AudioCacheSaver saver = org.robolectric.Robolectric.buildIntentService(AudioCacheSaver.class).create().get();
        saver.onHandleIntent(shadowOf(host.app).getNextStartedService());   // writes the file; SAVED waits on the main looper
        Thread.sleep(5);
        cache().setStatus(songUrl, CacheItem.Status.STOPPED);   // after the write, before SAVED arrives
        host.settle();
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // The change made before SAVED arrived must count as unsaved, so the later only-if-changed
        // save writes STOPPED to disk.
        assertEquals(CacheItem.Status.STOPPED, AudioCacheLoader.readMap(host.app, CacheSettings.SHARED_CACHE_FILENAME).getItem(songUrl).status);
    }

    @Test
    public void faultsEndInErrors() throws Exception {
        host.launch(null);
        WebServer closed = new WebServer();
        String refused = closed.url("/song.mp3");
        closed.close();
        // Covers a path the server does not serve, a port closed before the request, and a
        // response that is HTML rather than audio. Each must end in ERROR with an ERROR broadcast
        // and no notification left up.
        for (String url : new String[]{server.url("/missing.mp3"), refused, server.url("/page.mp3")}) {
            heard.clear();
            cache().downloadIfMissing(url);
            host.settle();
            // The url is the assertion message, so a failure names the case.
            assertEquals(url, CacheItem.Status.ERROR, cache().getItem(url).status);
            assertTrue(heard.contains("ERROR"));
            assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        }
    }
}
