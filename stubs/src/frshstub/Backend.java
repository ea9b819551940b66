/*
 * Stand-in for the app's backend server, which can't be had here. It serves the app's host names
 * (pointed at 127.0.0.1 by stubs/hosts) over http on port 80 and https on port 443, from the data
 * in stubs/data.json and the state it keeps in memory. Each area of the app has its own file of
 * endpoints (StartApi, LocationApi, ...); this file holds the servers, the routing and the images.
 */
package frshstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** One endpoint: answers a call. */
    public interface Endpoint {
        Reply handle(Call call) throws Exception;
    }

    static final Gson GSON = new Gson();
    private static final Map<String, Endpoint> exact = new LinkedHashMap<>();
    private static final Map<String, Endpoint> prefixes = new LinkedHashMap<>();
    static Store store;

    /** A path ending in '*' matches every path that starts with what comes before it. */
    static void route(String path, Endpoint endpoint) {
        if (path.endsWith("*")) {
            prefixes.put(path.substring(0, path.length() - 1), endpoint);
        } else {
            exact.put(path, endpoint);
        }
    }

    /** Arguments: data file, keystore (PKCS12), keystore password. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        store = new Store(args[0]);
        StartApi.register();
        LocationApi.register();
        OrderApi.register();
        TrackApi.register();
        AccountApi.register();
        ShopApi.register();
        AlarmApi.register();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", Backend::serve);
        http.setExecutor(Executors.newFixedThreadPool(8));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Backend::serve);
        https.setExecutor(Executors.newFixedThreadPool(8));

        http.start();
        https.start();
        System.out.println("backend stand-in listening on 127.0.0.1:80 and :443");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            Endpoint endpoint = exact.get(call.path);
            if (endpoint == null) {
                for (Map.Entry<String, Endpoint> p : prefixes.entrySet()) {
                    if (call.path.startsWith(p.getKey())) {
                        call.rest = URLDecoder.decode(call.path.substring(p.getKey().length()), StandardCharsets.UTF_8);
                        endpoint = p.getValue();
                        break;
                    }
                }
            }
            if (endpoint != null) {
                reply = endpoint.handle(call);
            } else if (store.images.contains(call.path.substring(1))) {
                reply = Reply.png(call.path);
            } else {
                reply = Reply.status(404, "no such page: " + call.path);
            }
            System.out.println(call.method + " " + call.host + call.path + " -> " + reply.status);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, "stand-in error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** What the app sent. */
    public static class Call {
        public final String method, host, path, body, cookie;
        /** The part of the path after a prefix route. */
        public String rest = "";

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            path = exchange.getRequestURI().getPath();
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /** The body as a JSON object (empty when there is none). */
        public JsonObject json() {
            JsonElement e = body.isBlank() ? null : JsonParser.parseString(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The body as form fields (application/x-www-form-urlencoded). */
        public Map<String, String> form() {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return fields;
        }

        /** The logged-in user named by the session in the Cookie header, or null. */
        public Store.User user() {
            return store.userForCookie(cookie);
        }
    }

    /** What the stand-in answers. */
    public static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply json(Object value) {
            Reply r = new Reply();
            r.body = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply html(String page) {
            Reply r = new Reply();
            r.contentType = "text/html; charset=utf-8";
            r.body = page.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply status(int status, String text) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = "text/plain; charset=utf-8";
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** A plain image: one solid disc whose colour comes from the image's name. */
        static Reply png(String name) throws IOException {
            BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 120, 80);
            g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
            g.fillOval(25, 5, 70, 70);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            Reply r = new Reply();
            r.contentType = "image/png";
            r.body = out.toByteArray();
            return r;
        }
    }
}
