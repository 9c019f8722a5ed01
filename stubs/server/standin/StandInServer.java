// Stand-in for every server the app names (videomore API, mobile CMS, demon, recognition, ads, Twitter, media):
// one process on ports 80, 443 and 8087 of this machine, which stubs/hosts maps those host names to.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers are computed from the request and the data files under stubs/data. Every request is kept,
 * so a run can read what arrived: GET http://stand-in.local/requests.
 * Usage: java standin.StandInServer <stubs dir> [http port] [https port] [demon port]
 */
public final class StandInServer {

    /** A handler for one host and path. */
    public interface Route {
        void handle(Exchange ex) throws Exception;
    }

    static final Gson GSON = new Gson();
    static Path stubs;
    private static final Map<String, Route> routes = new LinkedHashMap<>();
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> failures = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        stubs = Paths.get(args.length > 0 ? args[0] : "stubs");
        int http = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int https = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        int demon = args.length > 3 ? Integer.parseInt(args[3]) : 8087;

        route("stand-in.local", "/requests", ex -> {
            String log;
            synchronized (requests) {
                log = String.join("\n", requests) + "\n";
            }
            ex.text(200, log);
        });
        // A test plays a server error: the next `times` requests to that host and path answer 503.
        route("stand-in.local", "/fail", ex -> {
            synchronized (failures) {
                failures.put(ex.param("at"), Integer.parseInt(ex.param("times")));
            }
            ex.text(200, "ok");
        });
        // A new run stops the servers an earlier run left behind.
        route("stand-in.local", "/quit", ex -> {
            ex.text(200, "bye");
            System.exit(0);
        });
        Shell.register();
        Content.register();
        Ads.register();
        SecondScreen.register();
        Social.register();

        for (int port : new int[]{http, demon}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            serve(server);
        }
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", https), 50);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        serve(secure);
        System.out.println("stand-in servers up");
    }

    /** Registers a route; path "/x/*" matches every path under /x/. */
    static void route(String host, String path, Route r) {
        routes.put(host + path, r);
    }

    static JsonElement json(String dataFile) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(stubs.resolve("data").resolve(dataFile)), StandardCharsets.UTF_8));
    }

    private static void serve(HttpServer server) {
        server.createContext("/", StandInServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void dispatch(HttpExchange he) throws IOException {
        Exchange ex = new Exchange(he);
        if (!ex.host.equals("stand-in.local")) {
            requests.add(ex.method + " " + ex.host + ex.path + (ex.rawQuery == null ? "" : "?" + ex.rawQuery)
                    + (ex.body.length > 0 ? " " + new String(ex.body, StandardCharsets.UTF_8).replace('\n', ' ') : ""));
        }
        try {
            if (fails(ex.host + ex.path)) {
                ex.text(503, "unavailable");
                return;
            }
            Route r = routes.get(ex.host + ex.path);
            for (String prefix = ex.path; r == null && prefix.lastIndexOf('/') >= 0; ) {
                prefix = prefix.substring(0, prefix.lastIndexOf('/'));
                r = routes.get(ex.host + prefix + "/*");
            }
            Path file = stubs.resolve("data/files").resolve(ex.host + ex.path).normalize();
            if (r != null) {
                r.handle(ex);
            } else if (file.startsWith(stubs.resolve("data/files")) && Files.isRegularFile(file)) {
                ex.send(200, Files.probeContentType(file), Files.readAllBytes(file));
            } else {
                ex.text(404, "not found: " + ex.host + ex.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.text(500, String.valueOf(e));
        } finally {
            he.close();
        }
    }

    /** Counts down a failure asked for that host and path; true while one is left. */
    private static boolean fails(String hostAndPath) {
        synchronized (failures) {
            Integer left = failures.remove(hostAndPath);
            if (left != null && left > 1) failures.put(hostAndPath, left - 1);
            return left != null;
        }
    }

    private static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(stubs.resolve("keystore.p12").toFile())) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** One request and its answer. */
    public static final class Exchange {
        final HttpExchange he;
        final String method, host, path, rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Exchange(HttpExchange he) throws IOException {
            this.he = he;
            method = he.getRequestMethod();
            String h = he.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            path = he.getRequestURI().getRawPath();
            rawQuery = he.getRequestURI().getRawQuery();
            parseForm(rawQuery, query);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            he.getRequestBody().transferTo(out);
            body = out.toByteArray();
        }

        /** Parses a query or form body "a=1&b=2" into the map, decoding its values. */
        static void parseForm(String form, Map<String, String> into) {
            if (form == null) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String param(String name) {
            return query.get(name);
        }

        String header(String name) {
            return he.getRequestHeaders().getFirst(name);
        }

        void header(String name, String value) {
            he.getResponseHeaders().add(name, value);
        }

        void send(int status, String contentType, byte[] data) throws IOException {
            if (contentType != null) he.getResponseHeaders().set("Content-Type", contentType);
            he.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = he.getResponseBody()) {
                out.write(data);
            }
        }

        void text(int status, String text) throws IOException {
            send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void json(int status, Object value) throws IOException {
            String text = value instanceof String ? (String) value : GSON.toJson(value);
            send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        void redirect(String location) throws IOException {
            he.getResponseHeaders().set("Location", location);
            send(302, null, new byte[0]);
        }
    }
}
