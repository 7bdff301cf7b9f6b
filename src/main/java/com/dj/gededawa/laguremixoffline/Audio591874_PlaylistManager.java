/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist from a private file,
 * expanding the shared current playlist with tracks taken from string-array resources, and saving
 * it back to a file. Each step records a PlaylistStatus in a SharedPreferences file, which the
 * static helpers read so other components can check progress. Each outcome is reported with a
 * local broadcast. The static current playlist is the state the jobs share: load and expand
 * replace it, and save writes it out. A cancel request is handled on the calling thread in
 * onStartCommand, so it can reach the loader and expander while the worker is still using them.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591874_PlaylistManager extends IntentService {
    /**
     * Set only in onStartCommand, on the main thread, and read by the worker thread, so it is
     * volatile.
     */
    private volatile boolean cancelled;

    /**
     * Both job objects are volatile because onStartCommand and onDestroy change their state from
     * the main thread while onHandleIntent uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Held in memory as well as in the preferences, so broadcastError can add the latest status to
     * its intent without reading the file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and is shared by the load, expand and save
     * actions and by callers of the accessors.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age. Without this extra,
     * onHandleIntent would fall back to 86,400,000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591874_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file was read, was not cancelled, did not fail, and is young enough.
     * In each of those other cases the status it sets, such as STALE or NOT_FOUND, is what
     * onHandleIntent later puts into the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (this.playlistLoader != null) {
            try {
                long beginTimestamp = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (! this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // The age is measured from the start of this load to the loader's timestamp.
                    // For example, a start of 10,000 and a timestamp of 4,000 give an age of 6,000
                    // ms, which the 24-hour default accepts. A timestamp later than the start
                    // gives a negative age, which counts as stale unless the max age is
                    // non-positive.
                    long age = beginTimestamp - this.playlistLoader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = new Playlist(this.playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before currentPlaylist is
                        // replaced and before the loaded broadcast goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. A stored string must match a PlaylistStatus
     * constant name, because valueOf throws for any other text.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.EXPANDING);
    }

    public Audio591874_PlaylistManager() {
        super("Audio591874_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A null or empty filename is rejected before any file is opened. On success the method
     * returns after the SAVED broadcast, so the error tail at its end runs only when writing,
     * flushing or closing threw.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader only to use its write method. onDestroy skips
        // cancelling this loader while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
            DataOutputStream dataOutputStream = null;
            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                this.playlistLoader.write(dataOutputStream);
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
            } catch (IOException e) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                throw e;
            } finally {
                // Flushing before close pushes out the buffered bytes. An IOException here also
                // reaches the outer catch.
                if (dataOutputStream != null) {
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
            }

            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field is updated first. commit writes synchronously, so the new status is on
     * disk before the caller sends its broadcast, and a receiver that calls readStatus sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(PREF_STATUS, newStatus.name());
            editor.commit();
        }

    }
    /**
     * Uses the current status field, so callers set the error status first and then broadcast. A
     * null filename or id is left out of the intent rather than added as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * IntentService delivers queued intents here one at a time on its worker thread, so a load, an
     * expand and a save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is 24 hours, so only files saved within the
            // last day are accepted.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // Any of the three cancel signals wins over a result. A playlist that has already
            // loaded is then discarded without replacing currentPlaylist.
            if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                    || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (newPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast is sent, so a receiver that calls
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;

            playlist = Audio591874_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is missing. The four arrays are passed
            // to expand together and are read as parallel lists.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test. If the flag is set, savePlaylist then
            // reports ERROR_SAVING for it.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // once cancelled nothing is expanded, and the cancel is reported once
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = null;
                if (playlist != null)
                    resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.playlistExpander != null) {
                        String[] pathnames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander is built only from id and title, so the remaining
                        // descriptive fields are copied over by hand and the expanded playlist
                        // keeps the source's metadata.
                        this.playlistExpander.description = playlist.description;
                        this.playlistExpander.album = playlist.album;
                        this.playlistExpander.artist = playlist.artist;

                        this.playlistExpander.genre = playlist.genre;
                        expandedPlaylist = this.playlistExpander.expand(pathnames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // This catches a cancel that arrived from onStartCommand while expand was running.
            // That is why the expander field is set before expand is called.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The order is: status, then the AudioService notification, then currentPlaylist, then
            // the broadcast, and only after that the optional save. The save therefore writes the
            // expanded playlist, and its SAVED or error broadcast follows the EXPANDED one.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // The save takes whatever playlist the last load or expand left in the shared field.
            // If it is null, savePlaylist sets ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running job. The intent is still passed to super, so it also
     * reaches the empty CANCEL branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistLoader != null)
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except during SAVING,
        // when the loader is the one writing the file.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The action constants are private, so this prefix is what outside code has to build action
     * strings from.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_PREFIX = "com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * This preferences file stores the status under PREF_STATUS. setStatus writes it and
     * readStatus reads it back.
     */
    public static final String PLAYLIST_MANAGER_PREFS_FILE = "com.dj.gededawa.laguremixoffline.Audio591874.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * The extra keys use their own prefix, which differs from ACTION_PREFIX, so senders must use
     * these constants rather than building the keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.dj.gededawa.laguremixoffline.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
}
