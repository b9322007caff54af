/*
 * Parses a WWW-Authenticate challenge into a scheme flag and lower-cased parameters, then builds
 * an Authorization header line from the credentials of the RTSPUrl given by setUrl. setUrl must
 * come before encoding, or the user and password go out empty. encodeDigest reads realm, nonce,
 * qop and opaque from the challenge; encodeBasic ignores them.
 */
package com.lanvirel.sfx100;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic and Digest (RFC 2617, MD5) credentials answering a WWW-Authenticate challenge.
 */
class Auth {

    private final boolean digest;
    private final Map<String, String> params = new HashMap<>();
    private RTSPUrl url;
    private int nonceCount;

    /**
     * @param challenge the WWW-Authenticate value, e.g. {@code Digest realm="cam", nonce="abc"}
     */
    Auth(String challenge) {
        // A null challenge becomes empty, which leaves the scheme Basic and the parameters empty.
        String value = challenge == null ? "" : challenge.trim();
        // The scheme match ignores case, so "digest realm=..." also counts as Digest; RTSPCommand
        // answers every other scheme with Basic.
        digest = value.regionMatches(true, 0, "Digest", 0, 6);
        int space = value.indexOf(' ');
        String rest = space < 0 ? "" : value.substring(space + 1);
        // name=value or name="value", separated by commas
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|[^,\\s]*)").matcher(rest);
        while (m.find()) {
            // Group 3 is the text inside quotes and group 2 the bare value, so realm="cam" is
            // stored as realm -> cam, without quotes; a repeated name keeps its last value.
            params.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(2));
        }
    }

    void setUrl(RTSPUrl url) {
        this.url = url;
    }

    boolean isDigest() {
        return digest;
    }

    /**
     * @param props "method" and "uri" of the request
     * @return the whole Authorization header line, without CRLF
     */
    String encodeDigest(Map<String, String> props) {
        String realm = value("realm");
        String nonce = value("nonce");
        String uri = props.get("uri");
        // HA1 and HA2 as in RFC 2617 with MD5; a missing realm enters as an empty string.
        String ha1 = md5(user() + ":" + realm + ":" + pass());
        String ha2 = md5(props.get("method") + ":" + uri);
        StringBuilder sb = new StringBuilder("Authorization: Digest ");
        sb.append(String.format("username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\"", user(), realm, nonce, uri));
        String qop = params.get("qop");
        if (qop != null && qop.contains("auth")) {
            // The count rises on every encoding with qop, so the first header carries nc=00000001
            // and the next nc=00000002.
            String nc = String.format("%08x", ++nonceCount);
            // A fresh client nonce of 16 hex digits is drawn for each request.
            String cnonce = String.format("%016x", new SecureRandom().nextLong());
            sb.append(String.format(", qop=auth, nc=%s, cnonce=\"%s\"", nc, cnonce));
            sb.append(String.format(", response=\"%s\"", md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)));
        } else {
            // Without qop the response is MD5(HA1:nonce:HA2).
            sb.append(String.format(", response=\"%s\"", md5(ha1 + ":" + nonce + ":" + ha2)));
        }
        if (params.containsKey("opaque")) {
            sb.append(String.format(", opaque=\"%s\"", params.get("opaque")));
        }
        return sb.toString();
    }

    /**
     * @return the whole Authorization header line, without CRLF
     */
    String encodeBasic() {
        byte[] credentials = (user() + ":" + pass()).getBytes(StandardCharsets.UTF_8);
        return "Authorization: Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }

    private String value(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    private String user() {
        return url == null || url.getUser() == null ? "" : url.getUser();
    }

    private String pass() {
        return url == null || url.getPass() == null ? "" : url.getPass();
    }

    /**
     * Returns the 32-character lower-case hex MD5 of the UTF-8 text; if MD5 is unavailable the
     * error surfaces as IllegalStateException.
     */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
