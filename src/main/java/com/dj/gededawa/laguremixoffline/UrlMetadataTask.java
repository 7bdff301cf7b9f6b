package com.dj.gededawa.laguremixoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a url track from the web.
 */
class UrlMetadataTask extends MetadataTask<String> {

    UrlMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
