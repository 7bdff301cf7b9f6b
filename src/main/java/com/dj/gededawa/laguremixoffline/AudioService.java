/*
 * Plays one playlist at a time through a single MediaPlayer and publishes every state change,
 * title, error and seek by local broadcast. onStartCommand dispatches start intents. A PLAY for a
 * playlist the service does not hold records the wanted track, fires the playlist's load intent,
 * and waits until the playlist manager calls onPlaylistLoaded, which hands the playlist over on
 * the main thread. Each play builds a fresh player, picks an asset, a downloaded file or the
 * network as its source, and prepares it asynchronously; onPrepared then seeks and starts. Resume
 * positions and play status of URL tracks live in the shared cache map, reached through
 * AudioCacheLoader and a bound AudioCacheService.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets from the assets, url tracks from their downloaded
 * file or the web, streams from the web. It takes PLAY, PAUSE, STOP, NEXT and PREVIOUS intents
 * and reports its state by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.dj.gededawa.laguremixoffline.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * The service that waits for a playlist to be loaded before it plays.
     */
    private static AudioService waitingService;

    /**
     * A one-shot offset in milliseconds for the next track that starts; 0 starts url tracks at
     * their saved position.
     */
    public int resumePosition;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private String trackTitle;
    private AudioItem currentItem;
    private boolean autoPlay;
    /**
     * pendingPlaylistId and pendingTrackIndex hold a play request until its playlist arrives; -1
     * means no track is pending.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;
    private AudioCacheService cacheService;

    /**
     * The cache service keeps the resume positions of url tracks.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a ServiceBinder yields the service; any other binder leaves cacheService null,
            // and savePosition then writes to the record directly.
            cacheService = service instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder) service).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed; the binding is released in
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // Without a TRACK_INDEX the current track is played again, or track 0 when no playlist
            // is held.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            // A different playlist id means waiting for a load; the same id, or no id, plays from
            // the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT"));
            } else if (state == PlaybackState.Paused && playlist != null && AudioItem.matches(playlist.getItem(index), currentItem)) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // advance and previous move the playlist's current index themselves; move reacts only
            // when one of them reports a change, and a null playlist counts as no change.
            move(playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL));
        } else if (getPreviousAction().equals(action)) {
            move(playlist != null && playlist.previous());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        // Clearing the static reference stops a later playlist load from reaching a destroyed
        // service.
        if (waitingService == this) waitingService = null;
        unbindService(cacheConnection);
        super.onDestroy();
    }

    //
    // Waiting for a playlist that the playlist manager loads
    //
    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        autoPlay = true;
        // Only one service waits at a time; the static field is how the playlist manager's
        // callback finds it.
        waitingService = this;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the auto-play, so a matching playlist that arrives
                // later is taken but not played.
                autoPlay = false;
            }
        }
    }

    /**
     * Plays the waited-for track once the service holds the playlist it waits for.
     */
    private void playIfAwaited() {
        // All of these must hold, e.g. a playlist of three tracks with pending index 5 is taken
        // but not played.
        if (autoPlay && playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId)
                && playlist.isValidIndex(pendingTrackIndex)) {
            int index = pendingTrackIndex;
            // Auto-play is cleared before play, so a second delivery of the same playlist does not
            // restart the track.
            setAutoPlay(false);
            play(index);
        }
    }

    /**
     * Called on the playlist manager's worker thread; the service takes the playlist, and starts
     * its player, on the main thread, whose looper outlives the manager.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = waitingService;
        // The id is checked on the caller's thread as well, so playlists meant for other requests
        // are ignored without posting.
        if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(playlist);
                }
            });
        }
    }

    /**
     * A waiting service takes an expanded playlist as it takes a loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.getTrackCount() > 0) onPlaylistLoaded(playlist);
    }

    //
    // Player control
    //
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        // a paused track saved its position on pause, and a finished one keeps its saved 0
        if (player != null && player.isPlaying()) savePosition(player.getCurrentPosition());
        releasePlayer();
        // The index is set on the playlist before the item is read, so getCurrentItem returns the
        // requested track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        trackTitle = currentItem.title;
        streaming = false;
        CacheItem cacheItem = null;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset URIs are relative to the playlist folder when one is set, e.g. folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing the descriptor is the caller's job once setDataSource has returned, so
                // it is closed right away.
                afd.close();
            } else {
                // Streams never look in the cache; URL tracks do, so they can play offline and
                // resume.
                cacheItem = currentItem.type.isStream() ? null : sharedCacheItem(currentItem.uri);
                String file = cacheItem != null && cacheItem.downloaded ? sharedCache().getFilePath(cacheItem.fileName) : null;
                // If a record is marked downloaded but its file is gone from storage, the track
                // falls back to its web URI and counts as streaming.
                if (file != null && new File(file).exists()) {
                    player.setDataSource(file);
                } else {
                    player.setDataSource(currentItem.uri);
                    streaming = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(e);
            return;
        }
        // A one-shot resumePosition set by a caller takes priority over the saved position; e.g. 0
        // with a saved 42000 starts the track at 42 s.
        if (resumePosition <= 0 && cacheItem != null) resumePosition = cacheItem.position;
        markItem(streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        setState(PlaybackState.Preparing);
        sendNowPlaying();
        // prepareAsync returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that a newer play has already replaced are ignored.
        if (mp != player) return;
        // A position at or past the duration is dropped, so the track starts from 0; the value is
        // cleared either way, so it applies to one track only.
        if (resumePosition > 0 && resumePosition < mp.getDuration()) mp.seekTo(resumePosition);
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // A finished track saves 0, so its next play starts from the beginning.
        savePosition(0);
        // AUTOMATIC lets the playlist apply its repeat and order rules; false means the list is
        // done and the player stops.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail(new IOException("MediaPlayer error " + what + "/" + extra));
        return true;
    }

    private void fail(Exception e) {
        // The title is read before the player is released; when there is none, the message carries
        // an empty name.
        String title = currentItem != null && currentItem.title != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing, title) + ": " + e.getMessage());
        send(intent);
    }

    private void pause() {
        // Pausing anything but a playing track is ignored, including a track that is still
        // preparing.
        if (state != PlaybackState.Playing) return;
        player.pause();
        savePosition(player.getCurrentPosition());
        markItem(CacheItem.Status.PAUSED);
        setState(PlaybackState.Paused);
    }

    private void resume() {
        // Reached only from onStartCommand while the state is Paused, so the player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        // The position is saved only while a track is loaded; a track that is still preparing has
        // no position to keep.
        if (isTrackLoaded()) savePosition(player.getCurrentPosition());
        if (player != null) markItem(CacheItem.Status.STOPPED);
        releasePlayer();
        // No broadcast is sent when the player is already stopped, which avoids a duplicate
        // STATE_CHANGED.
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
    }

    /**
     * After NEXT or PREVIOUS: a track that was playing or paused gives way to the new one; a
     * stopped player just moves its current track.
     */
    private void move(boolean moved) {
        if (!moved) return;
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // stop saves the old track's position before play switches to the new current index.
        if (state != PlaybackState.Stopped) {
            stop();
            play(playlist.getCurrentIndex());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void seekTo(int position) {
        // Seeking needs a playing or paused player; otherwise the request is dropped without a
        // broadcast.
        if (!isTrackLoaded()) return;
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        send(intent);
    }

    //
    // Resume positions of url tracks, kept in the shared cache
    //
    private AudioCacheMap sharedCache() {
        return AudioCacheLoader.sharedMap(this);
    }

    private CacheItem sharedCacheItem(String uri) {
        AudioCacheMap map = sharedCache();
        return map != null && map.contains(uri) ? map.getItem(uri) : null;
    }

    /**
     * Marks a url track's record in the shared cache with the player's state.
     */
    private void markItem(CacheItem.Status status) {
        // Only URL tracks have records in the shared cache; assets and streams are never marked.
        AudioCacheMap map = currentItem != null && currentItem.type == AudioItem.Type.URL ? sharedCache() : null;
        if (map != null) map.setStatus(currentItem.uri, status);
    }

    private void savePosition(int position) {
        if (currentItem == null || currentItem.type != AudioItem.Type.URL) return;
        // Only an existing record is updated; a track never added to the shared cache keeps no
        // position.
        CacheItem item = sharedCacheItem(currentItem.uri);
        // The position goes through the cache service when it is bound, otherwise directly onto
        // the record held by the shared map.
        if (item != null && cacheService != null) cacheService.setPosition(item, position);
        else if (item != null) item.position = position;
    }

    //
    // Broadcasts
    //
    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist mirrors the player state, so screens that hold only the playlist can read
        // it.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // This service always reports PLAYER_TYPE 0.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void sendNowPlaying() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", trackTitle);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    //
    // State read by the screens
    //
    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A newly set playlist takes the current state first; then a waiting request may start it.
        if (playlist != null) playlist.playerState = state;
        playIfAwaited();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getCurrentPosition() {
        // -1 signals that no track is loaded, for position and duration alike.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    String getTrackTitle() {
        return trackTitle != null ? trackTitle : getString(R.string.no_track);
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // The streaming flag stays set after a stop, so the state is checked as well.
        return streaming && state != PlaybackState.Stopped;
    }

    boolean isTrackLoaded() {
        // Preparing counts as not loaded, so position and duration are never read before
        // onPrepared has started the player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * False drops a play request that waits for its playlist to load.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
