package com.quaderio.kicauan_pleci_gacor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 serving fixed bodies by path, for tests. */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Each value holds {contentType, body}. The map is concurrent because serve runs on the test
     * thread while the handler reads it on server threads.
     */
    private final Map<String, String[]> routes = new ConcurrentHashMap<>();
    /**
     * Written by the handler thread and read by tests, hence volatile.
     */
    volatile String lastAccept;
    /** When set, responses wait for it to open. */
    volatile CountDownLatch gate;

    TestHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            // The gate is read once, so a gate replaced mid-request does not change which latch
            // this request waits on.
            CountDownLatch wait = gate;
            try {
                if(wait != null) wait.await(10, TimeUnit.SECONDS);
            } catch(InterruptedException e) {
                // Restores the interrupt flag, then answers anyway.
                Thread.currentThread().interrupt();
            }
            String[] route = routes.get(exchange.getRequestURI().getPath());
            // ISO-8859-1 turns each char into one byte.
            byte[] body = route == null ? new byte[0] : route[1].getBytes("ISO-8859-1");
            if(route != null) exchange.getResponseHeaders().set("Content-Type", route[0]);
            // A length of -1 tells the exchange that the 404 has no body.
            exchange.sendResponseHeaders(route == null ? 404 : 200, route == null ? -1 : body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves body with the given content type at path, and returns its URL. */
    String serve(String path, String contentType, String body) {
        routes.put(path, new String[]{contentType, body});
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges to finish.
        server.stop(0);
    }
}
