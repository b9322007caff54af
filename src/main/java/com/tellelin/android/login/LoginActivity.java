/*
 * Starting screen that either skips straight to home with a stored authorized session or runs the
 * sign-in. signIn saves the typed server, builds the endpoints from it, resets the stored
 * AuthState and opens the authorization request. onActivityResult receives the code and exchanges
 * it for tokens asynchronously, and only a successful exchange records the app version, sends the
 * login audit and opens home. Every failure ends in the same toast and leaves the form open for
 * another try.
 */
package com.tellelin.android.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tellelin.android.BuildConfig;
import com.tellelin.android.R;
import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.notifications.VPMessagingService;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.preferences.PreferencesRepositoryImpl;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * Launcher: with a stored session it opens the home screen at once, otherwise it asks for the
 * server and signs in with OpenID Connect (authorization code) through AppAuth. The push action
 * and extras it was started with are handed on to the home screen.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Request code matched in onActivityResult; other results are ignored there.
     */
    private static final int RC_AUTH = 1;

    private AuthStateManager authStateManager;
    private PreferencesRepositoryImpl preferences;
    private AuthorizationService authService;
    private EditText serverEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authStateManager = AuthStateManager.getInstance(this);
        preferences = new PreferencesRepositoryImpl(this);

        AuthState state = authStateManager.getCurrent();
        // Both an authorized state and its endpoint configuration are needed; a state reset by
        // logout has neither, so the form is shown.
        if (state.isAuthorized() && state.getAuthorizationServiceConfiguration() != null) {
            openHome();
            return;
        }

        setContentView(R.layout.activity_login);
        authService = new AuthorizationService(this, new AppAuthConfiguration.Builder()
                .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                .build());
        serverEditText = (EditText) findViewById(R.id.login_server);
        // Pre-filled with the server saved from the last attempt.
        serverEditText.setText(preferences.getServer());
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // authService is null when onCreate returned early for a stored session.
        if (authService != null) {
            authService.dispose();
        }
        super.onDestroy();
    }

    private void signIn() {
        // The typed server is saved first; the endpoint base is then taken from RestClientManager,
        // not from the field.
        preferences.setServer(serverEditText.getText().toString().trim());
        String server = RestClientManager.getInstance(this).getServerURL();

        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                Uri.parse(server + Csts.AUTH_ENDPOINT),
                Uri.parse(server + Csts.TOKEN_ENDPOINT),
                Uri.parse(server + Csts.REG_ENDPOINT));
        // A fresh state bound to the new endpoints replaces the old one, so tokens from an earlier
        // server do not survive.
        authStateManager.replace(new AuthState(configuration));

        // Authorization code flow; the builder also creates the state and PKCE values that
        // createTokenExchangeRequest later reuses.
        AuthorizationRequest request = new AuthorizationRequest.Builder(configuration,
                Csts.OPENID_CLIENTID, ResponseTypeValues.CODE, Uri.parse(Csts.OPENID_REDIRECT))
                .setScope(Csts.OPENID_SCOPE)
                .setPrompt(Csts.OPENID_PROMPT)
                .build();
        try {
            // Opens a browser or custom tab; with none installed the launch throws and the failure
            // toast is shown.
            startActivityForResult(authService.getAuthorizationRequestIntent(request), RC_AUTH);
        } catch (android.content.ActivityNotFoundException e) {
            Log.e(TAG, "No browser for the sign-in", e);
            showFailure();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_AUTH) return;

        // With no result Intent, response and exception both stay null and the sign-in counts as
        // failed.
        AuthorizationResponse response = data == null ? null : AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = data == null ? null : AuthorizationException.fromIntent(data);
        // Recorded before the check so the stored state reflects a refusal as well.
        authStateManager.updateAfterAuthorization(response, ex);
        if (response == null) {
            Log.w(TAG, "Sign-in refused or cancelled", ex);
            showFailure();
            return;
        }

        // The exchange is asynchronous; the sign-in is decided only in this callback.
        authService.performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException tokenEx) {
                AuthState state = authStateManager.updateAfterTokenResponse(tokenResponse, tokenEx);
                if (state.isAuthorized()) {
                    preferences.setLastLoginAppVersion(BuildConfig.VERSION_CODE);
                    // Must follow updateAfterTokenResponse, because auditLogin reads the access
                    // token from the current state.
                    UserManager.getInstance(LoginActivity.this).auditLogin();
                    openHome();
                } else {
                    Log.w(TAG, "Code exchange failed", tokenEx);
                    showFailure();
                }
            }
        });
    }

    private void showFailure() {
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the home screen with the push notification (action and extras) this screen got, so
     * that the home screen replays it.
     */
    private void openHome() {
        Intent home = new Intent(this, HomeActivity.class);
        Intent intent = getIntent();
        // Only a launch flagged as a push notification passes its action and extras on; a plain
        // launch opens home bare.
        if (intent.getExtras() != null && intent.getExtras().getBoolean(VPMessagingService.IS_PUSH_NOTIFICATION)) {
            home.setAction(intent.getAction());
            home.putExtras(intent.getExtras());
        }
        startActivity(home);
        // Finished so Back from home does not return to the login screen.
        finish();
    }
}
