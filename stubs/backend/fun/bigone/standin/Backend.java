/*
 * Stand-in for the BigOne backend at https://downloads.example, used by the tests and the start
 * command. A JDK HTTPS server on port 443 of the address that the test JVM's hosts file
 * (stubs/hosts, or -Dstandin.hosts=FILE) gives the origin's host, with a certificate made at first
 * start and trusted by this JVM's HTTPS connections.
 * State lives in memory; each area of the API registers its routes in its own class.
 */
package fun.bigone.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Dispatches each HTTPS request by exact "METHOD path" lookup in a map that route fills, as
 * Accounts does from its constructor while these fields are built. serve records the request in
 * seen and builds a Call whose headers keep the first value under a lower-cased name and whose
 * body becomes JSON only when its trimmed text starts with "{". An unknown route gives 404, and
 * any exception, invalid JSON included, gives 500 with the exception's text. An empty reply body
 * is sent with no body at all. start binds only once, retrying a busy port every second.
 */
public final class Backend {
    public static final String ORIGIN = "https://downloads.example";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static Backend instance;

    /** One request as the stand-in sees it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final JSONObject body;
        public final byte[] raw;

        Call(String method, String path, Map<String, String> query, byte[] raw) throws Exception {
            this.method = method;
            this.path = path;
            this.query = query;
            this.raw = raw;
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            this.body = text.startsWith("{") ? new JSONObject(text) : null;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The bo_session cookie value the request carries, or null. */
        public String sessionCookie() {
            String cookies = header("Cookie");
            if (cookies == null) return null;
            for (String part : cookies.split(";")) {
                String pair = part.trim();
                if (pair.startsWith("bo_session=")) return pair.substring("bo_session=".length());
            }
            return null;
        }
    }

    /** What a route answers: a status, a body and its type, and extra headers. */
    public static final class Reply {
        public final int status;
        public final byte[] body;
        public final String type;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();

        public Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply json(JSONObject value) {
            return new Reply(200, value.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public static Reply error(int status, String message) {
            return new Reply(status, ("{\"ok\":false,\"error\":" + JSONObject.quote(message) + "}")
                    .getBytes(StandardCharsets.UTF_8), "application/json");
        }

        public Reply header(String name, String value) {
            headers.computeIfAbsent(name, ignored -> new ArrayList<>()).add(value);
            return this;
        }
    }

    public interface Route {
        Reply handle(Call call) throws Exception;
    }

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Every request seen, as "METHOD /path?query", oldest first. */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    public final SecureRandom random = new SecureRandom();
    public final Updates updates = new Updates(this);
    public final Accounts accounts = new Accounts(this);
    public final Ledger ledger = new Ledger(this);
    public final Notifications notifications = new Notifications(this);
    public final Markets markets = new Markets(this);
    public final WalletSwaps swaps = new WalletSwaps(this);
    public final WalletCopy walletCopy = new WalletCopy(this);
    public final WalletActivity walletActivity = new WalletActivity(this);

    private Backend() {}

    /** Starts the stand-in once per JVM (or class loader) and returns it. */
    public static synchronized Backend start() throws Exception {
        if (instance != null) return instance;
        Backend backend = new Backend();
        SSLContext tls = tls();
        HttpsServer server = bind(new InetSocketAddress(InetAddress.getByName("downloads.example"), 443));
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", backend::serve);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        instance = backend;
        return backend;
    }

    /** Binds the address; while another test JVM holds it, waits up to ten minutes for it. */
    private static HttpsServer bind(InetSocketAddress address) throws Exception {
        long end = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                return HttpsServer.create(address, 64);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /** A random URL-safe token of the given number of bytes. */
    public String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream input = exchange.getRequestBody()) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            seen.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            Call call = new Call(method, path, query(rawQuery), input.readAllBytes());
            exchange.getRequestHeaders().forEach((name, values) -> call.headers.put(name.toLowerCase(), values.get(0)));
            Route route = routes.get(method + " " + path);
            reply = route == null ? Reply.error(404, "Not found") : route.handle(call);
        } catch (Exception error) {
            reply = Reply.error(500, String.valueOf(error));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The key store of the stand-in's certificate, made with the JDK's keytool at first start. */
    private static SSLContext tls() throws Exception {
        File store = new File("target/standin-tls.p12");
        if (!store.isFile()) {
            store.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-validity", "3650",
                    "-dname", "CN=downloads.example", "-ext", "SAN=dns:downloads.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, STORE_PASSWORD);
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
