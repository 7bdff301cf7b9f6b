/*
 * Holds a screen's tracks with a current index, an optional shuffle order and play and repeat
 * modes; advance and previous move through them in play order. Builder makes a fresh playlist from
 * the screen's parallel track arrays, PlaylistExpander fills a Builder while replacing .m3u
 * entries with their tracks, and PlaylistLoader writes a playlist as JSON and reads it back for
 * the loading constructor. readM3u opens assets through a static application context stored by the
 * loading constructor, Builder or isExpandable, so one of them must have run with a context before
 * an asset expansion.
 */
package com.dj.gededawa.laguremixoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track, the shuffle order and the play modes.
 */
public class Playlist {

    enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum PlaylistSource {AUTOMATIC}

    enum TrackAdvance {MANUAL, AUTOMATIC}

    /**
     * The application context, for the expander that reads .m3u files from the assets.
     */
    private static Context appContext;

    String id;
    String name;
    String title;
    String description;
    String album;
    String artist;
    String genre;
    PlaylistSource source;
    String folder;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Tells whether the tracks came from an expansion; it is saved and restored with the JSON.
     */
    Builder.ExpanderState expanderState = Builder.ExpanderState.NONE;
    int savedPosition;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes used in SHUFFLE mode; null until shuffle runs or a saved order
     * is loaded.
     */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 stands for no current track, as with an empty list.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // The context is stored first, so that later asset expansions through readM3u have one.
        remember(context);
        JSONObject json = loader.json;
        // optString with a null fallback gives null for each missing key, which is how toJson's
        // null fields come back, since org.json's put drops a key whose value is null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        album = json.optString("album", null);
        artist = json.optString("artist", null);
        genre = json.optString("genre", null);
        folder = json.optString("folder", null);
        // A missing source stays null; a name that PlaylistSource does not know makes valueOf
        // throw IllegalArgumentException out of the constructor, as do the three mode lines below.
        source = json.has("source") ? PlaylistSource.valueOf(json.optString("source")) : null;
        // Absent modes fall back to the field defaults: SEQUENTIAL, OFF and NONE.
        playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", playlistMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expanderState = Builder.ExpanderState.valueOf(json.optString("expanderState", expanderState.name()));
        // A missing savedPosition reads as 0.
        savedPosition = json.optInt("savedPosition");
        JSONArray array = json.optJSONArray("items");
        // A missing items array leaves the list empty rather than failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.valueOf(o.optString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        // The saved order is taken as it is; playOrder replaces it with a fresh shuffle if its
        // length no longer matches the items.
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) shuffleOrder.add(array.optInt(i));
        }
        // Runs after the items are filled, since isValidIndex checks against them: a saved index
        // of 5 with three items falls back to 0, and an empty list gives -1.
        currentIndex = isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : (items.isEmpty() ? -1 : 0);
    }

    private static void remember(Context context) {
        // Keeps the application context rather than the screen's, and a null context leaves the
        // stored one in place.
        if (context != null) appContext = context.getApplicationContext();
    }

    /**
     * True when the screen's track types hold a playlist (.m3u) entry to expand.
     */
    static boolean isExpandable(Context context) {
        remember(context);
        // Returns at the first entry whose type name maps to PLAYLIST; an array with none gives
        // false.
        for (String type : context.getResources().getStringArray(R.array.Audio591874_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) return true;
        }
        return false;
    }

    /**
     * Playlists keep no state between merges; nothing needs resetting before one.
     */
    static void prepareMerge() {
    }

    int getTrackCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An index outside the items is ignored, and the current track stays.
        if (isValidIndex(index)) currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        // The >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    /**
     * Two playlists are the same when they have the same id.
     */
    boolean isSameAs(Playlist other) {
        // Playlists without an id never match, not even each other.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The download record of a track in the app's shared cache, or an empty one.
     */
    CacheItem getItemStatus(int index) {
        // The cache map may be missing; each track is looked up by its uri.
        AudioCacheMap map = AudioCacheService.getCache(CacheSettings.SHARED_CACHE_FILENAME);
        AudioItem item = getItem(index);
        // A missing map, an index out of range or an uncached uri all give a fresh NONE record.
        return map != null && item != null && map.contains(item.uri) ? map.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * A new random order of all tracks, starting with the current one.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Example: four tracks with current 2 shuffle {0, 1, 3}, say to [3, 0, 1], and then
            // put 2 in front, giving [2, 3, 0, 1].
            if (i != currentIndex) order.add(i);
        }
        Collections.shuffle(order);
        // With no valid current track, every index is shuffled and none is placed first.
        if (isValidIndex(currentIndex)) order.add(0, currentIndex);
        shuffleOrder = order;
    }

    /**
     * The tracks in play order: sequential, or the shuffle order in SHUFFLE mode.
     */
    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // A missing order, or one whose length differs from the items after a change, is
            // replaced by a new shuffle led by the current track.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
            return shuffleOrder;
        }
        // The sequential order is built fresh on each call and runs from 0 to size - 1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. An automatic advance stays on the track in
     * ONE_TRACK mode and goes past the last one only in ALL_TRACKS mode; a manual one always
     * wraps. Returns false when there is no next track.
     */
    boolean advance(TrackAdvance trackAdvance) {
        if (items.isEmpty()) return false;
        // The index is left unchanged; the result is true only when there is a current track to
        // replay.
        if (trackAdvance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return isValidIndex(currentIndex);
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position 0 picks the first track in play
        // order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // An automatic advance past the last track with repeat OFF returns false and leaves
            // the last track current.
            if (trackAdvance == TrackAdvance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last one.
     */
    boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> order = playOrder();
        // Stepping back from the first track gives -1, and from no current track -2; both wrap to
        // the last track in play order.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    private JSONObject toJson(long savedAt) throws JSONException {
        JSONObject json = new JSONObject();
        // savedAt is what PlaylistLoader.load reads back as timestamp; a file without it fails to
        // load.
        json.put("savedAt", savedAt);
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("album", album);
        json.put("artist", artist);
        json.put("genre", genre);
        json.put("source", source != null ? source.name() : null);
        json.put("folder", folder);
        json.put("playlistMode", playlistMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("expanderState", expanderState.name());
        json.put("savedPosition", savedPosition);
        // The index is saved as it is and checked again when loaded.
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            // Each item keeps its type by enum name, which the constructor turns back into the
            // enum with valueOf.
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", array);
        // Without a shuffle order the key is left out, and loading leaves shuffleOrder null.
        if (shuffleOrder != null) json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    //
    // Builds a playlist from the screen's track arrays
    //
    static class Builder {

        enum ExpanderState {NONE, EXPANDED}

        String id;
        String title;
        String description;
        String album;
        String artist;
        String genre;
        PlaylistSource source;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        ExpanderState expanderState = ExpanderState.NONE;
        /**
         * Filled by setTracks or by PlaylistExpander.expand, and copied into the playlist by
         * build.
         */
        final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Set when an expansion failed; build() then gives no playlist.
         */
        boolean failed;

        Builder(Context context) {
            remember(context);
        }

        /**
         * files sets the count; shorter or null titles, descriptions or types arrays give null for
         * the missing entries, so three files with two titles leave the third title null. Each
         * call adds to the tracks already held.
         */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        Playlist build() {
            // Callers have to be ready for null after a failed expansion.
            if (failed) return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.expanderState = expanderState;
            // Copied, so tracks added to the builder later do not reach this playlist.
            playlist.items = new ArrayList<>(tracks);
            // The first track becomes current, and in SHUFFLE mode the order built next starts
            // with it.
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            if (playlistMode == PlaylistMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        private static String at(String[] array, int index) {
            // A null array or an index past its end gives null.
            return array != null && index < array.length ? array[index] : null;
        }
    }

    //
    // Reads and writes a playlist as JSON text, with the time it was saved
    //
    static class PlaylistLoader {

        enum LoaderState {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        /**
         * Volatile so another thread can mark the load CANCELLED; load only turns RUNNING into
         * COMPLETED, so such a mark is kept.
         */
        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;
        private Playlist playlist;
        /**
         * The parsed file, read by the loading Playlist constructor; load sets it once the text
         * parses.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        /**
         * Used for writing; the no-argument form is used for loading.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The whole file is read and parsed as one UTF-8 JSON object, and the stream is closed
            // on every path.
            try (InputStream in = context.openFileInput(filename)) {
                json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                timestamp = json.getLong("savedAt");
                if (state == LoaderState.RUNNING) state = LoaderState.COMPLETED;
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                // A missing file is rethrown as it is, so callers can tell it apart from an
                // unreadable one.
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Bad JSON or a missing savedAt is wrapped in an IOException that names the file.
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * Writes the JSON text with no length or separator and leaves the stream open for the
         * caller to close; load expects exactly one playlist per file.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                // The current time becomes savedAt, which load returns as timestamp.
                out.write(playlist.toJson(System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    //
    // Builds the tracks from the track arrays, replacing each playlist entry by the tracks
    // of the .m3u file it names
    //
    static class PlaylistExpander {

        enum ExpanderState {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        final String id;
        final String title;
        String description;
        String album;
        String artist;
        String genre;
        /**
         * Volatile so that a cancel from another thread is seen by the expand loop between
         * entries.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Only PENDING moves to RUNNING: an expander cancelled before the call keeps CANCELLED,
         * adds no tracks and returns a builder that builds an empty playlist.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.PENDING) state = ExpanderState.RUNNING;
            Builder builder = new Builder(appContext);
            builder.id = id;
            builder.title = title;
            builder.description = description;
            builder.album = album;
            builder.artist = artist;
            builder.genre = genre;
            builder.source = PlaylistSource.AUTOMATIC;
            builder.expanderState = Builder.ExpanderState.EXPANDED;
            // Cancellation is checked before each entry, so a file that is being read is finished
            // first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(Builder.at(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    // Plain tracks keep their own title and description.
                    builder.tracks.add(new AudioItem(files[i], Builder.at(titles, i), Builder.at(descriptions, i), type));
                    continue;
                }
                try {
                    // A playlist entry is replaced by its file's tracks, and its own title and
                    // description are dropped.
                    builder.tracks.addAll(readM3u(files[i]));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The first unreadable file stops the expansion; failed makes build return
                    // null, which discards the tracks gathered so far.
                    state = ExpanderState.FAILED;
                    builder.failed = true;
                    return builder;
                }
            }
            // A cancel during the loop keeps CANCELLED, and the partial track list is still
            // returned.
            if (state == ExpanderState.RUNNING) state = ExpanderState.COMPLETED;
            return builder;
        }

        /**
         * The tracks of an .m3u file (an asset path or an http(s) URL). #EXTINF gives the next
         * track's title; other # lines are skipped; relative entries are taken relative to the
         * file's own folder.
         */
        static List<AudioItem> readM3u(String path) throws IOException {
            boolean web = AudioItem.isWebUri(path);
            List<AudioItem> tracks = new ArrayList<>();
            // Web paths are opened as URLs, and all others as asset paths through the stored
            // application context.
            try (InputStream in = web ? new URL(path).openStream() : appContext.getAssets().open(path)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                String nextTitle = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        // Example: #EXTINF:210,Song A gives the title Song A; a line without a
                        // comma sets no title, so the file name is used.
                        nextTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Entries that isWebUri accepts stay as they are, and others are resolved
                        // against the list: a web list ending in /lists/a.m3u with entry b.mp3
                        // gives /lists/b.mp3 on the same host, and an asset lists/a.m3u gives
                        // lists/b.mp3; an asset path with no slash adds no prefix.
                        String entry = AudioItem.isWebUri(line) ? line : web ? new URL(new URL(path), line).toString()
                                : path.substring(0, path.lastIndexOf('/') + 1) + line;
                        // With no #EXTINF title, the text after the last slash is used, such as
                        // b.mp3 for lists/b.mp3.
                        String trackTitle = nextTitle != null ? nextTitle : entry.substring(entry.lastIndexOf('/') + 1);
                        // Each track's type follows its resolved entry: web entries become URL
                        // tracks and the rest become assets.
                        tracks.add(new AudioItem(entry, trackTitle, null, AudioItem.isWebUri(entry) ? AudioItem.Type.URL : AudioItem.Type.ASSET));
                        // The title applies to one entry only.
                        nextTitle = null;
                    }
                }
            }
            return tracks;
        }
    }

    /**
     * Reads until end of stream and returns every byte; the caller closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
