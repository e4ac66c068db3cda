/*
 * Stand-in for the Messenger Send API, which cannot be reached from here. It takes the POSTs of the
 * bot, prints each body on one line, keeps them for tests and answers as the Send API does.
 * Runs by itself: java stubs/java/com/calravio/stubs/SendApiStub.java 8089
 */
package com.calravio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server standing in for the Messenger Send API
 */
public class SendApiStub {

    private static final Pattern RECIPIENT = Pattern.compile("\"recipient\":\\{\"id\":\"([^\"]*)\"");

    private final HttpServer server;

    /** The bodies of the POSTs taken, in order */
    private final List<String> bodies = new CopyOnWriteArrayList<String>();

    private SendApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Every path answers here, unlike the Send API, which takes messages only at me/messages.
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @param port
     *            the port to listen on, 0 for a free one
     * @return the running stand-in
     * @throws IOException
     */
    public static SendApiStub start(int port) throws IOException {
        return new SendApiStub(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<String> getBodies() {
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getQuery();
        String answer;
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "{\"error\":{\"message\":\"Only POST is supported\",\"code\":100}}";
        } else if (query == null || !query.matches("(.*&)?access_token=[^&]+.*")) {
            status = 400;
            answer = "{\"error\":{\"message\":\"An access token is required\",\"code\":190}}";
        } else {
            bodies.add(body);
            System.out.println(body.replace('\n', ' '));
            Matcher matcher = RECIPIENT.matcher(body);
            status = 200;
            answer = "{\"recipient_id\":\"" + (matcher.find() ? matcher.group(1) : "")
                    + "\",\"message_id\":\"m_" + bodies.size() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Send API stand-in listening on http://localhost:" + port + "/");
    }
}
