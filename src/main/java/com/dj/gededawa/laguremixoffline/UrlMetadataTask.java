package com.dj.gededawa.laguremixoffline;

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
        return read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }
}
