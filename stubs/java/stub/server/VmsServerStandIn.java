// Stand-in for the video-management server the app talks to (not rebuilt: the real one commands
// cameras and signs users in). One HTTPS server on the loopback interface serves the OpenID Connect
// endpoints (OpenIdEndpoints), the VMS REST API, its images and web views (VmsApi), answering from
// the data file server/vms-data.json (VmsData) and from the request.
// Start alone: java -cp <classes>:<gson.jar> stub.server.VmsServerStandIn <port>   (0 = a free port)
package stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VmsServerStandIn {

    /** Class-path resources: the server's key (CN=localhost, SAN localhost and 127.0.0.1) and a store trusting it. */
    public static final String KEYSTORE = "/server/server-keystore.p12";
    public static final String TRUSTSTORE = "/server/server-truststore.p12";
    public static final String STORE_PASSWORD = "changeit";

    private final VmsData data;
    private final OpenIdEndpoints openId;
    private final VmsApi api;
    private HttpsServer server;

    public VmsServerStandIn() {
        data = VmsData.load();
        openId = new OpenIdEndpoints(data);
        api = new VmsApi(this, data, openId);
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static VmsServerStandIn start(int port) throws IOException {
        VmsServerStandIn standIn = new VmsServerStandIn();
        standIn.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.setHttpsConfigurator(new HttpsConfigurator(sslContext(KEYSTORE, true)));
        standIn.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vms-stand-in");
            t.setDaemon(true);
            return t;
        }));
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "https://localhost:port", what the app's server setting is given. */
    public String getUrl() {
        return "https://localhost:" + getPort();
    }

    /** The state the requests built up, for checks. */
    public VmsData getData() {
        return data;
    }

    /**
     * Where the camera stream stand-in listens: live, record and permanent-record answers point there.
     * rtspBase is e.g. "rtsp://localhost:8554"; each camera's "stream" of the data file is appended.
     */
    public void setStreamBase(String rtspBase) {
        data.streamBase = rtspBase;
    }

    /** An SSL context with the shipped key (server) or the shipped trust store (clients). */
    public static SSLContext sslContext(String resource, boolean asServer) {
        try (InputStream in = VmsServerStandIn.class.getResourceAsStream(resource)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            if (asServer) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, STORE_PASSWORD.toCharArray());
                context.init(kmf.getKeyManagers(), null, null);
            } else {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                context.init(null, tmf.getTrustManagers(), null);
            }
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + resource, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(OpenIdEndpoints.BASE)) {
                openId.handle(exchange, path.substring(OpenIdEndpoints.BASE.length()));
            } else {
                api.handle(exchange, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(exchange, 500, "Internal error", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---- small helpers shared by the endpoints

    static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Parameters of an x-www-form-urlencoded string (query or form body); the first value wins. */
    static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            params.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void sendError(HttpExchange exchange, int status, String message, String developerMessage) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        error.addProperty("developerMessage", developerMessage);
        sendText(exchange, status, "application/json", error.toString());
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    public static void main(String[] args) throws IOException {
        VmsServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            standIn.setStreamBase(args[1]);
        }
        // The server's dispatcher thread keeps the JVM running until it is killed.
        System.out.println("VMS server stand-in on " + standIn.getUrl());
    }
}
