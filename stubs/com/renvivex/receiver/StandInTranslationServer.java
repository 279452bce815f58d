// Stand-in for the translation service that names the receiver's shared web apps: a small HTTP server on loopback answering POST /translate from the texts given on its command line.
package com.renvivex.receiver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers {"keys": [...], "locale": "en-US"} with {"success": true, "translations": {key: text}}
 * for the keys it knows (texts are the same in every locale), and logs each request.
 */
public class StandInTranslationServer {

    private final Map<String, String> texts;
    private final Gson gson = new Gson();
    private HttpServer server;

    /** texts: "key=text" pairs, comma separated. */
    public StandInTranslationServer(String texts) {
        this.texts = new HashMap<>();
        for (String pair : texts.isEmpty() ? new String[0] : texts.split(",")) {
            String[] parts = pair.split("=", 2);
            this.texts.put(parts[0], parts[1]);
        }
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port bound. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/translate", this::translate);
        server.start();
        int bound = server.getAddress().getPort();
        System.out.println("[translations] listening on 127.0.0.1:" + bound + " with " + texts.keySet());
        return bound;
    }

    public void stop() {
        server.stop(0);
    }

    private void translate(HttpExchange exchange) throws IOException {
        JsonObject request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        System.out.println("[translations] " + exchange.getRequestMethod() + " " + request);
        JsonObject reply = new JsonObject();
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod()) || request == null || !request.has("keys")) {
            status = 400;
            reply.addProperty("success", false);
            reply.addProperty("error", "expected POST {keys, locale}");
        } else {
            JsonObject found = new JsonObject();
            JsonArray keys = request.getAsJsonArray("keys");
            for (JsonElement key : keys) {
                if (texts.containsKey(key.getAsString())) {
                    found.addProperty(key.getAsString(), texts.get(key.getAsString()));
                }
            }
            reply.addProperty("success", true);
            reply.add("translations", found);
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Options: --port P --translations KEY=TEXT,... */
    public static void main(String[] args) throws IOException {
        int port = 0;
        String texts = "";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--translations".equals(args[i])) {
                texts = args[i + 1];
            } else {
                throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new StandInTranslationServer(texts).start(port);
    }
}
