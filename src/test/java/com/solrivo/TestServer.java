/*
 * Wraps the JDK HttpServer so a test can start it and register a fixed reply for each path with
 * chained serve calls. It also builds URLs on the bound port and stops the server. Every reply, on
 * any path, adds one to requests.
 */
package com.solrivo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on this machine for the app's network jobs. Paths it was not given answer
 * 404.
 */
final class TestServer {
    private final HttpServer server;
    /**
     * How many requests were answered.
     */
    final AtomicInteger requests = new AtomicInteger();

    /**
     * Port 0 takes any free port.
     */
    TestServer(int port) throws IOException {
        // This binds to localhost only, and a backlog of 0 means the system default; a port
        // already in use throws here.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.start();
    }

    /**
     * Contexts match by path prefix, and registering the same path twice throws
     * IllegalArgumentException.
     */
    TestServer serve(String path, final String contentType, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The count goes up before the reply is written, so a request counts even if
                // sending it fails.
                requests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // An empty body passes length 0, which HttpServer takes as a chunked reply rather
                // than a fixed length.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        return this;
    }

    String url(String path) {
        // The port is read from the bound address, so a server made with port 0 reports the port
        // it really got.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 closes the server without waiting for exchanges still open.
        server.stop(0);
    }
}
