package com.tellelin.android.testing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import stub.camera.CameraStandIn;
import stub.server.VmsData;
import stub.server.VmsServerStandIn;

/**
 * Starts the stand-ins of stubs/ once (per class loader: Robolectric gives each sandbox its own) and
 * makes the JVM trust the server stand-in's self-signed certificate for localhost before any
 * connection: trust-store properties, default SSLContext, HttpsURLConnection's socket factory and
 * host-name check, and Conscrypt's default trust for contexts initialised without trust managers.
 */
public final class StandIns {
    private static VmsServerStandIn server;
    private static CameraStandIn camera;

    private StandIns() {
    }

    /**
     * The running server stand-in (REST API and OpenID sign-in), started on first use with the
     * camera stand-in whose streams its answers point at.
     */
    public static synchronized VmsServerStandIn server() {
        if (server == null) {
            trustServerCertificate();
            try {
                camera = CameraStandIn.start(0);
                server = VmsServerStandIn.start(0);
            } catch (IOException e) {
                throw new IllegalStateException("stand-ins not started", e);
            }
            server.setStreamBase(camera.getRtspBase());
        }
        return server;
    }

    /** The camera stream stand-in (RTSP, and RTSP tunnelled over HTTPS, on one port). */
    public static CameraStandIn camera() {
        server();
        return camera;
    }

    /** "https://localhost:port", the address to give the app's server setting. */
    public static String serverUrl() {
        return server().getUrl();
    }

    /** What requests left on the server: push devices, scenario states, camera commands, audio. */
    public static VmsData serverData() {
        return server().getData();
    }

    private static void trustServerCertificate() {
        try (InputStream in = StandIns.class.getResourceAsStream(VmsServerStandIn.TRUSTSTORE)) {
            File trustStore = File.createTempFile("stand-in-truststore", ".p12");
            trustStore.deleteOnExit();
            Files.copy(in, trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", VmsServerStandIn.STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        forgetConscryptDefaultTrust();
        SSLContext context = VmsServerStandIn.sslContext(VmsServerStandIn.TRUSTSTORE, false);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // The certificate names localhost and 127.0.0.1; the JDK's default verifier refuses all hosts.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) ->
                host.equals("localhost") || host.equals("127.0.0.1"));
    }

    /**
     * Conscrypt, the TLS provider Robolectric puts first, is one for the whole JVM (sandboxes don't
     * load their own) and reads the trust store once, when the first context is initialised without
     * trust managers (HttpsURLConnection's first default socket factory, TunneledClientSSL). A test
     * class run earlier may have made it without the stand-ins' certificate: let it read the store
     * again.
     */
    private static void forgetConscryptDefaultTrust() {
        try {
            Class<?> parameters = Class.forName("org.conscrypt.SSLParametersImpl");
            for (String name : new String[]{"defaultX509TrustManager", "defaultParameters"}) {
                Field field = parameters.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Conscrypt's default trust not reset", e);
        }
    }
}
