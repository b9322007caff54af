/*
 * Process-wide holder of the signed-in user. The session tokens live in AuthStateManager; this
 * class adds a lazily built AppAuth service, the profile fetched by UserProfileWSAsyncTasks and
 * cached in memory and as JSON in a private preferences store, and role checks derived from that
 * profile. Logout captures the closing session's server and tokens, resets filter, PTZ and push
 * settings, hands the captured values to a background task that audits and ends the session, then
 * clears the stored state and restarts at the login screen. The login audit uses the same task
 * without the end-session step.
 */
package com.tellelin.android.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.appauth.LogoutRequest;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.asynctasks.UserProfileWSAsyncTasks;
import com.tellelin.android.preferences.PreferencesRepositoryImpl;
import com.tellelin.android.ptz.PTZManager;
import com.tellelin.android.push.PushManager;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user: its session (AppAuth state and service), its profile from the server, its
 * roles, and the logout.
 */
public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();
    /**
     * Holds only the user JSON under KEY_USER; logout clears the whole store.
     */
    private static final String STORE_NAME = "CurrentUser";
    private static final String KEY_USER = "user";

    private static UserManager instance;

    /**
     * Always the application context, set in getInstance, so the singleton keeps no Activity
     * alive.
     */
    private final Context context;
    private AuthorizationService authService;
    private UserDTO currentUser;
    /**
     * True only while logout runs, turning a nested logout call into a no-op.
     */
    private boolean loggingOut;

    private UserManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; later context arguments
     * are ignored.
     */
    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Read on every call, never cached here, so it follows replace calls made by login and logout.
     */
    public AuthState getAuthState() {
        return AuthStateManager.getInstance(context).getCurrent();
    }

    /**
     * Built once on first use and reused.
     */
    public synchronized AuthorizationService getAuthService() {
        if (authService == null) {
            AppAuthConfiguration configuration = new AppAuthConfiguration.Builder()
                    .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                    .build();
            authService = new AuthorizationService(context, configuration);
        }
        return authService;
    }

    /**
     * The raw access token: callers put it in URLs as access_token and add "Bearer " themselves.
     */
    public String getBearerAuthString() {
        return getAuthState().getAccessToken();
    }

    public void retrieveCurrentUser(UserChangedListener listener) {
        new UserProfileWSAsyncTasks(context).getCurrentUser(listener);
    }

    /**
     * The server comes from preferences at save time, so the stored JSON records which server the
     * profile belongs to; commit writes synchronously.
     */
    public void saveUserFromBackendOnDevice(UserDTO user) {
        user.setServer(new PreferencesRepositoryImpl(context).getServer());
        currentUser = user;
        store().edit().putString(KEY_USER, new Gson().toJson(user)).commit();
    }

    @Nullable
    public UserDTO getCurrentUser() {
        // Memory first, then the store; null when no user was ever saved or logout cleared both.
        if (currentUser == null) {
            String json = store().getString(KEY_USER, null);
            if (json != null) {
                currentUser = new Gson().fromJson(json, UserDTO.class);
            }
        }
        return currentUser;
    }

    /**
     * A new list on each call, empty when there is no user or no roles, with one entry per role
     * string, duplicates included.
     */
    public List<Csts.VP_ROLE> getRoles() {
        List<Csts.VP_ROLE> roles = new ArrayList<>();
        UserDTO user = getCurrentUser();
        if (user != null && user.getRoles() != null) {
            for (String role : user.getRoles()) {
                roles.add(Csts.VP_ROLE.get(role));
            }
        }
        return roles;
    }

    /**
     * Roles [live viewer] give true; adding any role from ROLES_WITH_VIEWER_PERMISSIONS makes it
     * false.
     */
    public boolean isUserLiveViewerOnly() {
        return hasRole(Csts.ROLE_LIVE_VIEWER) && !hasAnyRole(Csts.ROLES_WITH_VIEWER_PERMISSIONS);
    }

    /**
     * A group administrator without any viewing role.
     */
    public boolean isUserVSPAdminOnly() {
        return hasRole(Csts.ROLE_GROUP_ADMINISTRATOR) && !hasRole(Csts.ROLE_LIVE_VIEWER)
                && !hasAnyRole(Csts.ROLES_WITH_VIEWER_PERMISSIONS);
    }

    public boolean isUserInRoleSuperOperator() {
        return hasAnyRole(Csts.ROLES_WITH_SUPER_OPERATOR_PERMISSIONS);
    }

    public boolean isDirectAccessEnabled() {
        UserDTO user = getCurrentUser();
        // False whenever no user is stored.
        return user != null && user.isDirectAccessEnabled();
    }

    public boolean isScenariosManagementEnabled() {
        UserDTO user = getCurrentUser();
        return user != null && user.isScenariosManagementEnabled();
    }

    private boolean hasRole(String role) {
        // The role string goes through the same VP_ROLE.get mapping as the user's roles, so they
        // compare as VP_ROLE values; the role list is rebuilt on each call.
        return getRoles().contains(Csts.VP_ROLE.get(role));
    }

    private boolean hasAnyRole(String[] roles) {
        for (String role : roles) {
            if (hasRole(role)) return true;
        }
        return false;
    }

    /**
     * Sends the login audit of the session just opened.
     */
    void auditLogin() {
        // Token and server are read now, from the session just authorized; no end-session request
        // is sent.
        new SessionAuditTask(getServer(), getAuthState().getAccessToken(), Csts.USER_PROFILE_WS_AUDIT_LOGIN, null).execute();
    }

    /**
     * Ends the session: audit and end-session request to the server (in the background, with the
     * tokens of the closing session), filter, PTZ and push defaults restored, stored session and
     * user cleared, then the login screen.
     */
    public void logout() {
        // Restoring the push defaults can fail a token refresh, which calls logout again.
        if (loggingOut) return;
        loggingOut = true;
        // The finally clears the flag even if a step throws, so a later logout can still run.
        try {
            // Server and tokens are captured before the state is replaced below; afterwards they
            // would be gone.
            AuthState authState = getAuthState();
            String server = getServer();
            LogoutRequest logoutRequest = new LogoutRequest(Uri.parse(server + Csts.LOGOUT_ENDPOINT), Uri.parse(Csts.OPENID_REDIRECT));
            logoutRequest.clientId = Csts.OPENID_CLIENTID;
            logoutRequest.refreshToken = authState.getRefreshToken();

            FilterManager.getInstance(context).restoreDefaultSettings();
            PTZManager.getInstance(context).restoreDefaultSettings(context);
            // its push unregistration is queued before the end of the session
            PushManager.getInstance(context).restoreDefaultSettings();
            // The task carries the captured access token, so the audit is still made as the
            // closing session even though the state is emptied right after.
            new SessionAuditTask(server, authState.getAccessToken(), Csts.USER_PROFILE_WS_AUDIT_LOGOUT, logoutRequest).execute();

            // An empty AuthState is not authorized, so LoginActivity shows its form instead of
            // opening home.
            AuthStateManager.getInstance(context).replace(new AuthState());
            currentUser = null;
            store().edit().clear().commit();

            Intent login = new Intent(context, LoginActivity.class);
            // NEW_TASK is required to start an activity from the application context; CLEAR_TASK
            // drops the screens of the old session.
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(login);
        } finally {
            loggingOut = false;
        }
    }

    private String getServer() {
        return RestClientManager.getInstance(context).getServerURL();
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Calls userprofile/{audit} with the access token, then, when given, posts the end-session
     * request. Failures are only logged.
     */
    private static class SessionAuditTask extends AsyncTask<Void, Void, Void> {
        private final String server;
        private final String accessToken;
        private final String audit;
        private final LogoutRequest logoutRequest;

        SessionAuditTask(String server, String accessToken, String audit, LogoutRequest logoutRequest) {
            this.server = server;
            this.accessToken = accessToken;
            this.audit = audit;
            this.logoutRequest = logoutRequest;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An audit failure is logged and the end-session request is still attempted.
                VPRestClient.callRestWS(HttpUrl.parse(server + Csts.USER_PROFILE_WS_REST_URL + audit), "Bearer " + accessToken);
            } catch (VPRestCallException | IOException e) {
                Log.e(TAG, "Audit " + audit + " failed", e);
            }
            if (logoutRequest != null) {
                try {
                    endSession(logoutRequest);
                } catch (IOException e) {
                    Log.e(TAG, "End session request failed", e);
                }
            }
            return null;
        }

        private static void endSession(LogoutRequest request) throws IOException {
            // Builds a form body; a key k with value a b&c becomes k=a+b%26c, with pairs joined by
            // &.
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : request.getRequestParameters().entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = DefaultConnectionBuilder.INSTANCE.openConnection(request.logoutEndpoint);
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The stream is closed before getResponseCode, which completes the request; the
                // status is only logged, whatever it is.
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                Log.d(TAG, "End session answered " + connection.getResponseCode());
            } finally {
                // Disconnect runs even when writing or reading fails.
                connection.disconnect();
            }
        }
    }
}
