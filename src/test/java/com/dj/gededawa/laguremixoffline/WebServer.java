/*
 * Tests register bodies with serve and build addresses with url, and the handler counts every
 * request path in hits before it replies. Each 200 response sends the first half of its body,
 * counts down halfSent, then waits on hold if a test has set it, so a test can watch a download
 * that is only partly received. close releases that wait before stopping the server.
 */
package com.dj.gededawa.laguremixoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A local HTTP server on 127.0.0.1 for the tests: serves set bodies by path, answers 404 for
 * others, and can hold a response half-way until released.
 */
class WebServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    volatile CountDownLatch hold;
    final CountDownLatch halfSent = new CountDownLatch(1);

    WebServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the 404 check, so refused and unknown paths show up in hits too.
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            // like a stream server, the status page answers browsers only
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla/");
            if (body == null || (path.endsWith("/7.html") && !browser)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Example: a 5-byte body sends 2 bytes here and the remaining 3 after the release.
                out.write(body, 0, body.length / 2);
                out.flush();
                halfSent.countDown();
                // hold is read once into a local, so a test that replaces or clears it cannot
                // change the latch between the null check and the await.
                CountDownLatch latch = hold;
                if (latch != null) latch.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    WebServer serve(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return this;
    }

    @Override
    public void close() {
        // Counting hold down frees any handler still blocked on it, so its thread can finish
        // instead of waiting forever.
        if (hold != null) hold.countDown();
        server.stop(0);
    }
}
