/*
 * STAND-IN for the app's back end and for the PubNub service. This is not the real back end and
 * not PubNub: it is one small in-memory server that the app's JVM talks to in tests and when the
 * app is started by hand. Every answer is computed from the state it keeps (see Backend and
 * PubnubService); reset() clears that state.
 *
 * Start / stop:
 *   StandInServer.start()  idempotent; plain HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 and an
 *                          HTTPS tunnelling proxy on 127.0.0.1:3128 (see below)
 *   StandInServer.stop()   closes all three
 *   StandInServer.reset()  forgets users, sessions, chats, blocks, PubNub messages and push devices
 *   main(String[])         starts it and blocks (java -cp <classes>:<org.json jar> standin.StandInServer)
 * Any host name reaches the same handlers: the app's calls are routed by their one-segment path
 * (/twitter_login, /s_msg, ...), PubNub's by their longer paths (/v2/subscribe/..., /v2/history/...,
 * /v1/push/..., /v2/presence/..., /time/0), and /images/... serves a small plain PNG.
 *
 * Files beside this one (directory from system property standin.dir, default "stubs/standin"):
 *   accounts.json       the stand-in's Twitter-side accounts (names, descriptions, who follows whom)
 *   image.png           the image served for every profile and banner image URL
 *   hosts               for -Djdk.net.hosts.file: maps the app's host names and pubsub.pubnub.com
 *                       to 127.0.0.1
 *   standin-server.p12  the server's self-signed key and certificate (password "standin")
 *   standin-trust.p12   trust store with only that certificate (password "standin"), for
 *                       -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=standin
 *                       -Djavax.net.ssl.trustStoreType=PKCS12
 * The two .p12 files were made with:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=standin" \
 *     -storetype PKCS12 -keystore standin-server.p12 -storepass standin -keypass standin \
 *     -ext "SAN=dns:localhost,dns:api.backend.example,dns:api.example,dns:backend.example,dns:timeline-api.example,dns:api.chatservice.example,dns:site.example,dns:pubsub.pubnub.com,dns:*.pubnub.com,ip:127.0.0.1"
 *   keytool -exportcert -alias standin -keystore standin-server.p12 -storepass standin -rfc -file standin.crt
 *   keytool -importcert -noprompt -alias standin -file standin.crt -storetype PKCS12 \
 *     -keystore standin-trust.p12 -storepass standin
 *
 * PubNub host names: the PubNub 3.7.10 client sends every request over https to
 * "pubsub-<random number>.pubnub.com" (a new random number per client instance and on each
 * disconnectAndResubscribe), which no hosts file can list. The JVM therefore also gets
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=3128: the client then asks this server's proxy
 * port to CONNECT to that host, and the proxy tunnels the bytes to the HTTPS port here, whose
 * certificate covers *.pubnub.com.
 * The app's own calls (Apache HttpClient) ignore that setting and reach us through the hosts file
 * (were they proxied, the tunnel would bring them here all the same).
 *
 * -Dstandin.log=true prints every request to standard error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    public static final int PROXY_PORT = 3128;
    private static final String PASSWORD = "standin";
    private static final boolean LOG = Boolean.getBoolean("standin.log");

    private static HttpServer http;
    private static HttpsServer https;
    private static ServerSocket proxy;
    private static ExecutorService pool;
    private static PubnubService pubnub;
    private static Backend backend;
    private static byte[] image;

    private StandInServer() {
    }

    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            Path dir = Path.of(System.getProperty("standin.dir", "stubs/standin"));
            image = Files.readAllBytes(dir.resolve("image.png"));
            pubnub = new PubnubService();
            backend = new Backend(Files.readString(dir.resolve("accounts.json")), pubnub);

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(dir.resolve("standin-server.p12"))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
            https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", StandInServer::handle);
                server.setExecutor(pool);
                server.start();
            }
            proxy = new ServerSocket(PROXY_PORT, 50, loopback);
            ServerSocket listening = proxy;
            pool.execute(() -> acceptTunnels(listening));
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (pubnub != null) {
            pubnub.shutdown();
        }
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (proxy != null) {
            try {
                proxy.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        http = null;
        https = null;
        proxy = null;
        pool = null;
    }

    public static synchronized void reset() {
        if (backend != null) {
            backend.reset();
            pubnub.reset();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server listening on 127.0.0.1:" + HTTP_PORT + ", " + HTTPS_PORT
                + " (https) and " + PROXY_PORT + " (https proxy)");
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!body.isEmpty() && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(body, params);
            }
            String rawPath = exchange.getRequestURI().getRawPath();
            if (LOG) {
                System.err.println("[standin] " + exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI()
                        + (body.isEmpty() ? "" : " body=" + body));
            }
            if (rawPath.startsWith("/images/")) {
                send(exchange, 200, "image/png", image);
                return;
            }
            List<String> path = new ArrayList<>();
            for (String segment : rawPath.split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            Object answer = path.size() == 1 ? backend.handle(path.get(0), params) : pubnub.handle(path, params);
            if (answer == null) {
                send(exchange, 404, "application/json", "{\"status\":\"err_not_found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            if (LOG) {
                e.printStackTrace();
            }
            send(exchange, 500, "application/json", "{\"status\":\"err_server\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (IOException e) {
            // the caller went away; nothing to tell it
        }
    }

    // The https proxy: accepts "CONNECT host:443" and tunnels the bytes to our own HTTPS port.
    private static void acceptTunnels(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                pool.execute(() -> tunnel(client));
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (LOG) {
                System.err.println("[standin] proxy " + head.lines().findFirst().orElse(""));
            }
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket server = new Socket(InetAddress.getByName("127.0.0.1"), HTTPS_PORT)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                pool.execute(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                        server.shutdownOutput();
                    } catch (IOException ignored) {
                        // either side closed
                    }
                });
                server.getInputStream().transferTo(out);
            }
        } catch (Exception ignored) {
            // either side closed
        }
    }

    // Reads the request head up to its blank line (at most 8 KiB).
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (!head.toString().endsWith("\r\n\r\n") && head.length() < 8192 && (c = in.read()) >= 0) {
            head.append((char) c);
        }
        return head.toString();
    }
}
