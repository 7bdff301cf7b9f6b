/*
 * Subclasses supply doInBackground, which can call read with a Source that points a
 * MediaMetadataRetriever at the track; the String array it returns reaches onPostExecute, which
 * spreads it over the callback's four arguments on the main thread.
 */
package com.dj.gededawa.laguremixoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata off the main thread and hands it to a callback on the main thread.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    interface Callback {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Gives a retriever its data source.
     */
    interface Source {
        void set(MediaMetadataRetriever retriever);
    }

    private final Callback callback;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Title, album, artist and year of the source; all null when it cannot be read.
     */
    static String[] read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A data source the retriever rejects throws a runtime exception here, which is
            // answered with four nulls instead of failing the task.
            source.set(retriever);
            // The order matters: onPostExecute takes title, album, artist and year from indexes 0
            // to 3.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                // Released in finally so the retriever is freed on both paths; release is declared
                // to throw IOException, which is ignored.
                retriever.release();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any result that is not a String array, null included, becomes four nulls, so the
        // callback is still called.
        String[] metadata = result instanceof String[] ? (String[]) result : new String[4];
        callback.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
