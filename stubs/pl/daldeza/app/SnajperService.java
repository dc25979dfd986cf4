// Stand-in for the Snajper service, which isn't this code's: keeps snipes and their events in memory on 127.0.0.1.
package pl.daldeza.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SnajperService {
    final JSONArray snipes = new JSONArray(), events = new JSONArray();
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    SnajperService() throws IOException {
        server.createContext("/snipes", exchange -> {
            int status = 201;
            synchronized (this) {
                try {
                    JSONObject snipe = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if (!"POST".equals(exchange.getRequestMethod()) || !snipe.has("url")) status = 400;
                    else events.put(new JSONObject().put("id", snipes.put(snipe).length()).put("created", System.currentTimeMillis())
                        .put("text", "Dodano strzał: " + snipe.optString("title")));
                } catch (JSONException error) { status = 400; }
            }
            exchange.sendResponseHeaders(status, -1); exchange.close();
        });
        server.createContext("/events", exchange -> {
            JSONArray newer = new JSONArray();
            synchronized (this) {
                long after = Long.parseLong(exchange.getRequestURI().getQuery().replace("after=", ""));
                for (int i = 0; i < events.length(); i++) if (events.optJSONObject(i).optLong("id") > after) newer.put(events.opt(i));
            }
            byte[] body = newer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length); exchange.getResponseBody().write(body); exchange.close();
        });
        server.start();
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
}
