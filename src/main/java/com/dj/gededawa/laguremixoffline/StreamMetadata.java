/*
 * Holds the numbers and title read from a stream server's status page. parse either fills a new
 * instance or returns the shared EMPTY one, whose numbers are 0 and whose title is empty.
 */
package com.dj.gededawa.laguremixoffline;

/**
 * The status of a stream server, as its 7.html page gives it: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and the title now playing.
 */
public class StreamMetadata {

    /**
     * Shared by every failed parse, so callers can test for no metadata by comparing with empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String nowPlaying = "";

    /**
     * The one instance that stands for "no metadata".
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Parses the comma-separated line of a 7.html page; the title may hold commas. A page
     * with fewer than seven fields or a field that is not a number gives empty().
     */
    static StreamMetadata parse(String page) {
        if (page == null) return EMPTY;
        // Tags are stripped and the split stops at seven parts, so commas in the title stay in the
        // last field. The text "<body>3,1,10,100,5,128,Artist, Song</body>" gives 3 current
        // listeners, status 1, peak 10, max 100, unique 5, bitrate 128 and the title "Artist,
        // Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return EMPTY;
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One bad number rejects the whole page; no partly filled instance is returned.
            return EMPTY;
        }
        metadata.nowPlaying = fields[6].trim();
        return metadata;
    }
}
