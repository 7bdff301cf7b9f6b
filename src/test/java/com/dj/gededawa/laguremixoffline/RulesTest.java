/*
 * Unit tests for the core rules: time formatting, playlist advance and shuffle, playlist identity,
 * the save and load round trip, parsing of the stream status line, cache map bookkeeping, and when
 * the download service ends its foreground state. Most tests call the classes directly, and only
 * the last one starts a service through Host.
 */
package com.dj.gededawa.laguremixoffline;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a playlist of n tracks named t0.mp3, t1.mp3 and so on, passing the same array as
     * files, titles and descriptions, with no types and no Context. The fixed id "p" makes any two
     * of these playlists isSameAs each other.
     */
    private static Playlist playlist(int tracks, Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) files[i] = "t" + i + ".mp3";
        Playlist.Builder builder = new Playlist.Builder(null).setTracks(files, files, files, null);
        builder.id = "p";
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void timeFormatter() {
        // Negative input clamps to 0:00, and 59999 ms truncates to 0:59 rather than rounding up.
        // 3661000 ms is 1 h 1 min 1 s, which gives the three-part form.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    @Test
    public void sequentialAdvanceFollowsTheRepeatMode() {
        Playlist off = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat OFF at the last index, an automatic advance stops, a manual next wraps to 0,
        // and previous from 0 wraps back to index 2.
        assertFalse("the end of the list stops an automatic advance", off.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertTrue(off.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals("a manual next wraps", 0, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals("previous wraps to the last", 2, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats index 0 on an automatic advance but still moves to 1 on a manual next.
        assertTrue(one.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        Playlist all = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic advance from index 2 to index 0.
        assertTrue(all.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleOrderIsAPermutationStartingAtTheCurrentTrackAndDrivesAdvance() {
        Playlist shuffled = playlist(6, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(4);
        // Shuffling from index 4 puts 4 first in a permutation of 0..5. Five automatic advances
        // walk that order, a sixth fails under OFF, and previous steps back to the entry at
        // position 4.
        shuffled.shuffle();
        ArrayList<Integer> sorted = new ArrayList<>(shuffled.shuffleOrder);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        assertEquals(Integer.valueOf(4), shuffled.shuffleOrder.get(0));
        for (int i = 1; i < 6; i++) {
            assertTrue(shuffled.advance(Playlist.TrackAdvance.AUTOMATIC));
            assertEquals(shuffled.shuffleOrder.get(i), Integer.valueOf(shuffled.getCurrentIndex()));
        }
        assertFalse(shuffled.advance(Playlist.TrackAdvance.AUTOMATIC));
        shuffled.previous();
        assertEquals(shuffled.shuffleOrder.get(4), Integer.valueOf(shuffled.getCurrentIndex()));
    }

    @Test
    public void isSameAsComparesIds() {
        Playlist a = playlist(1, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist b = playlist(2, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Only ids are compared: different sizes and modes still match while both ids are "p", and
        // null never matches.
        assertTrue(a.isSameAs(b));
        b.id = "other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }

    @Test
    public void jsonRoundTripKeepsEveryComparedField() throws Exception {
        Playlist saved = playlist(4, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        saved.name = "n";
        saved.folder = "f";
        saved.source = Playlist.PlaylistSource.AUTOMATIC;
        saved.savedPosition = 42;
        saved.expanderState = Playlist.Builder.ExpanderState.EXPANDED;
        saved.items.get(1).artist = "Band";
        saved.items.get(1).year = "1999";
        saved.setCurrentIndex(3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PlaylistLoader writes the playlist to the stream, and those bytes become p.json in the
        // app's files, which the second loader then reads back by name.
        new Playlist.PlaylistLoader(saved).write(new DataOutputStream(bytes));
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        try (java.io.OutputStream out = context.openFileOutput("p.json", 0)) {
            out.write(bytes.toByteArray());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(Playlist.PlaylistLoader.LoaderState.COMPLETED, loader.state);
        // The loaded timestamp must fall within the last minute, since the save happened moments
        // earlier.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        // A Playlist rebuilt from the loader must keep every listed field, including the shuffle
        // order and current index 3.
        Playlist loaded = new Playlist(loader, context);
        for (Object[] pair : new Object[][]{{saved.id, loaded.id}, {saved.name, loaded.name}, {saved.folder, loaded.folder},
                {saved.source, loaded.source}, {saved.playlistMode, loaded.playlistMode}, {saved.repeatMode, loaded.repeatMode},
                {saved.expanderState, loaded.expanderState}, {saved.savedPosition, loaded.savedPosition}, {saved.items, loaded.items},
                {saved.shuffleOrder, loaded.shuffleOrder}, {3, loaded.getCurrentIndex()}}) {
            assertEquals(pair[0], pair[1]);
        }
    }

    @Test
    public void statusPageParsing() {
        // HTML tags are dropped. The six leading numbers are current, status, peak, max, unique
        // and bitrate, and everything after the sixth comma is the now-playing text, commas
        // included.
        StreamMetadata m = StreamMetadata.parse("<html><body>3,1,7,50,2,96,A, B</body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(7, m.peakListeners);
        assertEquals(50, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(96, m.bitrate);
        assertEquals("A, B", m.getNowPlaying());
        // Fewer than six numbers, a non-number or null input all return the one shared empty()
        // instance, which assertSame checks by identity.
        assertSame("short line", StreamMetadata.empty(), StreamMetadata.parse("3,1,7,50,2"));
        assertSame("not a number", StreamMetadata.empty(), StreamMetadata.parse("3,x,7,50,2,96,Song"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse(null));
    }

    @Test
    public void cacheMapRules() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // A URL with a space and a query string. Its stored file name ends in "_a_b.mp3", with the
        // space turned into an underscore and the query left out.
        String url = "http://host/music/a b.mp3?x=1";
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
        assertTrue(map.contains(url));
        // A DOWNLOADED status alone is not enough to count as cached, and setDownloaded must also
        // be called.
        assertFalse("cached only once the flag is set", map.isCached(url));
        map.setDownloaded(url, true);
        assertTrue(map.isCached(url));
        // getFilePath gives the same path whether it is passed the URL or the stored file name.
        assertEquals(map.getFilePath(url), map.getFilePath(map.getItem(url).fileName));
        assertTrue(map.getItem(url).fileName.endsWith("_a_b.mp3"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("http://host/other.mp3"));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://host/new.mp3", CacheItem.Status.READY);
        other.setDownloaded(url, true);
        other.setStatus(url, CacheItem.Status.ERROR);
        // mergeFrom adds entries that are missing from map, but keeps map's own status for an
        // entry it already has.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.READY, map.getStatus("http://host/new.mp3"));
        assertEquals("its own status is kept", CacheItem.Status.DOWNLOADED, map.getStatus(url));

        map.getItem(url).position = 1234;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A write and read round trip through a byte array keeps the downloaded flag, the position
        // and the status.
        map.write(new DataOutputStream(bytes));
        AudioCacheMap read = AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
        assertTrue(read.isCached(url));
        assertEquals(1234, read.getItem(url).position);
        assertEquals(CacheItem.Status.READY, read.getStatus("http://host/new.mp3"));
    }

    @Test
    public void theDownloadNotificationEndsWithTheLastDownload() {
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Neither download is allowed to finish by itself. Each one is ended by sending the
        // downloader's ERROR broadcast by hand, one URL at a time.
        cache.downloadIfMissing("http://127.0.0.1:9/a.mp3");
        cache.downloadIfMissing("http://127.0.0.1:9/b.mp3");
        for (String name : new String[]{"a", "b"}) {
            assertFalse(shadowOf(cache).isForegroundStopped());
            Intent error = new Intent("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", "http://127.0.0.1:9/" + name + ".mp3");
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(error);
            // Idling the main looper delivers the broadcast before the foreground state is
            // checked. After only "a" has ended, foreground must still be on.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
