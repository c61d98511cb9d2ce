// Stand-in for the app's back end, which can't be had here. It keeps and prints every purchase
// failure reason it receives and answers the purchase sync from a JSON data file of the form
// {"<user id>": {"subscriptions": [...], "issues": [...]}}.
// Run by hand: java stubs/server/com/newstand/server/BackendServer.java PORT DATA_FILE
package com.newstand.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    private final HttpServer server;
    private final String data;
    private final List<Map<String, String>> reasons = new CopyOnWriteArrayList<>();

    public BackendServer(int port, String data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/purchase_failure_reason", this::receiveReason);
        server.createContext("/user_purchases", this::answerSync);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(Integer.parseInt(args[0]), Files.readString(Paths.get(args[1])));
        System.out.println("back end stand-in listening on http://localhost:" + args[0] + "/");
    }

    public List<Map<String, String>> getReasons() {
        return reasons;
    }

    public void stop() {
        server.stop(0);
    }

    private void receiveReason(HttpExchange exchange) throws IOException {
        Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reasons.add(fields);
        System.out.println("purchase failure reason: " + fields);
        reply(exchange, "{\"status\":\"ok\"}");
    }

    private void answerSync(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String user = member(data, query.get("user_id"));
        String items = user == null ? null : member(user, query.get("kind"));
        reply(exchange, items == null ? "[]" : items);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The JSON text of the member of a JSON object with that name, or null when it has none. */
    static String member(String object, String name) {
        int i = object.indexOf('{') + 1;
        while (true) {
            i = skipSpace(object, i);
            if (i >= object.length() || object.charAt(i) != '"')
                return null;
            int keyEnd = skipValue(object, i);
            int valueStart = skipSpace(object, object.indexOf(':', keyEnd) + 1);
            int valueEnd = skipValue(object, valueStart);
            if (object.substring(i + 1, keyEnd - 1).equals(name))
                return object.substring(valueStart, valueEnd);
            i = skipSpace(object, valueEnd);
            if (i < object.length() && object.charAt(i) == ',')
                i++;
        }
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        return i;
    }

    /** The index just past the JSON value that starts at i. */
    private static int skipValue(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\')
                    i++;
                else if (c == '"') {
                    inString = false;
                    if (depth == 0)
                        return i + 1;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (--depth <= 0)
                    return depth == 0 ? i + 1 : i;
            } else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) {
                return i;
            }
        }
        return i;
    }
}
