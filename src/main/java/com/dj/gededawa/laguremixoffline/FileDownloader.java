/*
 * Runs each download request on the IntentService's single worker thread, in arrival order: it
 * connects, rejects error codes and refused content types, copies the body into the .part file and
 * renames that over TO_PATH. Every step goes out as a local broadcast whose action ends in the
 * step name and which carries all of the request's extras, so receivers can match it by FROM_URI.
 * Cancelling spans two threads: onStartCommand marks the URI on the main thread at once, the
 * worker checks the mark between reads, and the queued CANCEL intent clears the mark when the
 * worker reaches it.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH through a temporary file, one download at a time, and reports
 * each step by local broadcast with the request's extras. CANCEL stops a download at once.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.dj.gededawa.laguremixoffline.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Progress is sent once at least this many bytes have arrived since the last report; with full
     * 8192-byte reads that is every eighth read.
     */
    private static final int PROGRESS_STEP = 64 * 1024;
    /**
     * A read that waits this long for data returns, so that the copy loop sees a CANCEL at once;
     * a server must also start its answer within this time.
     */
    private static final int CANCEL_CHECK_MILLIS = 1000;

    /**
     * URIs whose download is to stop; written on the main thread, read by the worker.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a download already in progress
        // sees the mark on its next read instead of after it finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) cancelled.add(uri);
        }
        // The cancel intent is still queued, so that onHandleIntent clears the mark once the
        // worker gets to it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Downloads queued before this request have seen it by now.
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request that lacks either extra is answered with ERROR rather than dropped.
        if (from == null || to == null) {
            broadcast("ERROR", intent, "Nothing to download");
            return;
        }
        File target = new File(to);
        // Bytes go to TO_PATH plus .part, so TO_PATH only receives a finished copy, through the
        // rename.
        File temp = new File(to + ".part");
        // A cancel that arrived while this request waited in the queue stops it before any
        // connection is made.
        if (cancelled.contains(from)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setReadTimeout(CANCEL_CHECK_MILLIS);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode connects and waits for the headers, so the read timeout applies here
            // too; a code of 400 or more becomes an ERROR broadcast with the code in its message.
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " for " + from);
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: a Content-Type of Audio/MPEG; charset=x becomes
            // audio/mpeg, so the refused list has to hold lower-case types without parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + from);
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            // DOWNLOADING is sent only after the response has passed both checks.
            broadcast("DOWNLOADING", intent, null);
            File folder = target.getParentFile();
            if (folder != null) folder.mkdirs();
            long loaded = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                // The loop ends at end of stream or when read reports a cancel; in either case the
                // cancel mark decides below what happens to the .part file.
                while ((n = read(in, buffer, from)) > 0) {
                    // Checked after every read as well, so steadily arriving data cannot keep a
                    // cancelled download going, and the chunk just read is not written.
                    if (cancelled.contains(from)) break;
                    out.write(buffer, 0, n);
                    loaded += n;
                    // Example: reads of 8192 bytes reach 65536 after eight reads, which sends one
                    // PROGRESS and sets reported to 65536.
                    if (loaded - reported >= PROGRESS_STEP) {
                        reported = loaded;
                        broadcastProgress(intent, loaded, total);
                    }
                }
            }
            // The try-with-resources has closed both streams by this point, so the .part file can
            // be deleted.
            if (cancelled.contains(from)) {
                temp.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // A last PROGRESS with the full count goes out even when the tail was smaller than one
            // step.
            broadcastProgress(intent, loaded, total);
            // The old target is removed first because renameTo may not replace an existing file;
            // if the rename still fails, the IOException path deletes the .part file.
            if (target.exists()) target.delete();
            if (!temp.renameTo(target)) throw new IOException("Unable to move the download to " + to);
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Covers HTTP errors, refused types, timeouts before the headers and write failures
            // alike; the message falls back to the exception's own text when it has none.
            temp.delete();
            broadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs after every outcome, including the early CANCELLED return.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The next bytes of the download; waits on while no data comes, until the download is
     * cancelled (then -1).
     */
    private int read(InputStream in, byte[] buffer, String from) throws IOException {
        while (true) {
            try {
                return in.read(buffer);
            } catch (SocketTimeoutException e) {
                // A timeout with no cancel mark retries the read, so a stalled server holds the
                // worker, and every download queued behind it, until data, end of stream or a
                // cancel arrives.
                if (cancelled.contains(from)) return -1;
            }
        }
    }

    private void broadcastProgress(Intent request, long loaded, long total) {
        Intent intent = echo("PROGRESS", request);
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", loaded);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String what, Intent request, String errorMessage) {
        Intent intent = echo(what, request);
        if (errorMessage != null) intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent echo(String what, Intent request) {
        // The action is BROADCAST followed by the step name, such as ERROR or PROGRESS, and the
        // default category is added.
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so every broadcast carries FROM_URI, TO_PATH and any
        // other extras the caller set.
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }
}
