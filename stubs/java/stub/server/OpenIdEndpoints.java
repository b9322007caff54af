// Stand-in for the OpenID Connect sign-in service of the VMS server (realm PortalRealm, the
// endpoints of Csts): a plain login form (auth), the code and refresh-token exchange (token) and the
// end of a session (logout). Users, passwords and the client come from the data file.
package stub.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class OpenIdEndpoints {

    static final String BASE = "/auth/realms/PortalRealm/protocol/openid-connect/";
    static final int ACCESS_TOKEN_SECONDS = 300;

    /** A signed-in user: what a code, a refresh token and its access tokens belong to. */
    private static class Session {
        final String user;
        final String scope;
        final String redirectUri;
        final String codeChallenge;
        final String codeChallengeMethod;
        String refreshToken;

        Session(String user, Map<String, String> params) {
            this.user = user;
            scope = params.get("scope");
            redirectUri = params.get("redirect_uri");
            codeChallenge = params.get("code_challenge");
            codeChallengeMethod = params.getOrDefault("code_challenge_method", "plain");
        }
    }

    private static class AccessToken {
        final Session session;
        final long expiresAt;

        AccessToken(Session session, long expiresAt) {
            this.session = session;
            this.expiresAt = expiresAt;
        }
    }

    private final VmsData data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();

    OpenIdEndpoints(VmsData data) {
        this.data = data;
    }

    void handle(HttpExchange exchange, String endpoint) throws IOException {
        Map<String, String> params = VmsServerStandIn.parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(VmsServerStandIn.parseForm(new String(VmsServerStandIn.readBody(exchange), StandardCharsets.UTF_8)));
        }
        switch (endpoint) {
            case "auth":
                authorize(exchange, params);
                break;
            case "token":
                token(exchange, params);
                break;
            case "logout":
                logout(exchange, params);
                break;
            default:
                VmsServerStandIn.sendError(exchange, 404, "Not found", endpoint);
        }
    }

    /** The user signed in with this "Authorization: Bearer ..." value, or null. */
    String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        AccessToken token = accessTokens.get(authorization.substring("Bearer ".length()).trim());
        if (token == null || token.expiresAt < System.currentTimeMillis()
                || !refreshTokens.containsKey(token.session.refreshToken)) {
            return null;
        }
        return token.session.user;
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (!"code".equals(params.get("response_type")) || !data.isClient(params.get("client_id"), redirectUri)) {
            VmsServerStandIn.sendText(exchange, 400, "text/html", "<html><body><p>Invalid client, redirect_uri or response_type.</p></body></html>");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            VmsServerStandIn.sendText(exchange, 200, "text/html", loginForm(params, null));
            return;
        }
        String user = params.get("username");
        JsonObject account = data.user(user);
        if (account == null || !account.get("password").getAsString().equals(params.get("password"))) {
            VmsServerStandIn.sendText(exchange, 200, "text/html", loginForm(params, "Invalid username or password."));
            return;
        }
        String code = newToken();
        codes.put(code, new Session(user, params));
        String state = params.get("state");
        VmsServerStandIn.redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
    }

    /** The login page: the request's parameters carried in hidden fields, user name and password asked. */
    private static String loginForm(Map<String, String> params, String message) {
        StringBuilder html = new StringBuilder("<html><head><title>Sign in</title></head><body><h1>Sign in</h1>");
        if (message != null) {
            html.append("<p id=\"error\">").append(message).append("</p>");
        }
        html.append("<form method=\"post\" action=\"").append(BASE).append("auth\">");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("username") && !param.getKey().equals("password")) {
                html.append("<input type=\"hidden\" name=\"").append(escape(param.getKey()))
                        .append("\" value=\"").append(escape(param.getValue())).append("\">");
            }
        }
        return html.append("<label>User name <input type=\"text\" name=\"username\"></label>")
                .append("<label>Password <input type=\"password\" name=\"password\"></label>")
                .append("<input type=\"submit\" value=\"Sign in\"></form></body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        Session session;
        if ("authorization_code".equals(params.get("grant_type"))) {
            // An authorization code stays valid here until it is exchanged, with no time limit,
            // and the client_id sent with the exchange is never compared with the one the code was
            // issued to; an OAuth 2.0 token endpoint keeps codes short-lived and bound to their
            // client.
            session = codes.remove(String.valueOf(params.get("code")));
            if (session == null || !String.valueOf(session.redirectUri).equals(params.get("redirect_uri"))
                    || !verifierMatches(session, params.get("code_verifier"))) {
                tokenError(exchange, "invalid_grant", "Code not valid");
                return;
            }
            session.refreshToken = newToken();
            refreshTokens.put(session.refreshToken, session);
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            session = refreshTokens.get(String.valueOf(params.get("refresh_token")));
            if (session == null) {
                tokenError(exchange, "invalid_grant", "Session not active");
                return;
            }
        } else {
            tokenError(exchange, "unsupported_grant_type", String.valueOf(params.get("grant_type")));
            return;
        }
        String accessToken = newToken();
        accessTokens.put(accessToken, new AccessToken(session, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000L));
        // The answer never carries an id_token, which an OpenID Connect token endpoint returns
        // when the granted scope contains openid, so a client that reads the user from it finds
        // nothing here.
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", ACCESS_TOKEN_SECONDS);
        answer.addProperty("refresh_token", session.refreshToken);
        if (session.scope != null) {
            answer.addProperty("scope", session.scope);
        }
        VmsServerStandIn.sendText(exchange, 200, "application/json", answer.toString());
    }

    /** PKCE: the verifier must give the challenge sent with the authorization request, if one was. */
    private static boolean verifierMatches(Session session, String verifier) {
        if (session.codeChallenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        if ("plain".equals(session.codeChallengeMethod)) {
            return session.codeChallenge.equals(verifier);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return session.codeChallenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void tokenError(HttpExchange exchange, String error, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        VmsServerStandIn.sendText(exchange, 400, "application/json", answer.toString());
    }

    /** Ends the session of the refresh token; a browser (GET with redirect_uri) is sent back. */
    private void logout(HttpExchange exchange, Map<String, String> params) throws IOException {
        Session session = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
        if (session != null) {
            data.command("logout " + session.user);
        }
        if ("GET".equals(exchange.getRequestMethod()) && params.get("redirect_uri") != null) {
            VmsServerStandIn.redirect(exchange, params.get("redirect_uri"));
        } else {
            exchange.sendResponseHeaders(204, -1);
        }
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
