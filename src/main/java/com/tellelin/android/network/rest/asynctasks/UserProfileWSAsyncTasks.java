package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.data.UserTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.UserWSParsers;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Class helping to run the user profile WS as async tasks.
 * It keeps a list of launched async tasks, so that it cancels all of them when {@link #cancelTasks()} is called.
 */
public class UserProfileWSAsyncTasks implements NetworkStateReceiver.NetworkStateReceiverListener {
    private static final String TAG = UserProfileWSAsyncTasks.class.getSimpleName();

    private RestClientManager restClientManager;
    private UserManager userManager;
    private Set<AsyncTask> tasks;
    private NetworkStateReceiver networkStateReceiver;

    private UserChangedListener userChangeListener;


    /**
     * The application context must be a VPApplication, since its network state receiver is read
     * through a cast here.
     */
    public UserProfileWSAsyncTasks(final Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        this.tasks = new HashSet<>();
        this.networkStateReceiver = ((VPApplication) context.getApplicationContext()).getNetworkStateReceiver();
    }

    /**
     * Every exit reports onUserInfoUnavailable except a non-network token refresh error, which
     * logs the user out and does not call the listener.
     */
    private void loadUser(final UserChangedListener callbackTarget) {
        // Call getCurrentUser Web Service
        Log.v(TAG, "getCurrentUser");

        final String url = restClientManager.getServerURL() + Csts.USER_PROFILE_WS_REST_URL + Csts.USER_PROFILE_WS_CURRENT_USER;
        Log.v(TAG, "url for getting current user : " + url);

        final HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
            // Get fresh tokens before calling the end point
            AuthState authState = userManager.getAuthState();
            if (authState == null) {
                callbackTarget.onUserInfoUnavailable(R.string.no_currentuser);
                return;
            }

            authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
                @Override
                public void execute(@Nullable String accessToken, @Nullable String idToken, @Nullable AuthorizationException ex) {
                    // Only a network error during the token refresh lets the request go ahead; any
                    // other authorization error ends the session here.
                    if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                        // Indicates that the error is fatal and unrecoverable e.g. fail to get refreshTokens using refreshToken
                        userManager.logout();
                        return;
                    }

                    final String bearerAuth = "Bearer " + accessToken;

                    AsyncTask<Void, Void, UserTO> task = new AsyncTask<Void, Void, UserTO>() {
                        @Override
                        protected UserTO doInBackground(Void... params) {
                            try {
                                // Call web service
                                return UserWSParsers.parseUserTOResponse(VPRestClient.callRestWS(httpUrl, bearerAuth));
                            }
                            // TODO : check HTTP errors like 401
                            catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }
                            // Both a WS error body and an I/O failure end up as null, which
                            // onPostExecute reports as onUserInfoUnavailable.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(UserTO userTO) {
                            super.onPostExecute(userTO);

                            if (callbackTarget != null) {
                                if (userTO != null) {
                                    // Everything is going fine, we don't need anymore to listen to network state
                                    networkStateReceiver.removeListener(UserProfileWSAsyncTasks.this);

                                    // The user is now logged in, no more offline mode
                                    userManager.saveUserFromBackendOnDevice(new UserDTO(userTO));

                                    // notify higher level instance that user info has been updated
                                    callbackTarget.onUserInfoUpdated();
                                } else {
                                    // response invalid or no response has been set => notify higher level class that user info is unavailable
                                    callbackTarget.onUserInfoUnavailable(R.string.no_currentuser);
                                }
                            }
                        }
                    };
                    task.execute();
                    // The task is recorded so that cancelTasks() can cancel it; a cancelled
                    // AsyncTask runs onCancelled instead of onPostExecute, so no callback follows.
                    tasks.add(task);
                }
            });
        } else {
            callbackTarget.onUserInfoUnavailable(R.string.no_currentuser);
        }
    }

    /**
     * This method will cancel all async tasks that has been recorded previously, and stops
     * listening to the network state.
     */
    public void cancelTasks() {
        networkStateReceiver.removeListener(this);
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                // Passing true interrupts a request already running in doInBackground.
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    /**
     * This method will retrieve the current user
     *
     * @param userChangeListener the listener used to notify when user has been retrieved properly
     */
    public void getCurrentUser(@NonNull UserChangedListener userChangeListener) {
        // Loading starts from networkAvailable(), so the listener has to be stored before this
        // instance registers with the receiver.
        this.userChangeListener = userChangeListener;
        networkStateReceiver.addListener(this);
    }

    // NetworkStateReceiverListener implementation ---------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void networkAvailable() {
        // Each network-available event starts a new load until one succeeds, or cancelTasks is
        // called, and unregisters this listener.
        loadUser(userChangeListener);
    }

    @Override
    public void networkUnavailable() {
        // Relies on getCurrentUser() having stored the listener before any network event arrives.
        userChangeListener.onUserInfoUnavailable(R.string.no_network_connection);
    }
}
