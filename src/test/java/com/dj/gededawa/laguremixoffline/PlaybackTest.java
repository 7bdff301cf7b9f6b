/*
 * Plays tracks through the real AudioService instance that the Host binds into the app, and checks
 * both the service's state and what the screen shows. Each test taps or starts something, then
 * calls settle so that started intents and the main looper have run. idleFor moves the main
 * looper's clock forward so that progress updates and track ends happen. Durations come from
 * Host.TRACK_MILLIS, so a track always ends 30000 ms after it starts.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * A prefix for tracks given by URL. The shadow player gives them the same duration as any
     * other source, and addException can make one fail.
     */
    private static final String WEB = "http://127.0.0.1:9/";

    private Host host;
    /**
     * The same instance the activity binds to, taken in setUp before any launch, so assertions
     * read the state that the screen drives.
     */
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
    }

    private void idleFor(int millis) {
        // Advances the looper clock by millis and runs every post that falls due in that span.
        // settle() then drains whatever those posts started. For example, idleFor(2000) while
        // playing moves the current time to "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private Audio591874 launchAndTap(int row) throws Exception {
        Audio591874 activity = host.launch(null).get();
        Host.row(activity, row).performClick();
        host.settle();
        return activity;
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() throws Exception {
        Audio591874 activity = launchAndTap(1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertFalse(service.isStreaming());
        assertEquals("Track 2", Host.text(activity, R.id.track_title));
        // TRACK_MILLIS is 30000 ms, which the screen shows as "0:30".
        assertEquals("0:30", Host.text(activity, R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", Host.rowText(activity, 1, R.id.row_status));
        idleFor(2000);
        assertEquals("0:02", Host.text(activity, R.id.time_current));
    }

    @Test
    public void urlTracksPlayFromTheirDownloadOrTheWebAndStreamsFromTheWeb() throws Exception {
        String downloaded = WEB + "a.mp3";
        // The playlist is written before launch so the screen loads it. Track A is downloaded, B
        // is not, and Live is a stream.
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID,
                new String[]{downloaded, "A", "url"}, new String[]{WEB + "b.mp3", "B", "url"}, new String[]{WEB + "live", "Live", "stream"});
        // The map is marked downloaded and the file at its path is created empty. The map is then
        // written as the shared cache, so A has a local file when the screen starts.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(downloaded, true);
        File file = new File(map.getFilePath(downloaded));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheLoader.writeMap(host.app, CacheSettings.SHARED_CACHE_FILENAME, map);
        Audio591874 activity = launchAndTap(0);
        assertTrue(service.isPlaying());
        assertFalse("played from the downloaded file", service.isStreaming());
        Host.row(activity, 1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        // B has no download, so it plays from the web and counts as streaming.
        assertTrue(service.isStreaming());
        Host.row(activity, 2).performClick();
        host.settle();
        // A stream-type track always counts as streaming.
        assertTrue(service.isStreaming());
        assertEquals("Live", Host.text(activity, R.id.track_title));
    }

    @Test
    public void pauseBlinksAndPlayResumesWhereItStopped() throws Exception {
        Audio591874 activity = launchAndTap(0);
        idleFor(3000);
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // The time's visibility is sampled 500 ms apart. While paused, the two samples differ.
        int before = time.getVisibility();
        idleFor(500);
        assertTrue("the current time blinks", before != time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // The check allows a 500 ms window rather than an exact value, and it also shows that play
        // did not restart at 0.
        assertTrue(service.getCurrentPosition() >= 3000 && service.getCurrentPosition() < 3500);
    }

    @Test
    public void nextAndPreviousFollowThePlaylistOrderPlayingAndStopped() throws Exception {
        Audio591874 activity = launchAndTap(0);
        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(Host.row(activity, 1).isActivated());
        activity.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Stopping from the menu before prev shows that the stopped case behaves differently from
        // the playing case above.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        activity.findViewById(R.id.prev).performClick();
        host.settle();
        assertTrue(service.isStopped());
        // When stopped, prev from index 0 goes to index 4, the last row, and selects it without
        // starting playback.
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        assertTrue(Host.row(activity, 4).isActivated());
        assertFalse(Host.row(activity, 0).isActivated());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        host.settle();
        // The order is read right after shuffle is switched on. The assertion expects next to land
        // on its second entry.
        java.util.List<Integer> order = service.getPlaylist().shuffleOrder;
        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals(order.get(1), Integer.valueOf(service.getPlaylist().getCurrentIndex()));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        Audio591874 activity = launchAndTap(3);
        activity.findViewById(R.id.indicator_repeat).performClick();   // ONE_TRACK
        // The extra 100 ms gets the clock past the 30000 ms track end, so the completion handling
        // runs.
        idleFor(Host.TRACK_MILLIS + 100);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        activity.findViewById(R.id.indicator_repeat).performClick();   // ALL_TRACKS
        idleFor(Host.TRACK_MILLIS + 100);
        // With ALL_TRACKS, the end of track 3 moves to track 4, and the end of track 4 wraps to 0.
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        idleFor(Host.TRACK_MILLIS + 100);
        assertEquals("after the last one, ALL_TRACKS starts again", 0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        // Tapping the last row and then switching repeat to OFF makes its end the end of playback.
        Host.row(activity, 4).performClick();
        host.settle();
        activity.findViewById(R.id.indicator_repeat).performClick();   // OFF
        idleFor(Host.TRACK_MILLIS + 100);
        assertTrue(service.isStopped());
        // At the end with repeat OFF, the service stops and the shown time goes back to "0:00".
        assertEquals("0:00", Host.text(activity, R.id.time_current));
    }

    @Test
    public void seekingMovesThePlayerAndTheTime() throws Exception {
        Audio591874 activity = launchAndTap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // setProgress alone does not mark the change as coming from the user. Calling the listener
        // with true stands in for a drag.
        seekBar.setProgress(12000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        // 12000 ms seeks the player to exactly 12000 and shows "0:12".
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12", Host.text(activity, R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsTheControls() throws Exception {
        Audio591874 activity = launchAndTap(0);
        idleFor(2000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals("", Host.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void modesChangedWhilePlayingReachTheService() throws Exception {
        Audio591874 activity = launchAndTap(0);
        activity.findViewById(R.id.indicator_repeat).performClick();
        // There is no settle before this check, so the click must update the service's mode
        // directly rather than through a started intent.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // Compares the two shuffle orders by value, so the service uses the same order the screen
        // shows.
        assertEquals(Host.playlist(activity).shuffleOrder, service.getPlaylist().shuffleOrder);
    }

    @Test
    public void tracksThatCannotBeOpenedEndInAnError() throws Exception {
        // The asset "missing.mp3" cannot be opened. The URL track is made to fail with an
        // IOException when its data source is set.
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID,
                new String[]{"missing.mp3", "Missing", "asset"}, new String[]{WEB + "bad.mp3", "Bad", "url"});
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB + "bad.mp3"), new IOException("refused"));
        Audio591874 activity = launchAndTap(0);
        assertTrue(service.isStopped());
        // Opening fails as soon as it is tapped, so the service stays stopped and the title shows
        // the failure along with the track's title.
        assertTrue(Host.text(activity, R.id.track_title).startsWith("Unable to play Missing"));
        Host.row(activity, 1).performClick();
        host.settle();
        assertTrue(service.isStopped());
        assertTrue(Host.text(activity, R.id.track_title).startsWith("Unable to play Bad"));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The extra is merged into the launch intent, and launch() settles, so playback has
        // started before the asserts without any tap.
        host.launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void comingBackShowsTheServiceStateAndAdoptsItsPlaylist() throws Exception {
        ActivityController<Audio591874> controller = host.launch(null);
        Host.row(controller.get(), 2).performClick();
        host.settle();
        idleFor(4000);
        controller.get().findViewById(R.id.pause).performClick();
        host.settle();
        // Pausing and stopping the activity, then restarting and resuming it, is the path of
        // leaving the app and coming back, while the service keeps its state.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        Audio591874 activity = controller.get();
        // Compares by reference: after returning, the screen uses the service's own playlist
        // object rather than a reloaded copy.
        assertTrue(Host.playlist(activity) == service.getPlaylist());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Track 3", Host.text(activity, R.id.track_title));
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        idleFor(500);
        assertTrue("paused: the current time blinks", before != time.getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.settle();
        // The track was paused after 4000 ms, so going on from there leaves the position at 4000
        // or more.
        assertTrue("goes on where it was paused", service.isPlaying() && service.getCurrentPosition() >= 4000);
    }

    private void playFromPlaylist(String id, int index, Intent load) {
        // Builds the kind of play request the service accepts: a track index, a playlist id, and,
        // when given, a pending intent that loads that playlist. Request code 7 and flags 0 are
        // fixed. startService only queues the intent; settle passes it to the service through
        // Host.start.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.dj.gededawa.laguremixoffline.extra.TRACK_INDEX", index);
        play.putExtra("com.dj.gededawa.laguremixoffline.extra.PLAYLIST_ID", id);
        if (load != null) play.putExtra("com.dj.gededawa.laguremixoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0));
        host.app.startService(play);
        host.settle();
    }

    private ActivityController<Audio591874> launchPlayingOtherPlaylist() throws Exception {
        ActivityController<Audio591874> controller = host.launch(null);
        // The activity is stopped first, so the service gets the other playlist without the screen
        // in front.
        controller.pause().stop();
        host.writePlaylist("other_playlist.json", "other", new String[]{"track1.mp3", "One", "asset"}, new String[]{"track2.mp3", "Two", "asset"});
        // The load intent comes from the playlist manager, so the service has to run it to learn
        // the tracks of "other".
        playFromPlaylist("other", 0, Audio591874_PlaylistManager.createLoadIntent(host.app, "other_playlist.json"));
        return controller;
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysTheTrackToItsEnd() throws Exception {
        launchPlayingOtherPlaylist();
        assertEquals("other", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        // Destroying the manager shows that after loading, playback no longer needs the manager's
        // instance to move to the next track.
        host.destroy(Audio591874_PlaylistManager.class);
        idleFor(Host.TRACK_MILLIS + 100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anExpandedPlaylistReachesTheServiceWaitingForIt() throws Exception {
        ActivityController<Audio591874> controller = launchPlayingOtherPlaylist();
        // There is no load intent for the screen's playlist, so the service cannot load it itself
        // and has to wait.
        playFromPlaylist(Host.PLAYLIST_ID, 3, null);
        controller.restart().start().resume();
        // Refresh on the restarted screen expands the playlist. The service then gets it and plays
        // index 3, whose uri is "track4.mp3".
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(Host.PLAYLIST_ID, service.getPlaylist().id);
        assertEquals("track4.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void urlTracksResumeWhereTheyWereLeft() throws Exception {
        String url = WEB + "long.mp3";
        host.writePlaylist("Audio591874_playlist.json", Host.PLAYLIST_ID, new String[]{url, "Long", "url"}, new String[]{"track1.mp3", "One", "asset"});
        Audio591874 activity = launchAndTap(0);
        // Leaves the URL track 5000 ms in, then comes back to it after playing another track.
        idleFor(5000);
        Host.row(activity, 1).performClick();
        host.settle();
        Host.row(activity, 0).performClick();
        host.settle();
        // The same 500 ms window as in the pause test: it resumes near 5000, not from 0.
        assertTrue(service.getCurrentPosition() >= 5000 && service.getCurrentPosition() < 5500);
    }
}
