/*
 * Hands MetadataTask's read a Source whose set points the retriever at the first URL. The empty
 * header map sends no extra request headers. The result reaches the callback given to the base
 * class.
 */
package com.dj.gededawa.laguremixoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a url track from the web.
 */
class UrlMetadataTask extends MetadataTask<String> {

    UrlMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(final String... urls) {
        return read(new Source() {
            @Override
            public void set(MediaMetadataRetriever retriever) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }
}
