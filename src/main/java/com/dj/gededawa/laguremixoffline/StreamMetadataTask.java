/*
 * Runs on an AsyncTask-style background thread, with the stream URL as its only argument. It
 * builds the status page URL from that URL's scheme, host and port, then fetches and parses the
 * page. The result reaches this class's own Callback in onPostExecute, not the base class
 * callback, which is given null. Every failure returns StreamMetadata.empty(), so the callback
 * always gets a non-null value.
 */
package com.dj.gededawa.laguremixoffline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's status page 7.html, at the stream URL's scheme, host and port.
 */
class StreamMetadataTask extends MetadataTask<String> {

    interface Callback {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Callback callback;

    StreamMetadataTask(Callback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // A stream on port 8000 at path /live yields /7.html on port 8000. With no port in the
            // URL, getPort gives -1 and the URL uses the scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Stream servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36");
            // Each of the connect and read steps gives up after 10 seconds, which ends in the
            // empty result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any answer other than 200 is treated as no metadata.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return StreamMetadata.empty();
            try (InputStream in = connection.getInputStream()) {
                return StreamMetadata.parse(new String(Playlist.readAll(in), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast holds because every path of doInBackground returns a StreamMetadata.
        callback.onMetadataLoaded((StreamMetadata) result);
    }
}
