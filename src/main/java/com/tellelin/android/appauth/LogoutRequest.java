/*
 * Builds an OpenID Connect end-session request. The endpoint and redirect URI come from the
 * constructor, and clientId and refreshToken are set directly as public fields. The request is
 * then given either as a parameter map or as a single URI.
 */
package com.tellelin.android.appauth;

import android.net.Uri;
import android.support.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a OpenID Connect end session logout request.
 */
public class LogoutRequest {
    @VisibleForTesting
    static final String PARAM_REDIRECT_URI = "redirect_uri";
    static final String PARAM_REFRESH_TOKEN = "refresh_token";
    static final String PARAM_CLIENT_ID = "client_id";

    /**
     * The OpenID Connect logout service endpoint.
     */
    public Uri logoutEndpoint;

    /**
     * The redirect URI.
     */
    public Uri redirectUri;

    /**
     * The client ID.
     */
    public String clientId;

    /**
     * The refresh token.
     */

    public String refreshToken;

    public LogoutRequest(Uri logoutEndpoint, Uri redirectUri) {
        this.logoutEndpoint = logoutEndpoint;
        this.redirectUri = redirectUri;
    }

    /**
     * Only non-null values are added, so an unset client ID or refresh token leaves its key out; a
     * new map is built on each call.
     */
    public Map<String, String> getRequestParameters() {
        Map<String, String> params = new HashMap<>();

        if (redirectUri != null) {
            params.put(PARAM_REDIRECT_URI, redirectUri.toString());
        }

        if (refreshToken != null) {
            params.put(PARAM_REFRESH_TOKEN, refreshToken);
        }

        if (clientId != null) {
            params.put(PARAM_CLIENT_ID, clientId);
        }

        return params;
    }

    /**
     * Only the redirect URI goes into the query, and both logoutEndpoint and redirectUri must be
     * non-null here.
     */
    public Uri toUri() {
        return logoutEndpoint.buildUpon()
                .appendQueryParameter(PARAM_REDIRECT_URI, redirectUri.toString())
                .build();
    }
}
