/*
 * Fetches the heatmap intervals of one camera from the REST service. getIntervals builds the
 * request URL, then asks the user manager's auth state for fresh tokens; inside that token
 * callback it starts an AsyncTask that calls the service on a background thread, parses the JSON
 * into a HeatmapIntervalsTO and reports success or failure to the listener on the main thread.
 * Each started task is kept in a shared set so cancelTasks can stop them all at once. An
 * authorization error other than a network error logs the user out, and no request is made.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.HeatmapIntervalsTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.HeatmapWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetHeatmapIntervalsWSListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Asynchronous task for the Heatmap REST WS
 */
public class HeatmapWSAsyncTasks {

    /** The tag */
    private static final String TAG = "HeatmapWSAsyncTasks";

    /** The rest client manager */
    private RestClientManager restClientManager;

    /** The user manager */
    private UserManager userManager;

    /** The tasks */
    private Set<AsyncTask> tasks;

    /**
     * Constructor
     *
     * @param context the context
     */
    public HeatmapWSAsyncTasks(Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        // Tasks are only ever removed from this set by cancelTasks, so finished tasks stay in it
        // until then.
        this.tasks = new HashSet<>();
    }

    /**
     * Cancels the running tasks
     */
    public void cancelTasks() {
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                // Passing true lets the thread running doInBackground be interrupted; a cancelled
                // AsyncTask gets onCancelled instead of onPostExecute, so its listener receives
                // neither callback.
                task.cancel(true);
            }
            tasks.clear();
        }
    }


    /**
     * Returns the Heatmap intervals for a camera
     *
     * @param telleLinId the camera's tellelin id
     * @param callbackTarget the listener of the operation
     */
    public void getIntervals(final long telleLinId, final GetHeatmapIntervalsWSListener callbackTarget) {
        Log.v(TAG, "getIntervals");

        // The server URL and both constants are joined first and the whole string is used as the
        // format pattern, so telleLinId fills the placeholder held in the constants.
        final String url = String.format(restClientManager.getServerURL() + Csts.HEATMAP_WS_REST_URL + Csts.HEATMAP_WS_INTERVALS_REQUEST, telleLinId);

        Log.v(TAG, "url for getting intervals : " + url);

        // OkHttp's HttpUrl.parse returns null rather than throwing when the string is not a valid
        // http or https URL.
        final HttpUrl httpUrl = HttpUrl.parse(url);

        // The task is built inside the callback because the token may first have to be refreshed,
        // so execute can run after getIntervals has returned.
        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
                    @Override
                    public void execute(String accessToken, String idToken, AuthorizationException ex) {
                        // A network error during the refresh still goes on to the request, using
                        // the access token this callback received, so an unreachable token
                        // endpoint does not log the user out.
                        if ((ex == null || ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {

                                final String bearerAuth = "Bearer " + accessToken;

                                AsyncTask<Void, Void, HeatmapIntervalsTO> task = new AsyncTask<Void, Void, HeatmapIntervalsTO>() {
                                    @Override
                                    protected HeatmapIntervalsTO doInBackground(Void... params) {
                                        try {
                                            // The network call runs here, off the main thread, and
                                            // its result is delivered later through onPostExecute.
                                            String jsonData = VPRestClient.callRestWS(httpUrl, bearerAuth);

                                            return HeatmapWSParsers.parseHeatmapIntervalsTOResponse(jsonData);
                                        } catch (VPRestCallException e) {
                                            // The exception carries the server's error JSON, which
                                            // is handed to ErrorParsers; the value it returns is
                                            // not used here, and the method falls through to
                                            // return null.
                                            Log.e(TAG, "Error data will be parsed", e);
                                            ErrorParsers.parseError(e.getJsonData());
                                        } catch (IOException e) {
                                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                                        }
                                        // Null is the only failure signal: onPostExecute cannot
                                        // tell a REST error from an IO error.
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(HeatmapIntervalsTO heatmapIntervalsTO) {
                                        super.onPostExecute(heatmapIntervalsTO);

                                        // Success needs a non-null parsed object; any failure
                                        // calls the listener's failure method with no detail.
                                        if (heatmapIntervalsTO != null) {
                                            Log.v(TAG, "Get heatmap intervals successfully");
                                            callbackTarget.onGetHeatmapIntervalsSuccesfully(heatmapIntervalsTO);
                                        } else {
                                            Log.v(TAG, "Heatmap intervals couldn't be retrieved");
                                            callbackTarget.onGetHeatmapIntervalsFailure();
                                        }
                                    }

                                };
                                task.execute();
                                // The task is added after it has started, so cancelTasks only
                                // reaches tasks whose token callback has already run.
                                tasks.add(task);
                        } else {
                            userManager.logout();
                        }
                    }
                });
    }

}
