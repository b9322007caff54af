/*
 * Checks the static VPRestClient calls against a JDK HttpServer on a free loopback port. The
 * handler logs each request into seen as method, Authorization, Content-Type and bracketed body.
 * It answers /missing with 404 and an error JSON, and every other path with 200 and {"data":1}.
 * Tests compare the entries of seen in request order.
 */
package com.tellelin.android.network.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.squareup.okhttp.HttpUrl;
import com.sun.net.httpserver.HttpServer;
import com.tellelin.android.exceptions.VPRestCallException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VPRestClientTest {
    private HttpServer server;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; url() reads it back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " [" + body + "]");
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] answer = (missing ? "{\"status\":404,\"message\":\"No camera\"}" : "{\"data\":1}")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client reads the whole JSON without a chunked
            // response.
            exchange.sendResponseHeaders(missing ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpUrl url(String path) {
        return HttpUrl.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    public void sendsMethodAuthorizationAndJsonBody() throws Exception {
        assertEquals("{\"data\":1}", VPRestClient.callRestWS(url("/a"), "Bearer t1"));
        VPRestClient.callPostRestWS(url("/a"), "{\"x\":1}", "Bearer t2");
        VPRestClient.callPutRestWS(url("/a"), null, "Bearer t3");

        // A GET sends no Content-Type, so the log shows null and an empty body.
        assertEquals("GET Bearer t1 null []", seen.get(0));
        assertEquals("POST Bearer t2 application/json; charset=utf-8 [{\"x\":1}]", seen.get(1));
        // A PUT with a null body still sends the JSON content type, with an empty body.
        assertEquals("PUT Bearer t3 application/json; charset=utf-8 []", seen.get(2));
    }

    @Test
    public void errorStatusCarriesBodyAndInvalidUrlIsIOException() throws Exception {
        try {
            VPRestClient.callRestWS(url("/missing"), "Bearer t");
            fail();
        } catch (VPRestCallException e) {
            // A 404 answer raises VPRestCallException carrying the server's error body unchanged.
            assertEquals("{\"status\":404,\"message\":\"No camera\"}", e.getJsonData());
        }
        try {
            // HttpUrl.parse returns null for a string without a scheme; the call then raises
            // IOException.
            VPRestClient.callRestWS(HttpUrl.parse("localhost:8443/no-scheme"), "Bearer t");
            fail();
        } catch (IOException expected) {
            // seen still holds only the /missing request, so the bad URL never reached the server.
            assertEquals(1, seen.size());
        }
    }
}
