/*
 * Loads the camera list once connectivity is reported, choosing between a plain list GET and a
 * filtered search POST from the current filter state. getCameraList only records the listener and
 * registers with the application's network receiver. Each networkAvailable event then runs
 * fetchCameraList, which gets a fresh token and starts an AsyncTask whose result returns to the
 * listener on the main thread. The network registration, the stored listener and the task set are
 * shared by these paths, and cancelTasks clears both the registration and the tasks.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListListener;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Fetches the camera list whenever the network receiver reports connectivity. It stays registered
 * as a network listener until a list has been retrieved or cancelTasks is called.
 */
public class CameraListWSAsyncTask  implements NetworkStateReceiver.NetworkStateReceiverListener {
    private static final String TAG = CameraWSAsyncTasks.class.getSimpleName();

    /**
     * Set by getCameraList and read by both network callbacks. getCameraList assigns it before
     * addListener, so it is in place before the receiver can call back.
     */
    private GetCameraListListener cameraListListener;
    private RestClientManager restClientManager;
    private UserManager userManager;
    /**
     * Every task started by fetchCameraList, kept until cancelTasks cancels and clears them.
     */
    private Set<AsyncTask> tasks;
    private final FilterManager filterManager;

    private NetworkStateReceiver networkStateReceiver;


    public CameraListWSAsyncTask(Context applicationContext) {
        restClientManager = RestClientManager.getInstance(applicationContext);
        userManager = UserManager.getInstance(applicationContext);
        // The receiver comes from the application object, so the application context must be a
        // VPApplication or this cast throws.
        networkStateReceiver = ((VPApplication) (applicationContext.
                getApplicationContext())).getNetworkStateReceiver();
        tasks = new HashSet<>();
        filterManager = FilterManager.getInstance(applicationContext);
    }

    /**
     * The listener passed in is captured by the task. A later getCameraList with a new listener
     * therefore does not redirect a request already in flight.
     */
    private void fetchCameraList(final GetCameraListListener callbackTarget) {

        Log.v(TAG, "getCameraList");

        // The search endpoint replaces the plain list endpoint whenever a filter is enabled. The
        // request method in doInBackground follows the same choice, read once here.
        final boolean filterEnabled = filterManager.isFilterEnabled();
        String url = restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL;

        if (filterEnabled) {
            url = restClientManager.getServerURL() + Csts.CAMERAS_SEARCH_WS_REST_URL;
        }

        Log.v(TAG, "url for getting camera list : " + url);

        AuthState authState = userManager.getAuthState();
        final HttpUrl urlObject = HttpUrl.parse(url);

        //Get a fresh access token
        authState.performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Any refresh error except a network error logs out without a request. A network
                // error still lets the request run with the token value the callback received.
                if (ex != null && ex.code != (AuthorizationException.GeneralErrors.NETWORK_ERROR.code)) {
                    //Token refresh has failed
                    userManager.logout();
                } else {
                    final String bearerHeader = "Bearer " + accessToken;

                    AsyncTask<Void,Void,List<CameraTO>> task = new AsyncTask<Void,Void,List<CameraTO>>(){

                        @Override
                        protected List<CameraTO> doInBackground(Void... params) {

                            String jsonResponse;
                            List<CameraTO> parsedResponse = null;

                            try {
                                // Filtered requests POST the filter body to the search URL, and
                                // unfiltered ones GET the list URL, as chosen with the URL.
                                if(filterEnabled) {
                                    jsonResponse = VPRestClient.callPostRestWS(urlObject, filterManager.getCamerasFilter(), bearerHeader);
                                }else{
                                    jsonResponse = VPRestClient.callRestWS(urlObject, bearerHeader);
                                }
                                // Runs for both request kinds, so the search response goes through
                                // the same list parser as the plain list.
                                parsedResponse = CameraWSParsers.parseGetCameraListResponse(jsonResponse);
                            }
                            catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());

                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(),e);
                            }

                            // Null after either caught exception, which becomes the
                            // camera_list_null failure below.
                            return parsedResponse;
                        }

                        @Override
                        protected void onPostExecute(List<CameraTO> response) {
                            super.onPostExecute(response);

                            if (response != null){
                                Log.v(TAG, "Camera list retrieved successfully");
                                // The listener is removed on success (or by cancelTasks), so every
                                // later networkAvailable event refetches until a list arrives.
                                networkStateReceiver.removeListener(CameraListWSAsyncTask.this);
                                callbackTarget.onCameraListRetrievedSuccessfully(response);
                            }
                            else{
                                Log.v(TAG, "Camera list couldn't be retrieved");
                                // The listener receives a string resource id rather than text, the
                                // same form networkUnavailable uses.
                                callbackTarget.onCameraListRetrievedFailure(R.string.camera_list_null);
                            }
                        }

                    };

                    task.execute();
                    tasks.add(task);

                }
            }
        });
    }

    public void cancelTasks() {
        // Removing the network listener first keeps availability events from starting new fetches
        // while the running ones are cancelled.
        networkStateReceiver.removeListener(this);
        if (tasks != null){
            for (AsyncTask task : tasks) {
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    public void getCameraList(GetCameraListListener callbackTarget) {
        this.cameraListListener = callbackTarget;
        // Nothing is fetched here. The request starts only when the receiver calls
        // networkAvailable, and it repeats on each such call until a list arrives.
        networkStateReceiver.addListener(this);
    }

    @Override
    public void networkAvailable() {
        fetchCameraList(cameraListListener);
    }

    @Override
    public void networkUnavailable() {

        // Reports failure with the no_network_connection id on each loss of connectivity, and
        // registration is unchanged, so the next availability event fetches again.
        cameraListListener.onCameraListRetrievedFailure(R.string.no_network_connection);
    }
}
