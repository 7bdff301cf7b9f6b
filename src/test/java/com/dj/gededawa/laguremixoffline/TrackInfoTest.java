/*
 * Tests for the Track info dialog opened from the row context menu. It shows a progress dialog
 * first and then an info view with the playlist title and description plus metadata read from the
 * asset, the URL, or the stream's status page. Metadata is faked through
 * ShadowMediaMetadataRetriever, keyed by DataSource, and the test web server counts requests in
 * hits. The later tests cover status pages that are not fetched twice, cancelling the progress
 * dialog, and restoring the dialog and its scroll position when the activity is recreated.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new WebServer();
        // Asset descriptors are identified as "asset@" plus their offset, so the DataSource
        // registered by a test matches the one the app builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Long-presses the row, chooses Track info and waits for the info dialog.
     */
    private View trackInfo(Audio591874 activity, int row) {
        PlayerScreenTest.openContextMenu(activity, row);
        PlayerScreenTest.clickEntry("Track info");
        // Waits for the activity's showingTrackInfo flag, settles, checks that the info dialog is
        // showing and returns its scroll view.
        host.until(() -> activity.showingTrackInfo);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static String shown(View info, int id) {
        TextView view = info.findViewById(id);
        // Returns null for a field that is not VISIBLE, so tests can assert that a field is
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsItsMetadata() throws Exception {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("track2.mp3")) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }
        Audio591874 activity = host.launch(null).get();
        PlayerScreenTest.openContextMenu(activity, 1);
        PlayerScreenTest.clickEntry("Track info");
        // The progress dialog must be the latest dialog before the metadata has arrived.
        assertTrue("progress first", ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        host.until(() -> activity.showingTrackInfo);
        host.settle();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Track 2", shown(info, R.id.title_text));
        assertEquals("Band", shown(info, R.id.artist_text));
        assertEquals("2001", shown(info, R.id.year_text));
        // With no album in the metadata, both the album text and its heading are GONE.
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("The second track", shown(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedStillShowsTitleAndDescription() throws Exception {
        // The only track is an asset that does not exist. The info still shows the title from the
        // playlist, but no artist.
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID, new String[]{"missing.mp3", "Missing", "asset"});
        View info = trackInfo(host.launch(null).get(), 0);
        assertEquals("Missing", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.artist_text));
    }

    @Test
    public void urlTrackInfoIsReadFromTheUrl() throws Exception {
        String url = server.url("/song.mp3");
        // Metadata is keyed by the URL with empty headers, and its title replaces the playlist's
        // "Song".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Real Title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID, new String[]{url, "Song", "url"});
        View info = trackInfo(host.launch(null).get(), 0);
        assertEquals("Real Title", shown(info, R.id.title_text));
        assertEquals("Live", shown(info, R.id.album_text));
    }

    @Test
    public void streamTrackInfoShowsTheServerStatus() throws Exception {
        // The status page the app fetches for this stream. The listed lines come from the parsed
        // fields: 12 current, 9 unique, 40 peak, 100 max and 128 kbps.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,DJ Mix, Part 2</body></html>".getBytes(StandardCharsets.UTF_8));
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID, new String[]{server.url("/stream"), "Radio", "stream"});
        View info = trackInfo(host.launch(null).get(), 0);
        assertTrue(shown(info, R.id.title_text).startsWith("Radio"));
        assertTrue(shown(info, R.id.title_text).endsWith("DJ Mix, Part 2"));
        String status = shown(info, R.id.shoutcast_text);
        for (String line : new String[]{"Online", "Listeners: 12 (9 unique)", "Peak listeners: 40", "Max listeners: 100", "Bitrate: 128 kbps"}) {
            assertTrue(status, status.contains(line));
        }
    }

    @Test
    public void aFailedStatusPageIsNotFetchedAgainEvenAfterRecreation() throws Exception {
        // No status page is served here, so the fetch fails. The title stays plain "Radio" and the
        // status field is hidden.
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID, new String[]{server.url("/stream"), "Radio", "stream"});
        ActivityController<Audio591874> controller = host.launch(null);
        View info = trackInfo(controller.get(), 0);
        assertEquals("Radio", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The flag is reset so that recreation does not reopen the dialog by itself.
        controller.get().showingTrackInfo = false;
        controller.recreate();
        host.settle();
        trackInfo(controller.get(), 0);
        // The failed page was requested only once, even though Track info was opened again in a
        // new activity.
        assertEquals(Integer.valueOf(1), server.hits.get("/7.html"));
    }

    @Test
    public void cancellingProgressCancelsTheTaskAndRotationKeepsTheDialog() throws Exception {
        // The latch keeps the server from answering, so the task is still running when the
        // progress dialog is cancelled. It is released only after the cancellation has been
        // observed.
        server.hold = new java.util.concurrent.CountDownLatch(1);
        server.serve("/7.html", "text/html", "1,1,1,1,1,64,Song".getBytes(StandardCharsets.UTF_8));
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID, new String[]{server.url("/stream"), "Radio", "stream"},
                new String[]{"track1.mp3", "One", "asset"});
        ActivityController<Audio591874> controller = host.launch(null);
        Audio591874 activity = controller.get();
        PlayerScreenTest.openContextMenu(activity, 0);
        PlayerScreenTest.clickEntry("Track info");
        MetadataTask<?> task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.until(task::isCancelled);
        server.hold.countDown();
        host.settle();
        assertFalse(activity.showingTrackInfo);

        View scroll = trackInfo(activity, 1);
        View content = ((android.view.ViewGroup) scroll).getChildAt(0);
        // A 2000 px tall child inside a 300 px tall scroll view gives a scroll range of 1700.
        // Measure and layout are needed so that scrollTo(0, 120) lands inside that range.
        content.setMinimumHeight(2000);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 600, 300);
        scroll.scrollTo(0, 120);
        controller.recreate();
        host.settle();
        assertTrue(controller.get().showingTrackInfo);
        // After recreation the dialog is showing again with the restored scroll offset of 120 and
        // the second track's title.
        assertEquals(120, controller.get().trackInfoScrollY);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("One", shown(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }
}
