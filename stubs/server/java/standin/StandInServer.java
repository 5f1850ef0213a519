package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The stand-in for the servers the app talks to, on this machine's loopback only:
 * HTTP on 127.0.0.1:18080 (app server, OWL data APIs, owl2-api, school logic) and STOMP over
 * WebSocket on 127.0.0.1:18081. Data comes from stubs/server/data.
 * The broker (CapitalBroker's trading gateway, CapitalCerts' certificate service) is served on
 * 18080 too and, for the host names the app writes (pointed at 127.0.0.1 by the hosts file
 * stubs/server/data/hosts through -Djdk.net.hosts.file), on 127.0.0.1:80 and, with a certificate
 * made at start that this JVM is made to trust (LoopbackTls), 127.0.0.1:443.
 *
 * main() starts it and blocks; start() starts it once per JVM for tests and the start command.
 * The static grantMembership / grantPoints / lastOtp / lastMail calls are the stand-in's own calls
 * a test may make (they reach a stand-in of another process over /standin/ when that one holds the
 * ports); nothing else outside a valid purchase receipt changes membership or points.
 */
public final class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int WS_PORT = 18081;

    private static StandInServer running;
    /** Set when the ports belong to a stand-in in another process: the test calls then go to it over HTTP. */
    private static boolean remote;

    final Path data;
    final MarketData market;
    final AppServer app;
    final OwlApi owl;
    final StompBroker broker;
    final CapitalBroker capital;
    final CapitalCerts certs;
    private LoopbackTls tls;

    private StandInServer(Path data) throws Exception {
        this.data = data;
        market = new MarketData(data.resolve("market.json"));
        app = new AppServer(this);
        owl = new OwlApi(this);
        broker = new StompBroker(this);
        capital = new CapitalBroker(this);
        certs = new CapitalCerts(capital);
        capital.setCerts(certs);
    }

    public static void main(String[] args) throws Exception {
        start();
        log("listening on http://" + HOST + ":" + HTTP_PORT + " and ws://" + HOST + ":" + WS_PORT + " (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    /** Starts the stand-in once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (running != null || remote) return;
        HttpServer http = null;
        try {
            try {
                http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
            } catch (BindException busy) {
                if (!"stand-in".equals(control("ping", Map.of()))) throw busy;
                log("already running in another process on port " + HTTP_PORT + "; using it");
                remote = true;
                trustRemote();
                return;
            }
            StandInServer s = new StandInServer(findData());
            s.app.register(http);
            s.owl.register(http);
            s.capital.register(http);
            s.certs.register(http);
            http.createContext("/standin/", ex -> AppServer.guard(ex, s::control));
            http.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            s.openBrokerPorts(http.getExecutor());
            s.broker.start();
            running = s;
            log("started: data " + s.data);
        } catch (Exception e) {
            if (http != null) http.stop(0);
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    /**
     * The broker's hosts: its gateway (http) on port 80 and its certificate service (https) on 443,
     * which this JVM then trusts. Without the right to bind them (not root) they stay on 18080 only.
     */
    private void openBrokerPorts(Executor executor) {
        try {
            HttpServer plain = HttpServer.create(new InetSocketAddress(HOST, 80), 0);
            capital.register(plain);
            certs.register(plain);
            plain.setExecutor(executor);
            plain.start();
        } catch (IOException e) {
            log("port 80 not open (" + e + "); the broker gateway answers on " + HTTP_PORT + " only");
        }
        try {
            LoopbackTls t = new LoopbackTls();
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(t.serverContext));
            capital.register(secure);
            certs.register(secure);
            secure.setExecutor(executor);
            secure.start();
            LoopbackTls.trust(t.certificate);
            tls = t;
        } catch (Exception e) {
            log("port 443 not open (" + e + "); the certificate service answers on " + HTTP_PORT + " only");
        }
    }

    /** A stand-in of another process serves the broker's https port: trust its certificate. */
    private static void trustRemote() {
        String pem = control("tls-cert", Map.of());
        try {
            if (pem != null) LoopbackTls.trust(LoopbackTls.parse(pem));
        } catch (Exception e) {
            log("could not trust the other stand-in's certificate: " + e);
        }
    }

    /** The stand-in's own calls: its TLS certificate, the broker CA's certificate, else the app server's. */
    String answer(String op, Map<String, String> args) throws Exception {
        switch (op) {
            case "tls-cert":
                return tls == null ? null : tls.pem();
            case "broker-ca":
                return certs.caPem();
            default:
                return app.control(op, args);
        }
    }

    // ---- the stand-in's own calls (tests only) ----

    /** Makes the account a member for the given number of days from now. */
    public static void grantMembership(String account, int days) {
        call("grant-membership", Map.of("account", account, "days", String.valueOf(days)));
    }

    /** Adds points to the account (a negative number takes them away). */
    public static void grantPoints(String account, int points) {
        call("grant-points", Map.of("account", account, "points", String.valueOf(points)));
    }

    /** The last OTP code sent to the account's phone, or null. */
    public static String lastOtp(String account) {
        return call("last-otp", Map.of("account", account));
    }

    /** The last mail the stand-in sent to the account (the forgotten-password mail), or null. */
    public static String lastMail(String account) {
        return call("last-mail", Map.of("account", account));
    }

    /** The analytics events (fridge_url) stored for the category (ec), oldest first, as a JSON array of their fields. */
    public static String events(String category) {
        return call("events", Map.of("category", category));
    }

    /** The PEM certificate of the CA that signs the certificates the broker's service issues. */
    public static String brokerCaCertificate() {
        return call("broker-ca", Map.of());
    }

    private static String call(String op, Map<String, String> args) {
        start();
        if (!remote) {
            try {
                return running.answer(op, args);
            } catch (Exception e) {
                throw new IllegalStateException(op + " failed", e);
            }
        }
        String answer = control(op, args);
        if (answer == null && !op.startsWith("last-")) throw new IllegalStateException(op + " failed for " + args);
        return answer;
    }

    private void control(HttpExchange ex) throws Exception {
        String op = ex.getRequestURI().getPath().substring("/standin/".length());
        Map<String, String> args = form(body(ex));
        String answer = "ping".equals(op) ? "stand-in" : answer(op, args);
        send(ex, answer == null ? 404 : 200, "text/plain", answer == null ? "" : answer);
    }

    private static String control(String op, Map<String, String> args) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + HTTP_PORT + "/standin/" + op).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : args.entrySet()) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            c.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    // ---- shared helpers ----

    static Path findData() {
        String prop = System.getProperty("standin.data");
        if (prop != null) return Paths.get(prop);
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            Path d = p.resolve("stubs/server/data");
            if (Files.isDirectory(d)) return d;
        }
        throw new IllegalStateException("stubs/server/data not found from " + Paths.get("").toAbsolutePath());
    }

    static void log(String message) {
        System.out.println("[stand-in] " + message);
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** application/x-www-form-urlencoded (or a query string); the first value of a key wins. */
    static Map<String, String> form(byte[] body) {
        return form(new String(body, StandardCharsets.UTF_8));
    }

    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.putIfAbsent(k, v);
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
