/*
 * Sends GET, POST or PUT requests with a JSON body and an Authorization header through one OkHttp
 * client shared by all calls, and returns the answer's body as a string. Timeouts are set once for
 * that client. A non-2xx status becomes a VPRestCallException carrying the code and the body.
 */
package com.tellelin.android.network.rest;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.exceptions.VPRestCallException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Calls the server's REST web services and returns the answer's body.
 */
public class VPRestClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by every call, so its timeouts and socket factory apply to all requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static {
        client.setConnectTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
        client.setReadTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
        client.setWriteTimeout(Csts.SERVER_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * GET.
     */
    public static String callRestWS(HttpUrl url, String authHeaderValue) throws VPRestCallException, IOException {
        return call(url, "GET", null, authHeaderValue);
    }

    /**
     * POST with a JSON body.
     */
    public static String callPostRestWS(HttpUrl url, String jsonBody, String authHeaderValue) throws VPRestCallException, IOException {
        return call(url, "POST", jsonBody, authHeaderValue);
    }

    /**
     * PUT with a JSON body; a null body is sent empty.
     */
    public static String callPutRestWS(HttpUrl url, String jsonBody, String authHeaderValue) throws VPRestCallException, IOException {
        // OkHttp refuses a PUT without a body, hence the empty string.
        return call(url, "PUT", jsonBody == null ? "" : jsonBody, authHeaderValue);
    }

    private static String call(HttpUrl url, String method, String jsonBody, String authHeaderValue) throws VPRestCallException, IOException {
        if (url == null) {
            // Checked first, as Request.Builder rejects a null URL with an unchecked exception.
            throw new IOException("Invalid URL");
        }
        // GET passes a null body, since OkHttp allows no body on GET.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", authHeaderValue)
                .method(method, jsonBody == null ? null : RequestBody.create(JSON, jsonBody))
                .build();
        // The platform's TLS settings are read at each call.
        client.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        Response response = client.newCall(request).execute();
        // Read before the status check so an error's body reaches the exception. string() reads
        // the whole body and closes it.
        String body = response.body().string();
        if (!response.isSuccessful()) {
            // Any code outside 200 to 299, for example 401 or 500.
            throw new VPRestCallException(response.code(), body);
        }
        return body;
    }
}
