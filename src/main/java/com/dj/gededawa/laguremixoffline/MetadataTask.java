package com.dj.gededawa.laguremixoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to a callback on the main thread.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    interface Callback {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year from a retriever that has its data source; all null when
     * the source cannot be read.
     */
    private final Callback callback;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    static String[] read(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    @Override
    protected void onPostExecute(Object result) {
        String[] metadata = result instanceof String[] ? (String[]) result : new String[4];
        callback.onMetadataLoaded(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
