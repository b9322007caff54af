package com.lanvirel.sfx100;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One RTSP request and its reply. Subclasses add their own headers and read their own reply
 * headers.
 */
abstract class RTSPCommand {

    protected int cSeq;
    protected Auth auth;
    protected String session;
    protected boolean useHTTP;
    protected RTSPUrl url;

    protected int status = -1;
    protected final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    protected byte[] body;

    private Transaction transaction;

    /**
     * The request method, e.g. "DESCRIBE".
     */
    abstract String getMethod();

    /**
     * Headers particular to the command, each ending with CRLF.
     */
    protected void appendHeaders(StringBuilder sb) {
    }

    /**
     * Called once the reply has been parsed into status, headers and body.
     */
    protected void handleResponse() {
    }

    void setcSeq(int cSeq) {
        this.cSeq = cSeq;
    }

    void setAuth(Auth auth) {
        this.auth = auth;
    }

    void setSession(String session) {
        this.session = session;
    }

    /**
     * Through an HTTP tunnel the request goes base64-encoded in a POST body.
     */
    void setUseHTTP(boolean useHTTP) {
        this.useHTTP = useHTTP;
    }

    int getTag() {
        return cSeq;
    }

    int getStatus() {
        return status;
    }

    Transaction getTransaction() {
        return transaction;
    }

    /**
     * Builds the request for the given address.
     */
    void startWithURL(RTSPUrl url) {
        this.url = url;
        StringBuilder sb = new StringBuilder();
        sb.append(getMethod()).append(' ').append(url.getUrl()).append(" RTSP/1.0\r\n");
        sb.append("CSeq: ").append(cSeq).append("\r\n");
        if (session != null) {
            sb.append("Session: ").append(session).append("\r\n");
        }
        if (auth != null) {
            Map<String, String> props = new HashMap<>();
            props.put("method", getMethod());
            props.put("uri", url.getUrl());
            sb.append(auth.isDigest() ? auth.encodeDigest(props) : auth.encodeBasic()).append("\r\n");
        }
        appendHeaders(sb);
        sb.append("User-Agent: SFX100\r\n\r\n");
        byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
        if (useHTTP) {
            data = Base64.encode(data, Base64.NO_WRAP);
        }
        transaction = new Transaction(new Request(data));
    }

    /**
     * @param header the reply's header block (status line and headers)
     * @param data   the body, or null
     */
    void receivedResponse(byte[] header, byte[] data) {
        body = data;
        String[] lines = new String(header, StandardCharsets.UTF_8).split("\r?\n");
        if (lines.length > 0 && lines[0].startsWith("RTSP/")) {
            String[] parts = lines[0].split(" ");
            try {
                status = Integer.parseInt(parts[1]);
            } catch (RuntimeException ignored) {
            }
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        handleResponse();
    }

    static class Transaction {
        private final Request request;

        Transaction(Request request) {
            this.request = request;
        }

        Request getRequest() {
            return request;
        }
    }

    static class Request {
        private final byte[] data;

        Request(byte[] data) {
            this.data = data;
        }

        /**
         * The bytes written to the connection.
         */
        byte[] getData() {
            return data;
        }
    }
}
