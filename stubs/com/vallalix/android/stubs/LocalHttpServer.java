/*
 * Stand-in for the crash-report collector and the game's JSON server: a small HTTP server on
 * 127.0.0.1, on a free port. It keeps each body POSTed to /crashes and answers 200, answers a POST
 * to /json with 200 and a JSON object that holds the posted JSON, and gives 404 to anything else.
 */
package com.vallalix.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalHttpServer implements HttpHandler {

    public final List<String> crashes = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    public LocalHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer = "";
        if (post && "/crashes".equals(path)) {
            crashes.add(body);
        } else if (post && "/json".equals(path)) {
            answer = "{\"received\":" + body + "}";
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            status = 404;
            answer = "Not Found";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
