/*
 * Fetches real-time attendance data for one camera with an authenticated GET, while subclasses
 * decide the request URL and how the JSON body becomes an AttendanceInfo. getRealTimeData asks the
 * stored auth state for a fresh token. It then starts an AsyncTask that calls the service and
 * parses on a background thread, and the outcome goes to the listener on the main thread. Every
 * started task is kept in a shared set so that cancelTasks can stop them together.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.RealtimeAttendanceInfoWSListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public abstract class BaseAttendanceWSAsyncTasks {

    private RestClientManager restClientManager;
    private UserManager userManager;
    /**
     * Holds each task started by getRealTimeData. Tasks are not removed when they finish, so the
     * set only empties in cancelTasks.
     */
    private Set<AsyncTask> tasks;
    /**
     * Taken from the runtime subclass, so log lines carry the concrete class name rather than the
     * name of this base class.
     */
    private final String tag;


    public BaseAttendanceWSAsyncTasks(Context applicationContext){
        restClientManager = RestClientManager.getInstance(applicationContext);
        userManager = UserManager.getInstance(applicationContext);
        tasks = new HashSet<>();
        tag = this.getClass().getSimpleName();
    }

    /**
     * Cancelling with interruption stops a pending or running task, and AsyncTask then runs
     * onCancelled instead of onPostExecute. The listener therefore gets neither success nor
     * failure for requests cancelled here.
     */
    public void cancelTasks() {
        if (tasks != null){
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    protected abstract String getRequestUrl(String serverURL, long cameraId);

    /**
     * Called on the background thread inside doInBackground. Returning null makes the listener
     * receive onGetRealTimeDataFailure.
     */
    protected abstract AttendanceInfo parseResponse(String jsonResponse);

    public void getRealTimeData(long cameraId,
                               final RealtimeAttendanceInfoWSListener callbackTarget){

        Log.v(tag, "getRealTimeData");

        String url = getRequestUrl(restClientManager.getServerURL(), cameraId);

        Log.v(tag, "url for getting real time data : " + url);

        AuthState authState = userManager.getAuthState();
        final HttpUrl urlObject = HttpUrl.parse(url);

        //Get a fresh access token
        authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Any refresh error other than a network error logs the user out, and no request
                // is sent. On a network error the request still goes ahead, with the header built
                // from whatever token value the callback received.
                if (ex != null && ex.code != (AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {
                    //Token refresh has failed
                    userManager.logout();
                } else {
                    final String bearerHeader = "Bearer " + accessToken;

                    AsyncTask<Void,Void,AttendanceInfo> task = new AsyncTask<Void,Void,AttendanceInfo>(){

                        @Override
                        protected AttendanceInfo doInBackground(Void... params) {

                            String jsonResponse;
                            AttendanceInfo parsedResponse = null;

                            try {
                                jsonResponse = VPRestClient.callRestWS(urlObject,bearerHeader);
                                parsedResponse = parseResponse(jsonResponse);
                            }
                            catch (VPRestCallException e) {
                                Log.e(tag, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());

                            } catch (IOException e) {
                                Log.e(tag, "Could not call the WS : " + e.getMessage(),e);
                            }

                            // Stays null when either caught exception occurs, and onPostExecute
                            // turns null into the failure callback.
                            return parsedResponse;
                        }

                        @Override
                        protected void onPostExecute(AttendanceInfo response) {
                            super.onPostExecute(response);

                            if (response != null){
                                Log.v(tag, "Get real time data successfully");
                                callbackTarget.onGetRealTimeDataSuccessfully(response);
                            }
                            else{
                                Log.v(tag, "Real time data couldn't be retrieved");
                                callbackTarget.onGetRealTimeDataFailure();
                            }
                        }

                    };

                    task.execute();
                    tasks.add(task);

                }
            }
        });
    }
}
