/*
 * Local stand-in server. It stands in for the servers the app and its SDK talk to and that can't
 * be had here: the company's REST server (tenant.example, with the EULA and the licence check on
 * auth.example and id-service.example), the Face API, the speaker-verification API and the
 * address-verification service. StandInServer.start() binds a free port on 127.0.0.1 and sets
 * the Java system property `blockid.standin` to `http://127.0.0.1:<port>`; every OkHttp client
 * the SDK builds goes through HostSetting, which then sends each request here with header
 * `X-Original-Host: <host the code named>` and the path and query unchanged. The server picks
 * the service by that host and the longest matching path prefix, records every request (for
 * tests to read through received()) and computes each answer from what it receives: its own
 * P-256 key and the app's ECDH/AES token format, records stored per DID, phone and e-mail links,
 * QR login sessions and cloud OTP sessions. The licence endpoint always refuses. stop() shuts it
 * down and clears the property.
 */
package standin;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loopback HTTP server that routes by (X-Original-Host, path prefix) and records every request. */
public final class StandInServer {

    /** The setting that points every host the code names at this server. */
    public static final String SETTING = "blockid.standin";
    /** Header HostSetting adds with the host the request was meant for. */
    public static final String ORIGINAL_HOST = "X-Original-Host";

    private static final String BODY_ATTRIBUTE = "standin.body";
    private static final String BYTES_ATTRIBUTE = "standin.bytes";

    /** One request as it arrived. */
    public static final class Received {
        public final String host;
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Received(String host, String method, String path, String query, Map<String, List<String>> headers, String body) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** First value of a header (name case-insensitive), or null. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Crypto crypto = new Crypto();
    private final Map<String, Map<String, HttpHandler>> routes = new ConcurrentHashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final String baseUrl;

    public final CompanyApi company;
    public final FaceApi face;
    public final SpeakerApi speaker;
    public final AddressApi address;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        company = new CompanyApi(this);
        face = new FaceApi(this);
        speaker = new SpeakerApi(this);
        address = new AddressApi(this);
    }

    /** Starts the server on a free loopback port and sets `blockid.standin` to its URL. */
    public static StandInServer start() {
        try {
            StandInServer server = new StandInServer();
            server.http.start();
            System.setProperty(SETTING, server.baseUrl);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not bind", e);
        }
    }

    /** Stops the server and clears `blockid.standin`. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (baseUrl.equals(System.getProperty(SETTING))) {
            System.clearProperty(SETTING);
        }
    }

    /** `http://127.0.0.1:<port>`. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The server's own key pair (the company server's "publicKey"). */
    public Crypto crypto() {
        return crypto;
    }

    /** Registers a handler for requests meant for host whose path starts with pathPrefix. */
    public void route(String host, String pathPrefix, HttpHandler handler) {
        routes.computeIfAbsent(host.toLowerCase(Locale.ROOT), h -> new ConcurrentHashMap<>()).put(pathPrefix, handler);
    }

    /** A copy of every request received so far, in order. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The requests received so far for host whose path starts with pathPrefix. */
    public List<Received> received(String host, String pathPrefix) {
        List<Received> out = new ArrayList<>();
        for (Received r : received()) {
            if (r.host.equalsIgnoreCase(host) && r.path.startsWith(pathPrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The request body (UTF-8), as read once by the dispatcher. */
    public static String readBody(HttpExchange exchange) {
        Object body = exchange.getAttribute(BODY_ATTRIBUTE);
        return body == null ? "" : (String) body;
    }

    /** The request body as raw bytes (binary uploads such as audio). */
    public static byte[] readBytes(HttpExchange exchange) {
        Object bytes = exchange.getAttribute(BYTES_ATTRIBUTE);
        return bytes == null ? new byte[0] : (byte[]) bytes;
    }

    /** The host the request was meant for: X-Original-Host, else the Host header, without port. */
    public static String originalHost(HttpExchange exchange) {
        Headers headers = exchange.getRequestHeaders();
        String host = headers.getFirst(ORIGINAL_HOST);
        if (host == null) {
            host = headers.getFirst("Host");
        }
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon >= 0 ? host.substring(0, colon) : host).trim().toLowerCase(Locale.ROOT);
    }

    /** Sends a JSON reply with the given HTTP status. */
    public static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        sendJson(exchange, status, json.toString());
    }

    /** Sends a JSON text reply with the given HTTP status. */
    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends raw bytes with a content type. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        byte[] raw = readAll(exchange.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        exchange.setAttribute(BODY_ATTRIBUTE, body);
        exchange.setAttribute(BYTES_ATTRIBUTE, raw);
        String host = originalHost(exchange);
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
        }
        received.add(new Received(host, exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                Collections.unmodifiableMap(headers), body));

        HttpHandler handler = null;
        int best = -1;
        Map<String, HttpHandler> forHost = routes.get(host);
        if (forHost != null) {
            for (Map.Entry<String, HttpHandler> e : forHost.entrySet()) {
                if (path.startsWith(e.getKey()) && e.getKey().length() > best) {
                    best = e.getKey().length();
                    handler = e.getValue();
                }
            }
        }
        try {
            if (handler == null) {
                sendJson(exchange, 404, "{\"code\":\"404\",\"message\":\"No service at " + host + path + "\"}");
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(exchange, 500, "{\"code\":\"500\",\"message\":\"stand-in error\"}");
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
