/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by sending intents to a bound AudioService. The UI follows
 * that service through local broadcasts. The playlist is either built straight from four
 * string-array resources or obtained through Audio591874_PlaylistManager, which answers with
 * broadcasts and hands the result over in a static holder. A bound AudioCacheService tracks
 * downloads, and a background CacheSyncTask reconciles each row's cache status with the files on
 * disk. onCreate builds the views and starts or builds the playlist, onStart binds both services
 * and registers the receivers, and onStop saves, cancels, unbinds and unregisters in the reverse
 * direction. The shared playlist field is replaced by the broadcast handlers and by the player
 * connection, so any code reading it must tolerate a new object after each of those events.
 */
package com.dj.gededawa.laguremixoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio591874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    //////////////////////////////////////////////////////////////////////
    // PROPERTIES
    //////////////////////////////////////////////////////////////////////

    private static boolean enabled = true;
    /**
     * Index of this class in the activity_000_classes array, found once in onCreate; it stays -1
     * when no entry matches and is then passed as is when the share fallback looks up an activity
     * title.
     */
    int activityIndex = -1;
    /**
     * Holds 1, 2 or 3 (ringtone, notification sound, alarm sound) while a permission step is
     * outstanding, and -1 otherwise; the paired pendingTrackIndex names the playlist row, and both
     * are reset together on success, refusal or cancel.
     */
    private int pendingRequestCode = -1;   // For requesting permissions
    private int pendingTrackIndex = -1;    // For requesting permissions
    /**
     * Static, so every instance of this activity shares one helper; here it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;
    /**
     * Kept so showToast can reuse one Toast and replace its text, which makes quick repeated
     * shuffle or repeat taps replace the message instead of queueing several toasts.
     */
    private Toast toast = null;

    //
    // UI controls and related variables
    //
    private int primaryColor = -536870913;     // Color of the controls and of active indicators
    /**
     * Recomputed by applyTheme as the inactive variant of primaryColor; it tints the shuffle and
     * repeat indicators when they are off.
     */
    private int secondaryColor = -536870913;   // Color of inactive shuffle/repeat indicators
    /**
     * Only set from onToolbarSwatchReady when that callback passes a colour other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * the dialog lays out so rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; metadata callbacks or setStreamTrackInfo
     * fill them before showDialog(2), and they are saved and restored with the instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; it is written to the
     * saved state, and a non-null value on restore makes onCreate force a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, so cancelling dialog 3 or destroying the activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last stream whose metadata came back as the empty instance; differsFromLastBad
     * compares against it so the same stream is not queried again, and it survives recreation
     * through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is requested until it is dismissed with OK or cancelled; on
     * restore it also forces a playlist load with no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated in onCreateDialog(2); onPrepareDialog and onSaveInstanceState look up
     * its children.
     */
    private View trackInfoView;
    /**
     * The cached views below are looked up lazily and re-found when null; onStop clears seekBar
     * and trackTitleView, so the next call finds the current instances again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item for the refresh action, or null when the menu has not been created yet or the
     * playlist has no refresh action; startRefreshAnimation checks it to decide whether to animate
     * now or later.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu; it
     * is carried across recreation in the bundle.
     */
    private boolean needRefreshAction;
    //
    // App status
    //
    private boolean serviceBound = false;  // Keeps track of whether we are bound to the audio service
    /**
     * True between a bindService call and onServiceConnected, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set when a refresh animation was requested before refreshItem existed; onCreateOptionsMenu
     * starts the animation once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to setTrackTitle, kept even when the label view is missing; several handlers
     * compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * These feature switches all start true and are not reassigned in this class; they gate
     * context menu entries and the matching handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blink runnable so alternate runs hide and show the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity and used to post dialog changes from metadata callbacks so they
     * run on this handler's thread.
     */
    private final Handler handler = new Handler();
    private BlinkHandler blinkHandler;
    private Runnable progressRunnable;
    /**
     * Whether the playlist comes from the playlist manager; it decides whether onRestart reloads
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    //
    // Player, services and broadcast receivers
    //
    private AudioService audioService;
    /**
     * Bound cache service, or null before binding and after onStop; many paths check it and fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Listener installed on the cache service so that status changes redraw the list; cleared
     * before unbinding.
     */
    private CacheStatusListener cacheStatusListener;
    private int lastRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate; every receiver in this class is registered and unregistered through it,
     * so they only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    //
    // Playlist
    //
    private Playlist playlist;
    /**
     * At most one sync task is kept here; startCacheSync cancels the previous one before starting
     * another.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is reset to -1 once
     * used, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    //////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    //////////////////////////////////////////////////////////////////////

    //
    // Broadcast receiver for the player service
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the service's broadcasts and updates the controls and list for each action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds some other playlist, so another
            // list's playback does not move these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dj.gededawa.laguremixoffline.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.STATE");
                // The extra must be the exact name of a PlaybackState constant; valueOf throws for
                // any other string or for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    case Paused:
                        // A paused track shows the play button and makes the current time label
                        // blink.
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    case Playing:
                        // updateControls resynchronises the seek bar and schedules the one-second
                        // progress updates again.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title comes straight from the service, and the
                            // position and time are reset to the start of the track.
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) seekBar.setProgress(0);   // Reset the position bar
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar is nulled in onStop, so a Stopped broadcast that arrives before
                        // updateControls runs again looks the bar up here.
                        if (seekBar == null){
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null){
                            seekBar.setProgress(0);   // Reset the position bar
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows a real track name; the "no
                        // track" placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Update the "playing" indicator in the list (it may have changed)
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dj.gededawa.laguremixoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateControls sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int seekPos = intent.getIntExtra("com.dj.gededawa.laguremixoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.dj.gededawa.laguremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the label already shows
                // the placeholder.
                if (statusString == null || statusString.length() == 0) {
                    statusString = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {   // This is the "stop" case
                        statusString = "";
                    }
                }
                setTrackTitle(statusString);
            } else if ("com.dj.gededawa.laguremixoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change only moves the playing marker, so redrawing the list is enough
                // here.
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.dj.gededawa.laguremixoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.ERROR_MESSAGE");
                // Without a message the label keeps its current text.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // Background task that brings the cache status of the playlist items up to date
    //
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, as startCacheSync does; the background pass reads the
         * activity's playlist and services through this field.
         */
        Audio591874 activity;

        /**
         * Runs off the main thread and walks every playlist item, reconciling its cache entry with
         * the disk and with the player. It returns a Boolean that is true when any entry was
         * changed, which onPostExecute uses to decide whether to redraw. When there is no playlist
         * or no bound cache service, the result is false.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean statusChanged = false;
            int itemCount;
            String uri;

            if (activity.playlist != null && activity.audioCacheService != null) {

                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount also counts as available because the pass only checks whether
                // files exist.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean cachingEnabled = CacheSettings.isEnabled();

                // With the player bound, entries also get the playback state; without it, only the
                // downloaded flags and statuses are reconciled.
                if (activity.audioService != null) {
                    //
                    // Updating playlist when player service is running
                    //
                    AudioItem currentItem;
                    boolean currentTrack;
                    boolean currentFile;
                    int i;

                    // Whether this activity's playlist is the one the service plays; when it is
                    // not, currentItem becomes the AudioItem.none() placeholder.
                    currentTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = (currentTrack ? activity.audioService.getCurrentItem() : AudioItem.none());

                    itemCount = activity.playlist.getTrackCount();
                    // Checking isCancelled on each step lets startCacheSync or onStop end a long
                    // pass early.
                    for (i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            currentFile = (currentItem != null && item.uri != null && currentItem.uri != null ?
                                            AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)) : false);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry flagged as downloaded loses the flag when storage is
                                // unavailable, when it has no file name, or when its file is gone.
                                if (cacheItem.downloaded) {
                                    //
                                    // Behaviors for items that are already downloaded (i.e. on shared storage)
                                    //
                                    boolean fileExists = false;
                                    if (externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        statusChanged = true;
                                    }
                                } else {
                                    // An entry whose status is DOWNLOADED but lacks the flag gets
                                    // the flag when the file exists, and otherwise has its status
                                    // cleared; either way the list must be redrawn.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        //
                                        // Behaviors for items that are downloaded
                                        //
                                        boolean fileExists = false;
                                        if (externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            fileExists = true;
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            // The file is marked "downloaded" in the cache map, but the file does not exist on disk,
                                            // so the status is cleared.
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        statusChanged = true;
                                    }
                                }

                                // See if we should queue the item for download
                                CacheItem.Status status = cacheItem.status;
                                // Entries still QUEUED are handed back to downloadIfMissing when
                                // caching is on, but only for downloadable items that are not
                                // streams.
                                if (cachingEnabled && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadIfMissing(item.uri);
                                    }
                                } else {
                                    // Items marked as playing that are not the current one are marked as stopped
                                    boolean isStoppedByProcess = (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING);
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current file is stale and is turned into STOPPED.
                                    if (isStoppedByProcess && (!currentTrack || !currentFile)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }

                            // The current file takes STREAMING or PLAYING while playing, and
                            // PAUSED while paused; in any other player state its status is left
                            // unchanged.
                            if (currentTrack && currentFile) {
                                CacheItem.Status status;

                                // Mark the current track with the status of the audio service
                                if (activity.audioService.isPlaying()) {
                                    status = (activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    activity.audioCacheService.setStatus(uri, status);
                                    statusChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                    activity.audioCacheService.setStatus(uri, status);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    //
                    // Updating playlist when player service is not instantiated
                    //
                    itemCount = activity.playlist.getTrackCount();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Behaviors for items that are already downloaded (i.e. on shared storage)
                                    boolean fileExists = false;
                                    if (externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        fileExists = true;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloadedFlag(uri, false);
                                        statusChanged = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // Behaviors for items that are downloaded
                                        boolean fileExists = false;
                                        if (externalStorageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            fileExists = true;
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setDownloadedFlag(uri, true);
                                        } else {
                                            // The file is marked "downloaded" in the cache map, but the file does not exist on disk,
                                            // so the status is cleared.
                                            activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }
                                        statusChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boxed result is passed to onPostExecute on the main thread.
            return new Boolean(statusChanged);

        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so a superseded pass never
         * redraws the list.
         */
        @Override
        protected void onCancelled() {
        }

        //
        // onPostExecute() - refresh the list if something changed and we haven't been cancelled
        //
        @Override
        protected void onPostExecute(Object result) {
            // The cast and unboxing rely on doInBackground always returning a non-null Boolean.
            Boolean statusChanged = (Boolean) result;
            if (!isCancelled() && statusChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

    //
    // Broadcast receiver for the AudioCacheService
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //
    // Broadcast receiver for the SetRingtoneService
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.gededawa.laguremixoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dj.gededawa.laguremixoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    //
    // Broadcast receiver for the PlaylistManager service
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's results: a loaded or expanded playlist replaces the
            // activity's playlist, and failure to load starts an expansion.
            String action = intent.getAction();
            if ("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be worked out before the playlist field is replaced, because isSameAs
                // compares with the old playlist; a service with no playlist also counts as
                // playing this one.
                boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The saved shuffle and repeat settings are applied on top of whatever modes the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistMode playlistMode = getPlaylistModeSetting();

                // Use the playlist loaded by the playlist manager
                Playlist loadedPlaylist = Audio591874_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Merging first lets the new playlist keep the service's current track before
                    // the list is redrawn; refreshPlaylistView can also start a pending autoplay.
                    mergeWithAudioService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // Save the updated current index to the playlist file as well
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        // The resume position is cleared together with the handover, so the next
                        // play starts from the beginning.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();

                    // If the player is paused, blink the current time
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the track resources; the outcome
                // arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, minus the save (the expand request
                // already asked the manager to save) and minus updateControls and the blink check.
                boolean playingCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.PlaylistMode playlistMode = getPlaylistModeSetting();

                // Use the playlist expanded by the playlist manager
                Playlist loadedPlaylist = Audio591874_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    mergeWithAudioService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh animation stops even when the holder came back empty.
                stopRefreshAnimation();
            } else if ("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expansion error
                // needs action here, which is stopping the refresh animation.
                String statusString = intent.getStringExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Menu handlers
    //
    //////////////////////////////////////////////////////////////////////


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as a toolbar icon when sharing is on; the refresh item is kept
        // only for expandable playlists and otherwise removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed, for example by an
            // expansion begun in onCreate.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //
    // onPrepareOptionsMenu() - checks the current shuffle and repeat modes
    //
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu opens, the radio items in the shuffle and repeat submenus are checked
        // from the saved settings, not from the playlist object.
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;
        SubMenu submenu;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                playlistMode = getPlaylistModeSetting();
                // Every mode other than SEQUENTIAL checks the "on" item.
                item = submenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            int menuId;
            submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //
    // onOptionsItemSelected() - handler for when an options menu item is selected
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides the result: true returns at once, false hands the item on to the
        // superclass as well.
        int itemId = item.getItemId();
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = true;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                // The shuffle items change the mode and then still return false, so the superclass
                // also sees the selection.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items only act when a playlist exists; otherwise nothing is saved and
                // the superclass gets the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                Intent shareIntent;
                String trackTitle = "";
                String audioTitle;
                if (audioService != null && audioService.isTrackLoaded()) {
                    audioTitle = audioService.getTrackTitle();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (trackTitle.length() > 0) trackTitle += " ";
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = formatListeningTo(audioItem);
                }
                // When neither source gave any text, the activity's title is used in the
                // listening_to string.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, Andromo.getActivityTitle(this, activityIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    // The stop action is sent as a service intent rather than as a direct call, so
                    // the service handles it like a command from outside.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistView can restore it
                // once the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        // Only items left unhandled reach the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Context menu for a playlist entry
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the per-track menu. The group id of each entry encodes the action (1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 info, 11 download and play, 12 download, 13 cancel, 14
        // play, 16 pause, 17 stop, 18 restart, 19 delete), and the item id carries the track
        // index, which onContextItemSelected decodes. An invalid index gives an empty menu.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        } else {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The status comes from the cache service when it is bound, otherwise from the
                // playlist's own record; the code below dereferences it, so either source must
                // return a non-null entry.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : playlist.getItemStatus(trackIndex);
                boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
                // Download options appear only for downloadable items that are not streams, when
                // the item is neither downloaded nor in progress and caching is enabled.
                if (item.isDownloadable() && !item.type.isStream() && !cacheItem.downloaded && !downloading && CacheSettings.isEnabled()) {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                // Cancel needs the bound cache service, because the handler reads its cache map
                // and file name.
                if (downloading && audioCacheService != null) menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                // Pause and stop only apply to the track the service is actually on.
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null) menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
                if (cacheItem.downloaded) menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    //
    // onContextItemSelected() - handler for when a context menu item is selected
    //
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each entry's item id is the track index from onTrackContextMenu, so -1 marks an item not
        // built there, and the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            // Every case that reaches a break falls through to the final return true, so the event
            // counts as handled even when nothing was done.
            int contextMenuId = item.getGroupId();
            switch (contextMenuId) {
                case 1:   // Ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound takes two grants: first WRITE_SETTINGS through the
                        // system screen, then storage permission through setSoundWithPermission;
                        // the group id (1, 2 or 3) is carried through both steps.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:   // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:   // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:   // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        // A missing playlist or item shows an error toast and sends no share
                        // intent.
                        if (playlist != null) {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackTitle;
                                trackTitle = formatListeningTo(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, Andromo.getActivityTitle(this, activityIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(Audio591874.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio591874.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:   // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored first because showDialog(3) leads to
                            // onPrepareDialog, which reads trackInfoItem to start the metadata
                            // fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:  // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // Two request codes from RequestCodeGenerator keep the play and load
                            // PendingIntents apart; with equal codes and intents that differ only
                            // in extras, the system would hand back one shared PendingIntent.
                            int requestCode = RequestCodeGenerator.nextCode();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dj.gededawa.laguremixoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio591874_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.TITLE", title);
                            }
                            // A PendingIntent that reloads this activity's saved playlist file is
                            // attached, so the player can get the list back when the download
                            // finishes and autoplay begins.
                            Intent loadIntent = Audio591874_PlaylistManager.createLoadIntent(this, "Audio591874_playlist.json");
                            playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.nextCode(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent carrying
                                // the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.dj.gededawa.laguremixoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                return true;
                            }
                            // Reached only when no autoplay PendingIntent could be made; the item
                            // still counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:  // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // The plain download uses downloadIfMissing when bound, or a DOWNLOAD
                            // intent with AUTOPLAY false otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfMissing(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.dj.gededawa.laguremixoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:  // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // The status is read again from the cache map, so a download that
                            // ended after the menu opened is not cancelled.
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    // The cancel request goes to FileDownloader with the URI, the
                                    // current time and the cache file name, started through the
                                    // cache service's context.
                                    Intent cancelIntent = new Intent("com.dj.gededawa.laguremixoffline.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                    audioCacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case 14:  // Play
                case 15:
                    // Playing from the menu uses the same path as tapping a row.
                    playTrack(position);
                    return true;
                case 16:  // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        // The resume position and autoplay are cleared before pausing, so a later
                        // play is not affected by earlier values.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:  // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                case 18:  // Restart
                    if (audioService != null && playlist != null) {
                        boolean causesRefresh = false;
                        // On the current track the player seeks to zero and the cached position is
                        // reset; on any other track only the cached position is reset. Both paths
                        // redraw the list.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                // The saved position is kept on the playlist's status record,
                                // which the cache service updates.
                                audioCacheService.setPosition(playlist.getItemStatus(position), 0);
                            }
                            causesRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemStatus(position), 0);
                            causesRefresh = true;
                        }
                        if (causesRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:  // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deleting goes through the bound cache service, or a DELETE intent
                            // when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dj.gededawa.laguremixoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;

        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // updateControls() - refreshes the controls in the control set
    //
    //////////////////////////////////////////////////////////////////////

    private void updateControls() {
        // Resynchronises the control bar with the service. When the service is missing or plays
        // another playlist, everything is reset to zero and "no track". Otherwise the seek bar
        // maximum, the position, both time labels and the title are read from the service, and a
        // progress update is scheduled one second later while playing. The seek listener is
        // installed again on each call.
        int progress;
        String timeString;

        // Update the display with play progress, if we have a player instance available
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // Reset the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when no label view is cached, no
                    // text is set, or the placeholder is showing; playTrack nulls trackTitleView
                    // to force this.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    progress = audioService.getCurrentPosition();
                    // A position of -1 means the player cannot report one, so the bar and label
                    // show the start.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    progress = audioService.getDuration();
                    timeString = (progress != -1 ? TimeFormatter.format(progress) : "0:00");
                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        // Start updating the views again
                        final int delay = 1000;  // milliseconds
                        // progressRunnable posts itself again while playing, so this one post
                        // starts a one-second update loop that ends when playback stops.
                        seekBar.postDelayed(progressRunnable, delay);
                    }
                } else {
                    // Reset the seek bar
                    seekBar.setProgress(0);
                }

                // Set the listener for it
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the label still follows the thumb so the drag shows its time.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progressValue);
                                }
                                setCurrentTime(TimeFormatter.format(progressValue));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Runs after the listener is installed so the play and pause buttons match the
                // service's state.
                updatePlayButtons(audioService.isPlaying());  // Ensure the correct set of play/pause buttons is shown
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Ringtone permissions
    //
    //////////////////////////////////////////////////////////////////////

    private void setSoundWithPermission(int ringtoneType, int position) {
        // The type and row are stored first so that permission callbacks can resume; they are
        // cleared right away when storage permission is already granted and the sound is set. Type
        // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // After an earlier refusal, the rationale dialog is shown first; OK requests the
            // permission with pendingRequestCode as request code, so onRequestPermissionsResult
            // gets 1, 2 or 3 back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio591874.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The ringtone type doubles as the permission request code;
                // onRequestPermissionsResult maps it back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    private void requestWriteSettings(int ringtoneType, int position) {
        // The pending pair is stored so onActivityResult can continue after the system screen
        // closes.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings screen is opened for this package with request code
                                // 50, which onActivityResult watches for.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dj.gededawa.laguremixoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Returns false only when a telephony service exists and reports PHONE_TYPE_NONE, meaning a
     * device with no phone radio; a missing telephony service counts as able.
     */
    private boolean canSetRingtone() {
        // Determine if we are on a Wi-Fi only device
        TelephonyManager tm = (TelephonyManager) Audio591874.this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //////////////////////////////////////////////////////////////////////
    //
    // setRingtone() - Set this track as the ringtone/notification/alarm sound
    //
    //////////////////////////////////////////////////////////////////////

    private void setRingtone(int position, int ringtoneType) {
        // Needs writable shared storage, so a read-only mount is refused. A stream cannot become a
        // sound, and the ringtone type alone is refused on devices without a phone radio. The
        // actual work is done by SetRingtoneService, which gets the item, the playlist folder and
        // the type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem;
            if (playlist != null) {
                // An out-of-range index from a stale menu gives a null item and the "could not get
                // item" message rather than an exception.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(Audio591874.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dj.gededawa.laguremixoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.dj.gededawa.laguremixoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.dj.gededawa.laguremixoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(Audio591874.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio591874.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio591874.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio591874.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // playTrack() - play the track at the specified index in the current playlist
    //
    //////////////////////////////////////////////////////////////////////

    private void playTrack(int trackIndex) {
        // The current index is moved even when playback cannot start, so the list's selection
        // still follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's playlist, which setPlaylist keeps in step with this
        // activity's playlist.
        AudioItem selectedItem = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null);

        if (selectedItem != null && audioService != null) {
            Intent playIntent;
            // The service gets this playlist with its resume position and autoplay cleared before
            // the PLAY intent names the track index.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Nulling the cached label makes updateControls replace the title with the service's,
            // whatever the label showed before.
            trackTitleView = null;    // Clear the label display
            // When the connection is not bound (for example after onServiceDisconnected), the same
            // intent also binds again; the connection callback then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // mergeWithAudioService() - hands the playlist to the audio service,
    // keeping the service's current track selected
    //
    //////////////////////////////////////////////////////////////////////

    private void mergeWithAudioService(Playlist newPlaylist) {
        // Gives newPlaylist to the service while keeping the service's current track selected.
        // With no service playlist, it is handed over directly. When the playlists differ and the
        // service holds an unrelated playlist, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // The comparison is against this activity's playlist, not newPlaylist. Both
                // callers assign newPlaylist to playlist first, so "same" stays true only when the
                // service already holds this very object or a copy equal in every listed field,
                // the current index among them.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (servicePlaylist.getCurrentIndex() != current.getCurrentIndex()
                                || !EqualsUtil.areEqual(servicePlaylist.name, current.name)
                                || !EqualsUtil.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtil.areEqual(servicePlaylist.source, current.source)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !EqualsUtil.areEqual(servicePlaylist.expanderState, current.expanderState)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.savedPosition, current.savedPosition)
                                || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // For a related playlist that differs, the service's index is kept while it still
                // points at the item being played; otherwise the item is looked up in newPlaylist.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but its current item has moved to position
                    // 2 in the refreshed list; the item search finds 2, and newPlaylist's current
                    // index becomes 2.
                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist, first by item, then by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        // The URI match ignores case and takes the first row that
                                        // matches.
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When neither search finds the item, index stays -1 and newPlaylist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so saveListState and the rows can show the
                // service's state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // setPlaylistMode() - sets playlist mode
    //
    //////////////////////////////////////////////////////////////////////

    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {

        // Switching to SHUFFLE builds a new order for this playlist; going back to SEQUENTIAL
        // leaves the old order in place.
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // Reuse this activity's shuffle order if it fits the service's playlist
                boolean copied = false;
                // The service's playlist may be a different object; it reuses this order when the
                // sizes match or its item list is empty, and otherwise shuffles itself. Example:
                // ten items here and ten in the service copies the order, while twelve in the
                // service forces a new shuffle.
                if (playlist != null && playlist.shuffleOrder != null
                        && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // The indicator, the saved preference and the toast follow even when neither playlist
        // exists.
        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, which getPlaylistModeSetting reads back; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolours the button with the active colour; every other mode also resets its
     * icon and uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        // Show the updated shuffle mode state
        ImageButton shuffleIndicatorView = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            int indicatorIconColor;
            switch (playlistMode) {
                case SHUFFLE:
                    indicatorIconColor = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorIconColor = secondaryColor;
                    break;
            }
            shuffleIndicatorView.setColorFilter(indicatorIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // setRepeatMode() - sets repeat mode on the audio service and the
    // playlist, if they exist, and updates the indicator
    //
    //////////////////////////////////////////////////////////////////////

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Sent to the service through its setter, while this activity's playlist is updated
        // directly, so both agree even if they are different objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE, which getRepeatModeSetting and onClick read back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Each mode picks an icon (repeat-one for ONE_TRACK) and a colour; the two-argument colour
     * filter applied last decides the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Show the updated repeat mode state
        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        int indicatorIconColor;
        if (repeatIndicatorView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(MaterialColors.getColor(this, R.attr.colorPrimary));
                    indicatorIconColor = primaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorIconColor = primaryColor;
                    break;
                case OFF:
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorIconColor = secondaryColor;
                    break;
            }
            repeatIndicatorView.setColorFilter(indicatorIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // savePlaylist() - starts a background service to save the playlist
    //
    //////////////////////////////////////////////////////////////////////

    private void savePlaylist() {
        // All three manager requests name the same Audio591874_playlist.json file.
        Intent saveIntent = new Intent("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.action.SAVE", null, this, Audio591874_PlaylistManager.class);
        saveIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.FILENAME", "Audio591874_playlist.json");
        // The manager reads the playlist to save from its static holder, so this must run before
        // startService.
        Audio591874_PlaylistManager.setCurrentPlaylist(playlist);    // Ensure the playlist is accessible through the playlist manager
        startService(saveIntent);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // loadPlaylist() - starts a background service to read the playlist
    //
    //////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds and lets the manager reject a stored file older than that;
        // onCreate passes 24 hours, or 0 while restoring track info. The outcome arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.action.LOAD", null, this, Audio591874_PlaylistManager.class);
        loadIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.FILENAME", "Audio591874_playlist.json");
        loadIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // expandPlaylist() - starts a background service to refresh the playlist
    //
    //////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Seeds the manager's holder with an empty playlist carrying the id, the saved modes and
        // this class name, then asks the manager to fill it from the four track resource arrays
        // and to save it afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the
        // refresh animation runs until then.
        Intent loadIntent = new Intent("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.action.EXPAND", null, getApplicationContext(),  Audio591874_PlaylistManager.class);
        Playlist.Builder playlistBuilder;
        playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio591874/playlist_1031246_893159_591874";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistModeSetting();
        playlistBuilder.repeatMode = getRepeatModeSetting();
        playlistBuilder.activityClassName = getClass().getName();
        Audio591874_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        loadIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591874_track_files);
        loadIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591874_track_titles);
        loadIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591874_track_descriptions);
        loadIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591874_track_types);
        loadIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.FILENAME", "Audio591874_playlist.json");
        loadIntent.putExtra("com.dj.gededawa.laguremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    private boolean pendingAutoPlay;

    //
    // refreshPlaylistView() - refreshes the playlist view with the current playlist
    // data and starts a pending autoplay
    //
    private void refreshPlaylistView() {

        // Nothing is drawn before onCreate has found the list view.
        if (recyclerView == null) return;

        // Update the playlist UI with the current playlist
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The adapter is created once; later calls only give it the current playlist.
        if (playlistAdapter == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the last position in the list, if we have one saved
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A fresh playlist needs its cache statuses reconciled, but only while the cache service
        // is bound; the connection callback starts a sync itself otherwise.
        if (cacheBound) startCacheSync();

        if (playlist != null && audioService != null) {
            // Autoplay never interrupts: it starts only when the service is stopped, or paused on
            // a different playlist. The requested index is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isMismatched = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isMismatched)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;  // Clear this value so we don't autoplay the same track a second time
            } else if (pendingAutoPlay) {
                boolean isMismatched = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isMismatched)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }

    }

    //////////////////////////////////////////////////////////////////////
    //
    // getPrefs() - get the SharedPreferences instance for audio activities
    //
    //////////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs(){
        // A named preferences file, separate from the activity-private preferences that hold the
        // list position.
        return this.getSharedPreferences("com.dj.gededawa.laguremixoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // getRepeatModeSetting() - get the repeat mode to use
    //
    //////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode getRepeatModeSetting(){
        Playlist.RepeatMode repeatMode;

        // Stays null only when getPrefs returns null; otherwise the stored value, or OFF when none
        // is stored, is used.
        repeatMode = null;  // Sentinel value for "not loaded from preferences yet"

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored string must be a RepeatMode constant name; valueOf throws for anything
            // else.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        // Default to the playlist/audio service settings
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // getPlaylistModeSetting() - get the shuffle mode to use
    //
    //////////////////////////////////////////////////////////////////////

    private Playlist.PlaylistMode getPlaylistModeSetting(){
        Playlist.PlaylistMode playlistMode;

        // Same pattern as the repeat setting: the stored value wins, SEQUENTIAL is the default,
        // and the stored name must be a PlaylistMode constant.
        playlistMode = null;  // Sentinel value for "not loaded from preferences yet"

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // updatePlayButtons() - updates the play and pause buttons to show
    // correct state, depending on whether the player is playing or not
    //
    //////////////////////////////////////////////////////////////////////

    private void updatePlayButtons(boolean playing) {
        // A playing service only shows the pause button when it plays this playlist. Example: with
        // another list playing, updatePlayButtons(true) still shows play.
        playing = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // saveListState() - saves the list position and the player state
    //
    //////////////////////////////////////////////////////////////////////

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1 (no row fully visible, or an empty list) is
            // saved as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) firstIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        // The player state and current index are stored next to the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws for any other
     * value.
     */
    private String getTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);

    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        // Returns true if we have a playlist that is also what the audio service is managing
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()));
    }

    //
    // differsFromLastBad() - true if the URL is not the last one whose metadata failed to load
    //
    private boolean differsFromLastBad(String url) {
        // A null URL gives false, so such a stream skips the fetch and shows its info without
        // metadata.
        return url != null && !url.equals(lastBadHtml);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // formatListeningTo() - builds the "listening to" text for sharing a track
    //
    //////////////////////////////////////////////////////////////////////

    private String formatListeningTo(AudioItem item) {
        // Builds the share text. Artist, album and year that are present go in parentheses after
        // the title, separated by commas, and a web URI follows after a space. An item without a
        // title uses its URI alone. The result is wrapped in the listening_to string. Example:
        // title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Track info for streams
    //
    //////////////////////////////////////////////////////////////////////

    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // Comparing with the empty instance by reference tells real metadata from a failed fetch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The now-playing text goes below the title after a blank line, and only when the
            // stream reports one.
            trackInfoTitle = metadata.getNowPlaying().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getNowPlaying() : item.title;
            // The stream statistics block lists online status, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked so onPrepareDialog hides those rows for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and item first means a save from now on no longer records a fetch in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog change is posted to the handler because this is called from the metadata
            // task's callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so it is rebuilt the
                    // next time it is shown.
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // showToast() - shows a quick little toast message
    //
    //////////////////////////////////////////////////////////////////////

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // The toast is created with empty text, and the text is set on every call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // setTrackTitle() - sets the track title label in the infobar
    //
    //////////////////////////////////////////////////////////////////////

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the text is saved and compared even
        // when the label is not in the layout.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // setCurrentTime() - sets the "current time" label in the infobar
    //
    //////////////////////////////////////////////////////////////////////

    private void setCurrentTime(String time) {
        // The label is looked up on first use; without it the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // setTotalTime() - sets the "total time" label in the infobar
    //
    //////////////////////////////////////////////////////////////////////

    private void setTotalTime(String time) {
        // Same lazy lookup as the current time label.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // startBlink() - starts blinking the "current position" field
    //
    //////////////////////////////////////////////////////////////////////

    private void startBlink() {
        // The running flag keeps a second call from posting the blink runnable again; the first
        // run comes after the handler's interval.
        if (blinkHandler != null) {
            if (!blinkHandler.running) {
                blinkHandler.handler.postDelayed(blinkHandler.runnable, blinkHandler.interval);
                blinkHandler.running = true;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // stopBlink() - stops the blinker and makes sure the "current position"
    // field is visible
    //
    //////////////////////////////////////////////////////////////////////

    private void stopBlink() {
        // The label is made visible again because the blink may have left it hidden; both the
        // handler and the label must exist for this to happen.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.handler.removeCallbacks(blinkHandler.runnable);
            blinkHandler.running = false;

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // startRefreshAnimation() - starts animating the refresh action
    //
    //////////////////////////////////////////////////////////////////////

    private void startRefreshAnimation() {
        // When the menu item does not exist yet, the request is remembered in
        // startProgressWhenReady and carried out by onCreateOptionsMenu.
        boolean waitForReady;

        waitForReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            waitForReady = true;
        }
        startProgressWhenReady = waitForReady;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // stopRefreshAnimation() - stops animating the refresh action
    //
    //////////////////////////////////////////////////////////////////////

    private void stopRefreshAnimation() {
        // The flag is also cleared so a later menu creation does not restart the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // applyTheme() - colors the music controls
    //
    //////////////////////////////////////////////////////////////////////

    private void applyTheme(int color) {
        // -1 asks for the text colour of the toolbar theme; when the theme cannot be found,
        // primaryColor keeps its previous value. Any other value is used as given.
        if (color == -1) {
            int themeResId = MaterialColors.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = MaterialColors.getTextColor(MaterialColors.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The inactive colour equals the active one unless the toolbar theme gives an inactive
        // variant.
        secondaryColor = primaryColor;
        int themeResId = MaterialColors.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = MaterialColors.getInactiveColor(MaterialColors.getThemedContext(this, themeResId), primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels take the active colour; the
        // shuffle and repeat indicators start with the inactive colour until their update methods
        // pick a mode colour.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // APPLICATION LIFECYCLE EVENT HANDLERS, ETC.
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591874_activity_title);
        // The controls are inflated from a ViewStub; with NO_ID the inflated view keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control buttons send clicks to onClick, which tells them apart by view id.
        playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // Find the index of this activity among the app's activities
        //
        if (activityIndex == -1) {
            String activityClassNames[] = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = this.getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            int i;
            int activityCount = activityClassNames.length;
            for (i = 0; i < activityCount; i++) {
                String activityClassNameFull = packagePrefix + activityClassNames[i];
                if (activityClassName.equals(activityClassNameFull)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        //
        // Restore saved instance state
        //
        boolean needLoadPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was destroyed is resumed later by dialog
            // 3, which needs a freshly loaded playlist.
            if (trackInfoItem != null){
                needLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Get track to autoplay from the intent if we have one
        //
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;
        // While the manager is already working, no new request is made; its broadcast will deliver
        // the playlist. A fresh start works out whether the refresh action is needed, and an
        // expansion in progress starts the animation.
        if (Audio591874_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio591874_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 makes any stored file too old, forcing a
                // reload when track info is being restored.
                long maxAge = 24 * 60 * 60 * 1000;    // Maximum age being 24 hours (expressed here in milliseconds)
                if (showingTrackInfo || needLoadPlaylist){
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                //
                // Build the playlist from the track resources
                //
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio591874/playlist_1031246_893159_591874";
                playlistBuilder.expanderState = Playlist.Builder.ExpanderState.NONE;
                Resources res = getResources();
                playlistBuilder.setTracks(
                        res.getStringArray(R.array.Audio591874_track_files),
                        res.getStringArray(R.array.Audio591874_track_titles),
                        res.getStringArray(R.array.Audio591874_track_descriptions),
                        res.getStringArray(R.array.Audio591874_track_types)
                );
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.playlistMode = getPlaylistModeSetting();
                playlistBuilder.repeatMode = getRepeatModeSetting();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }

        // Let the hardware buttons control the music volume even when not playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);

        // The rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take the toolbar theme's text colour; onToolbarSwatchReady may apply
        // a different colour later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details, and both OK and cancel clear showingTrackInfo; dialog 3 is
        // an indeterminate progress dialog shown while details load.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets its item, so
                        // recreation does not resume it; nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, fills every field from the trackInfo values and hides the heading, line
        // and text of each empty field. For dialog 3, starts the fetch that suits the item: stream
        // metadata, embedded metadata of a packaged asset, or metadata from a URL.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have no height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // A stream whose URI last gave empty metadata skips the network call and shows
                    // its info without statistics.
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.Callback() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                // An empty result marks this URI as bad, so the next request for
                                // it skips the fetch.
                                if (metadata == StreamMetadata.empty()) lastBadHtml = item.uri;
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                // The shared callback closes the progress dialog and opens dialog 2 with the
                // fetched tags; a missing title falls back to the item's own title.
                MetadataTask.Callback callback = new MetadataTask.Callback() {
                    @Override
                    public void onMetadataLoaded(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets live in the playlist's folder when it has one. Example: folder
                        // "music" and URI "a.mp3" open "music/a.mp3"; an empty or null folder
                        // opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setStreamTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // Without an item to fetch, the progress dialog is taken down in a posted call rather
            // than during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout once the delayed ad signal arrives.
        super.onDelayedAdLoad();

        LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAd);
    }

    //
    // onStart() - binds to the audio service and registers the broadcast receivers
    //
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            Intent playIntent;
            serviceBinding = true;
            playIntent = new Intent("com.dj.gededawa.laguremixoffline.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on each start until the connection reports it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start; onStop unregisters them and sets
        // them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.dj.gededawa.laguremixoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.dj.gededawa.laguremixoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the current state right away, even before the service connects; the connection
        // callback refreshes it again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed when the user returns. EXPANDED status triggers a
        // new expansion, SAVED a load with the 24-hour limit, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio591874_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    //
    // onActivityResult() - continues setting a sound after the write settings screen
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Code 50 comes back from the write-settings screen; with the grant in place, the
            // stored sound type and row move on to the storage permission step, and otherwise the
            // pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1){
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The item is saved only while a fetch is running; onCreate treats its presence as a
        // reason to reload the playlist.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the track info dialog scroll position if we have one
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is read from the dialog so the restored dialog opens at
                // the same place.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // The flag is set whenever the activity is about to be recreated with retained state;
        // onPause sets it back to false.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list view index to restore when we come back
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding it.
        if (playlistExpandable && !Audio591874_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running sync is cancelled because the cache service is about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            // The listener is detached before unbinding so the service no longer posts redraws to
            // this activity's list.
            audioCacheService.statusListener = null;
            cacheStatusListener = null;
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that the next start looks up the current views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not open dialogs on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
        // -1 means no background colour, which leaves the control bar as it is; the controls
        // colour is passed to applyTheme in every case.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyTheme(controlsColor);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // onClick event handler
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Dispatches the control buttons by view id. Playback buttons only act when the service is
        // bound; previous and next move the playlist locally when the service plays something
        // else.
        if (v != null) {
            int viewId;

            viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    Intent playIntent;
                    int trackIndex;

                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent;
                    pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent;
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // If no player, just set to the previous track in the playlist
                    if (playlist != null) {
                        // Without the service on this playlist, only the selection moves and the
                        // list is redrawn; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio591874.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // If no player, just set to the next track in the playlist
                    if (playlist != null) {
                        // MANUAL tells the playlist that the user asked for the next track rather
                        // than reaching the end of one.
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio591874.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved setting rather
                // than the playlist's field.
                Playlist.PlaylistMode playlistMode = getPlaylistModeSetting();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Track click event handler
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Blinker for the "current time" field and the progress updater
    //
    //////////////////////////////////////////////////////////////////////

    //
    // Initialize "blinker" instance
    //
    {
        // Each run flips the current time label between visible and invisible; startBlink
        // schedules it through the BlinkHandler and stopBlink removes it.
        blinkHandler = new BlinkHandler(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    //
    // Initialize progress updater
    //
    {
        // Reads the player position into the seek bar and time label, then posts itself again one
        // second later for as long as the service reports playing; once playback stops, the loop
        // ends until updateControls starts it again.
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                int progress;
                String timeString;

                if (audioService != null) {
                    // Update the display with play progress, if we have a player instance available
                    if (seekBar != null) {
                        progress = audioService.getCurrentPosition();
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            timeString = TimeFormatter.format(progress);
                        } else {
                            seekBar.setProgress(progress);
                            timeString = "0:00";
                        }
                        setCurrentTime(timeString);

                        if (audioService.isPlaying()) {
                            // Start updating the views again
                            final int delay = 1000;  // milliseconds
                            seekBar.postDelayed(progressRunnable, delay);
                        }
                    }
                }

            }
        };

    }

    //////////////////////////////////////////////////////////////////////
    //
    // Service connections
    //
    //////////////////////////////////////////////////////////////////////

    //
    // Connection for the Audio player service
    //
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is a ServiceBinder whose serviceRef gives the service instance; the cast
            // would fail for any other binder type.
            ServiceBinder binderWrapper = (ServiceBinder) service;
            audioService = (AudioService) binderWrapper.serviceRef.get();
            serviceBound = true;

            // Ensure the player status we read from the service is properly reflected in the user interface
            updateControls();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // When the service already holds this same playlist with tracks, the activity
                // adopts the service's object, so both share one index and mode state. When the
                // service has no tracks, it receives this activity's playlist. An unrelated
                // service playlist is left alone.
                if (audioServicePlaylist != null && audioServicePlaylist.getTrackCount() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {   // No playlist yet, set it up...
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Handle "autoplay" for the track index specified from the intent
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are refreshed from the saved settings after the service connects.
            updateShuffleIndicator(getPlaylistModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference, so playTrack binds
            // again on the next play.
            serviceBound = false;
        }
    };

    //
    // Connection for the Audio Cache service
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder unwrapping as the player connection.
            ServiceBinder binderWrapper = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binderWrapper.serviceRef.get();
            cacheBound = true;

            // Switch the cache service over to the shared cache file
            // The service is switched to the shared cache file. With no file open, the shared file
            // is opened directly; otherwise the current map is saved and closed first, so no
            // entries are lost.
            String sharedCacheFilename = CacheSettings.SHARED_CACHE_FILENAME;
            // An empty shared name leaves the cache service on its current file.
            if (sharedCacheFilename.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!sharedCacheFilename.equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.selectCache(sharedCacheFilename, true);
                        } else {
                            audioCacheService.save(audioCacheService.currentFile);
                            audioCacheService.closeCache(audioCacheService.currentFile);
                            audioCacheService.selectCache(sharedCacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.selectCache(sharedCacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio591874_cache.dat";
            // This activity's own cache file is merged into the shared one and then deleted,
            // unless it is already loaded or is the current file; the merge runs in
            // AudioCacheLoader.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isCacheLoaded(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.dj.gededawa.laguremixoffline.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // Status changes of the shared cache, made on any thread, redraw the list's rows
            cacheStatusListener = new CacheStatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.Status status) {
                    // Status changes may arrive on any thread, so the redraw is posted to the list
                    // view's thread.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            };
            audioCacheService.statusListener = cacheStatusListener;
            // A sync starts as soon as the cache is available so the rows show current download
            // states.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is detached so a reconnecting service does not keep the old callback.
            cacheBound = false;
            if (audioCacheService != null) audioCacheService.statusListener = null;
            cacheStatusListener = null;
        }
    };

    private void startCacheSync() {
        // Only one sync runs at a time; the older task is cancelled and its result is dropped.
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591874_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is decided by the shared helper for the "material"
        // style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array used in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types set in setSoundWithPermission. Each sets the
        // sound for the stored row when the first result is a grant. An empty result array means
        // the request was cancelled, and nothing is set then. The pending pair is cleared after
        // every result, granted or not.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
}
