/*
 * Switches scenarios on or off and lists the scenarios that can be activated, through the REST
 * server. Each public call builds an OkHttp URL, asks AppAuth for fresh tokens, and logs the user
 * out if authorization fails for any reason other than the network. Otherwise it starts an
 * AsyncTask that GETs the URL with a Bearer header, parses the JSON into ScenarioTO data, and
 * reports to the caller's listener in onPostExecute. All started tasks share one set, so
 * cancelTasks can stop them together. Every call starts at once, without waiting for network state
 * events.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.ScenarioWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.responses.listeners.ToggleScenarioWSListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class ScenarioWSAsyncTasks {

    private static final String TAG = ScenarioWSAsyncTasks.class.getSimpleName();

    /**
     * Tasks started by this instance. Entries stay here until cancelTasks clears the set.
     */
    private Set<AsyncTask> tasks;

    private RestClientManager restClientManager;
    private UserManager userManager;

    public ScenarioWSAsyncTasks(Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        this.tasks = new HashSet<>();
    }

    /**
     * scenarioPrefKey is never sent to the server. It is only passed back to the listener, so the
     * caller can tell which scenario an answer belongs to.
     */
    public void activateScenario(final long scenarioId, final String scenarioPrefKey,
                                 final ToggleScenarioWSListener callbackTarget) {
        Log.v(TAG, "activateScenario with id : " + scenarioId);
        // The server URL and the request path are joined and then used as the String.format
        // pattern, into which scenarioId is substituted. Activation is a plain GET to that URL,
        // with no body.
        final String urlTarget = String.format(restClientManager.getServerURL() +
                Csts.SCENARIO_WS_REST_URL + Csts.SCENARIO_WS_ACTIVATE_REQUEST, scenarioId);
        Log.v(TAG, "url to activate scenario : " + urlTarget);
        final HttpUrl httpUrl = HttpUrl.parse(urlTarget);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // here are the tokens
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    // This path sends no listener callback, so a caller waiting for
                    // onActivateFailure gets nothing.
                    userManager.logout();
                } else {
                    // A network error also lands here, so the request is still sent with the token
                    // the callback provided.
                    final String bearerToken = "Bearer " + accessToken;
                    AsyncTask<Void, Void, ScenarioTO> task = new AsyncTask<Void, Void, ScenarioTO>() {
                        @Override
                        protected ScenarioTO doInBackground(Void... params) {
                            ScenarioTO result = null;
                            try {
                                // Any VPRestCallException or IOException leaves result null. The
                                // error parsed by ErrorParsers is not returned, so the listener
                                // sees only a failure.
                                String responseJson =
                                        VPRestClient.callRestWS(httpUrl, bearerToken);
                                result =
                                        ScenarioWSParsers.parseScenarioTOResponse(responseJson);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(ScenarioTO scenarioTO) {
                            super.onPostExecute(scenarioTO);
                            if (scenarioTO != null) {
                                Log.v(TAG, "Activate scenarios successfully");
                                // The callback follows the state the server returns, not the
                                // request: if an activation comes back inactive, the deactivated
                                // callback fires.
                                if (scenarioTO.isActive()) {
                                    callbackTarget.onScenariosActivedSuccessfully(scenarioPrefKey);
                                } else {
                                    callbackTarget.onScenariosDeactivedSuccessfully(scenarioPrefKey);
                                }
                            } else {
                                Log.v(TAG, "Couldn't activate scenarios");
                                callbackTarget.onActivateFailure(scenarioPrefKey);
                            }
                        }
                    };
                    // Tracked after starting, so cancelTasks can cancel it.
                    task.execute();
                    tasks.add(task);
                }
            }
        });
    }

    /**
     * Cancels and forgets every tracked task. A cancelled AsyncTask runs onCancelled instead of
     * onPostExecute, so its listener gets no callback. There is no network listener to remove
     * here.
     */
    public void cancelTasks() {
        if (this.tasks != null) {
            for (AsyncTask task : this.tasks) {
                task.cancel(true);
            }
            this.tasks.clear();
        }
    }

    /**
     * Mirrors activateScenario. Only the URL suffix, the log text and the failure callback,
     * onDeactivateFailure, differ, and scenarioPrefKey is again only echoed back.
     */
    public void deactivateScenario(final long scenarioId, final String scenarioPrefKey,
                                 final ToggleScenarioWSListener callbackTarget) {
        Log.v(TAG, "deactivateScenario with id : " + scenarioId);
        final String urlTarget = String.format(restClientManager.getServerURL() +
                Csts.SCENARIO_WS_REST_URL + Csts.SCENARIO_WS_DEACTIVATE_REQUEST, scenarioId);
        Log.v(TAG, "url to deactivate scenario : " + urlTarget);
        final HttpUrl httpUrl = HttpUrl.parse(urlTarget);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // here are the tokens
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    // As with activation, a non-network authorization failure logs out without
                    // calling the listener.
                    userManager.logout();
                } else {
                    final String bearerToken = "Bearer " + accessToken;
                    AsyncTask<Void, Void, ScenarioTO> task = new AsyncTask<Void, Void, ScenarioTO>() {
                        @Override
                        protected ScenarioTO doInBackground(Void... params) {
                            ScenarioTO result = null;
                            try {
                                String responseJson =
                                        VPRestClient.callRestWS(httpUrl, bearerToken);
                                result =
                                        ScenarioWSParsers.parseScenarioTOResponse(responseJson);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(ScenarioTO scenarioTO) {
                            super.onPostExecute(scenarioTO);
                            if (scenarioTO != null) {
                                Log.v(TAG, "Deactivate scenarios successfully");
                                // The server's returned state decides the callback here too, so a
                                // scenario still reported as active triggers
                                // onScenariosActivedSuccessfully.
                                if (scenarioTO.isActive()) {
                                    callbackTarget.onScenariosActivedSuccessfully(scenarioPrefKey);
                                } else {
                                    callbackTarget.onScenariosDeactivedSuccessfully(scenarioPrefKey);
                                }
                            } else {
                                Log.v(TAG, "Couldn't deactivate scenarios");
                                // Reached when result is null after an exception or parsing. The
                                // prefKey lets the caller undo its own toggle state for that
                                // scenario.
                                callbackTarget.onDeactivateFailure(scenarioPrefKey);
                            }
                        }
                    };
                    task.execute();
                    tasks.add(task);
                }
            }
        });
    }

    /**
     * Fetches the scenarios that can be activated, with a GET and no body, and passes the parsed
     * list to the listener.
     */
    public void getActivableScenarios(final GetActivableScenariosWSListener callbackTarget) {
        Log.v(TAG, "getActivableScenarios");
        final String urlTarget = restClientManager.getServerURL() +
                Csts.SCENARIO_WS_REST_URL + Csts.SCENARIO_WS_GET_ACTIVABLES_REQUEST;
        Log.v(TAG, "url for getting activable scenarios : " + urlTarget);
        final HttpUrl httpUrl = HttpUrl.parse(urlTarget);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // here are the tokens
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String bearerToken = "Bearer " + accessToken;
                    AsyncTask<Void, Void, List<ScenarioTO>> task = new AsyncTask<Void, Void, List<ScenarioTO>>() {
                        @Override
                        protected List<ScenarioTO> doInBackground(Void... params) {
                            List<ScenarioTO> result = null;
                            try {
                                String responseJson =
                                        VPRestClient.callRestWS(httpUrl, bearerToken);
                                // The list parser is separate from the single-scenario parser used
                                // by the toggle calls, because this endpoint returns a list.
                                result =
                                        ScenarioWSParsers.parseListScenarioTOResponse(responseJson);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(List<ScenarioTO> scenarios) {
                            super.onPostExecute(scenarios);
                            // Any non-null list counts as success, including an empty one. Only a
                            // null result, from an exception or from the parser, reaches the
                            // failure callback.
                            if (scenarios != null) {
                                Log.v(TAG, "Get activable scenarios successfully");
                                callbackTarget.onGetActivableScenariosSuccesfully(scenarios);
                            } else {
                                Log.v(TAG, "Activable scenarios couldn't be retrieved");
                                callbackTarget.onGetActivableScenariosFailure();
                            }
                        }
                    };
                    // Tracked like the toggle tasks, so cancelTasks also stops a pending list
                    // fetch.
                    task.execute();
                    tasks.add(task);
                }
            }
        });
    }
}
