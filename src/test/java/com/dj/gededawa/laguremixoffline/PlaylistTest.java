/*
 * Robolectric tests for the playlist manager service, driven both by launching the Audio591874
 * activity and by sending raw request intents to the service. setUp registers one local receiver
 * for the manager's five broadcast actions and records each one in heard as a short string, so
 * each test can assert the exact order of broadcasts. Most tests clear heard just before the step
 * under test, so broadcasts from the launch do not count. The last test runs
 * Playlist.PlaylistExpander directly against an M3U file served by the test web server.
 */
package com.dj.gededawa.laguremixoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix for the manager's actions: broadcasts are MANAGER + "broadcast." + name and requests
     * are MANAGER + "action." + name. Extras use the different EXTRA prefix, and each key must
     * match the one the manager reads exactly.
     */
    private static final String MANAGER = "com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.";
    private static final String EXTRA = "com.dj.gededawa.laguremixoffline.PlaylistManager.extra.";
    /**
     * Name of the saved playlist file in the app's private files. Tests check that it exists and
     * rewrite its savedAt field.
     */
    private static final String FILE = "Audio591874_playlist.json";

    private Host host;
    /**
     * Broadcasts in the order they arrived, each shortened by onReceive below.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + b);
        }
        // An IntentFilter only matches an intent if every category on the intent is also in the
        // filter, so broadcasts that carry CATEGORY_DEFAULT would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the common prefix and appends any STATUS extra. For example, action
                // MANAGER + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND", and a save with no status is recorded as plain
                // "PLAYLIST_SAVED".
                heard.add(intent.getAction().substring((MANAGER + "broadcast.").length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    /**
     * Reads the status the manager persisted, through its static helper and the application
     * context.
     */
    private PlaylistStatus status() {
        return Audio591874_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstLaunchExpandsTheM3uAndSaves() throws Exception {
        Audio591874 activity = host.launch(null).get();
        // With no saved file, the load reports NOT_FOUND, and the playlist is then expanded from
        // resources and saved, in exactly this order.
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist playlist = Host.playlist(activity);
        // The bundled list yields five tracks. Index 3 is the fourth one, which is why its uri is
        // track4.mp3.
        assertEquals(5, playlist.getTrackCount());
        assertEquals("track4.mp3", playlist.getItem(3).uri);
        assertEquals("Track 5", Host.rowText(activity, 4, R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void relaunchWithinADayLoadsTheSavedPlaylistAndAnOldOneExpandsAgain() throws Exception {
        ActivityController<Audio591874> first = host.launch(null);
        // Shuffle and a selected row are set first so that both the shuffle order and the current
        // index must survive the save and the reload.
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        Host.row(first.get(), 3).performClick();
        host.settle();
        List<Integer> order = Host.playlist(first.get()).shuffleOrder;
        // Destroying the first activity lets its state be saved, and heard is cleared afterwards,
        // so the second launch's first broadcast must be the load.
        first.pause().stop().destroy();
        host.settle();
        heard.clear();
        Audio591874 second = host.launch(null).get();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(3, Host.playlist(second).getCurrentIndex());
        assertEquals(order, Host.playlist(second).shuffleOrder);
        assertTrue(Host.row(second, 3).isActivated());

        File file = host.app.getFileStreamPath(FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // 25 hours back is one hour past a day, so the saved playlist counts as stale. 25 * 60 *
        // 60 * 1000 = 90,000,000 ms before now.
        long dayAndMore = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        // The regex matches "savedAt": followed by its digits. Only the first occurrence is
        // replaced, and the rest of the JSON is kept byte for byte.
        Files.write(file.toPath(), json.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":" + dayAndMore).getBytes(StandardCharsets.UTF_8));
        heard.clear();
        host.service(AudioService.class).setPlaylist(null);
        host.launch(null);
        // A saved file that is too old is reported as STALE, and the playlist is then expanded
        // again.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard.get(0));
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshExpandsAgainAndTheAnimationStops() throws Exception {
        Audio591874 activity = host.launch(null).get();
        heard.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the expansion runs, the refresh item's action view stays expanded as the
        // animation. Once the expansion has finished, the view must be collapsed again.
        assertTrue("animating", MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpands() throws Exception {
        ActivityController<Audio591874> controller = host.launch(null);
        heard.clear();
        controller.pause().stop();
        host.settle();
        // Stopping the activity causes exactly one save, with no load or expand.
        assertEquals(java.util.Collections.singletonList("PLAYLIST_SAVED"), heard);
        controller.restart();
        // The next started service intent is peeked at, not consumed. After a SAVED status, a
        // restart asks the manager to LOAD.
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("action.LOAD"));
        controller.start().resume();
        host.settle();
        controller.pause().stop();
        host.settle();
        // Forcing the persisted status to EXPANDED makes the following restart request EXPAND
        // instead of LOAD, which shows that the restart picks its action from the stored status.
        host.app.getSharedPreferences(Audio591874_PlaylistManager.PLAYLIST_MANAGER_PREFS_FILE, 0).edit()
                .putString(Audio591874_PlaylistManager.PREF_STATUS, "EXPANDED").commit();
        controller.restart();
        assertTrue(shadowOf(host.app).peekNextStartedService().getAction().endsWith("action.EXPAND"));
    }

    /**
     * Sends an explicit request to the manager, with an optional FILENAME extra, and settles
     * before returning, so the broadcasts arrive in the same order as the requests.
     */
    private void request(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Audio591874_PlaylistManager.class);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void managerRequestsWithFaultsReportTheirError() throws Exception {
        // LOAD and EXPAND without their extras, and SAVE with nothing else set up, each report
        // ERROR with a matching status. A file that is not valid JSON is reported as
        // PLAYLIST_NOT_LOADED:ERROR_LOADING rather than as ERROR.
        request("LOAD", null);
        request("EXPAND", null);
        request("SAVE", FILE);
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        request("LOAD", "broken.json");
        assertEquals(java.util.Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
    }

    @Test
    public void cancelWhileAnExpansionIsUnderwayReportsCancelled() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = Host.PLAYLIST_ID;
        // A current playlist with the host's id, but with no tracks, is installed before the
        // expansion is requested.
        Audio591874_PlaylistManager.setCurrentPlaylist(builder.build());
        Audio591874_PlaylistManager manager = host.service(Audio591874_PlaylistManager.class);
        // A 300 ms sleep is posted to the manager's worker looper to keep it busy, so the EXPAND
        // is still pending when CANCEL arrives. The first broadcast is therefore
        // CANCELLED_EXPANDING.
        new android.os.Handler(Host.workerLooper(manager)).post(() -> android.os.SystemClock.sleep(300));
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, host.app, Audio591874_PlaylistManager.class);
        // The four resource arrays are the same bundled track data used on first launch.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio591874_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio591874_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio591874_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio591874_track_types);
        host.app.startService(expand);
        request("CANCEL", null);
        assertEquals("ERROR:CANCELLED_EXPANDING", heard.get(0));
    }

    @Test
    public void refreshAndReloadKeepThePlayersCurrentTrack() throws Exception {
        ActivityController<Audio591874> controller = host.launch(null);
        Audio591874 activity = controller.get();
        AudioService service = host.service(AudioService.class);
        // Row 2 is the third track. After the refresh, the new Playlist object must be the one the
        // service holds, still at index 2, and next moves to track4.mp3 at index 3.
        Host.row(activity, 2).performClick();
        host.settle();
        Playlist before = Host.playlist(activity);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        Playlist after = Host.playlist(activity);
        assertTrue(after != before);
        assertTrue(service.getPlaylist() == after);
        assertEquals(2, after.getCurrentIndex());
        assertTrue(Host.row(activity, 2).isActivated());
        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("track4.mp3", service.getCurrentItem().uri);

        controller.pause().stop();
        host.settle();
        // While the activity is stopped, the main looper clock advances by one track length plus
        // 100 ms, so the playing track ends. The player then moves on automatically from track4 to
        // track5, at index 4.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Host.TRACK_MILLIS + 100));
        controller.restart().start().resume();
        host.settle();
        assertEquals("track5.mp3", service.getCurrentItem().uri);
        assertTrue(Host.row(activity, 4).isActivated());
        activity.findViewById(R.id.next).performClick();
        host.settle();
        // A manual next from the last track wraps around to track1.mp3.
        assertEquals("track1.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void webM3uExpandsTheSameWay() throws Exception {
        try (WebServer server = new WebServer()) {
            server.serve("/music/list.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:12,Song A\na.mp3\n# a note\nhttp://example.com/b.mp3\n".getBytes(StandardCharsets.UTF_8));
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("web", "Web");
            // An asset track followed by the served list gives 3 tracks. a.mp3 is resolved against
            // the list's URL to /music/a.mp3 and titled from EXTINF, b.mp3 has no EXTINF and is
            // titled by its file name, and the comment line is skipped.
            Playlist playlist = expander.expand(new String[]{"track1.mp3", server.url("/music/list.m3u")},
                    new String[]{"One", "List"}, new String[]{"", ""}, new String[]{"asset", "playlist"}).build();
            assertEquals(Playlist.PlaylistExpander.ExpanderState.COMPLETED, expander.state);
            assertEquals(3, playlist.getTrackCount());
            assertEquals(server.url("/music/a.mp3"), playlist.getItem(1).uri);
            assertEquals("Song A", playlist.getItem(1).title);
            assertEquals(AudioItem.Type.URL, playlist.getItem(1).type);
            assertEquals("b.mp3", playlist.getItem(2).title);

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("web", "Web");
            // A list URL that the server does not serve makes build() return null and leaves the
            // expander FAILED. Null titles and descriptions are accepted.
            assertEquals(null, failing.expand(new String[]{server.url("/gone.m3u")}, null, null, new String[]{"playlist"}).build());
            assertEquals(Playlist.PlaylistExpander.ExpanderState.FAILED, failing.state);
        }
    }
}
