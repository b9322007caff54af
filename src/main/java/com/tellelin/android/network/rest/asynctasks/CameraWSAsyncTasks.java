/*
 * Wraps the server's camera REST endpoints for the app. Each public method builds a request URL
 * from the server address and endpoint constants, gets a fresh OAuth access token through the
 * user's AuthState, and then runs the HTTP call and JSON parsing in an AsyncTask. The outcome goes
 * to a caller-supplied listener on the main thread. Every started task is added to a shared set,
 * so cancelTasks can cancel them together and detach from network notifications. Fetching one
 * camera is indirect: getCamera stores the id and listener and subscribes to the
 * NetworkStateReceiver, networkAvailable runs the fetch, and networkUnavailable reports a
 * no-network failure to the same listener.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.RecordingTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.input.CameraPermanentRecordChunks;
import com.tellelin.android.network.rest.input.CameraPermanentRecordUrl;
import com.tellelin.android.network.rest.input.CameraTimeline;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.JsonDateSerializer;
import com.tellelin.android.network.rest.parsers.RecordWSParsers;
import com.tellelin.android.network.rest.responses.data.BaseResponse;
import com.tellelin.android.network.rest.responses.listeners.ActivateOutputWSListener;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListener;
import com.tellelin.android.network.rest.responses.listeners.GetLiveStreamListener;
import com.tellelin.android.network.rest.responses.listeners.GetPermanentRecordListener;
import com.tellelin.android.network.rest.responses.listeners.GetTimelineListener;
import com.tellelin.android.network.rest.responses.listeners.OutputURLWSListener;
import com.tellelin.android.network.rest.responses.listeners.OverlayWSListener;
import com.tellelin.android.player.RecordingServiceListener;
import com.tellelin.android.ptz.PTZServiceListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Its task set and the stored camera request are shared by all methods. A single cancelTasks call
 * therefore affects every request this instance has started, whichever method started it.
 */
public class CameraWSAsyncTasks implements NetworkStateReceiver.NetworkStateReceiverListener {

    private static final String TAG = CameraWSAsyncTasks.class.getSimpleName();

    /**
     * Supplies the server base URL that begins every request string built below.
     */
    private RestClientManager restClientManager;

    /**
     * Source of the AuthState and the authorization service used to get fresh tokens. It is also
     * the target of logout when getting a token fails with anything other than a network error.
     */
    private UserManager userManager;

    /**
     * Every AsyncTask started by this instance since the last cancelTasks. Entries are added right
     * after execute and are never removed on completion, so finished tasks stay here until
     * cancelTasks clears the set.
     */
    private Set<AsyncTask> tasks;

    /**
     * Application-wide receiver taken from VPApplication. getCamera registers this object on it,
     * and cancelTasks unregisters it.
     */
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Camera id saved by getCamera and read by networkAvailable. It stays 0 until getCamera runs.
     */
    private long cameraId;

    /**
     * Listener saved by getCamera for the two network callbacks. It is null until getCamera runs,
     * so both callbacks depend on getCamera having been called first.
     */
    private GetCameraListener cameraListener;


    /**
     * The cast needs a Context whose application context is a VPApplication, because that is the
     * only way to reach the shared NetworkStateReceiver. Any other application class makes this
     * constructor throw ClassCastException.
     */
    public CameraWSAsyncTasks(Context context) {
        restClientManager = RestClientManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        networkStateReceiver = ((VPApplication) context.getApplicationContext()).getNetworkStateReceiver();
        tasks = new HashSet<>();
    }

    /**
     * Runs the single-camera request for the id and listener stored by getCamera, and is called
     * from networkAvailable. Before asking for tokens it checks the parsed URL and the auth state.
     * A malformed URL becomes a listener failure, and missing auth becomes a logout with no
     * callback at all.
     */
    private void fetchCamera(long cameraId, GetCameraListener callbackTarget){
        Log.v(TAG, "getCamera for camera id : " + cameraId);

        // The id is appended to the path instead of being passed as a format argument. For id 42
        // the string is the server URL, then CAMERAS_WS_REST_URL, then 42. The whole concatenation
        // is still handed to String.format as its pattern.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + cameraId);

        Log.v(TAG, "url for getting camera : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        // HttpUrl.parse returns null for text it cannot read as an HTTP or HTTPS URL. That case is
        // reported with the libvlc_create_problem message, the same one used when the request
        // itself fails.
        if (url == null) {
            callbackTarget.onCameraRetrievedFailure(R.string.libvlc_create_problem);
            return;
        }

        // No token can be fetched without both an AuthState and an authorization service. The user
        // is logged out here and the listener receives no callback.
        if (userManager.getAuthState() == null || userManager.getAuthService() == null) {
            userManager.logout();
            return;
        }

        // performActionWithFreshTokens refreshes the access token first when needed and then calls
        // execute. The AsyncTask is created only inside this callback, so no network work is
        // queued until a token outcome is known.
        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Only authorization errors that are not network errors end the session. A network
                // error falls through, and the request is still attempted with whatever token the
                // callback received, so a network problem shows up later as a failed call rather
                // than as a logout.
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                // Standard OAuth bearer scheme: for token abc the header value is Bearer abc.
                final String authHeader = "Bearer " + accessToken;

                // doInBackground runs on a worker thread, and onPostExecute runs on the main
                // thread. Listener callbacks therefore always arrive on the main thread.
                AsyncTask<Void, Void, CameraTO> getCameraAsyncTask = new AsyncTask<Void, Void, CameraTO>() {
                    @Override
                    protected CameraTO doInBackground(Void... voids) {
                        CameraTO camera = null;
                        try {
                            // callRestWS sends the request with the bearer header and returns the
                            // response body. The parser then turns that body into a CameraTO.
                            String jsonString = VPRestClient.callRestWS(url,authHeader);
                            camera = CameraWSParsers.parseGetCameraResponse(jsonString);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        // Whatever its cause, a null here is reported below as a failure with the
                        // same message used for a bad URL.
                        return camera;
                    }

                    @Override
                    protected void onPostExecute(CameraTO camera) {
                        super.onPostExecute(camera);

                        if (camera != null) {
                            Log.v(TAG, "Camera " + cameraId + " retrieved successfully");
                            callbackTarget.onCameraRetrievedSuccessfully(camera);
                        } else {
                            Log.v(TAG, "Camera " + cameraId + " couldn't be retrieved");
                            callbackTarget.onCameraRetrievedFailure(R.string.libvlc_create_problem);
                        }
                    }
                };

                // The task is recorded after it starts so that cancelTasks can cancel it. A
                // cancelled AsyncTask runs onCancelled instead of onPostExecute, so a cancelled
                // fetch never reaches the listener.
                getCameraAsyncTask.execute();

                tasks.add(getCameraAsyncTask);
            }
        });
    }

    /**
     * Asks the server to activate a camera's output and reports only success or failure. The
     * output request path comes from CAMERAS_WS_ACTIVATE_OUTPUT_REQUEST, with cameraId as its
     * format argument.
     */
    public void activateCameraOutput(final long cameraId, final ActivateOutputWSListener callbackTarget){

        Log.v(TAG, "activateCameraOutput for camera id : " + cameraId);

        // The server URL and both path constants form one format pattern, and cameraId fills any
        // placeholder in it. String.format ignores surplus arguments, so a pattern without a
        // placeholder yields the bare path.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_ACTIVATE_OUTPUT_REQUEST, cameraId);

        Log.v(TAG, "url for activating output : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        // getAuthState is dereferenced without a null check here. This method therefore relies on
        // the user being signed in with auth state present.
        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, Boolean> activateOutputAsyncTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // Starts as false, so any exception leaves the outcome as failure. The
                        // primitive is boxed on return, so the Boolean given to onPostExecute is
                        // never null.
                        boolean success = false;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            success = CameraWSParsers.parseActivateOutputResponse(jsonString);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);

                        // True only when parseActivateOutputResponse returned true. Exceptions and
                        // a false reply both lead to onOutputActivatedFailure.
                        if (success) {
                            Log.v(TAG, "Output activated successfully");
                            callbackTarget.onOutputActivatedSuccesfully();
                        } else {
                            Log.v(TAG, "Output couldn't be activated");
                            callbackTarget.onOutputActivatedFailure();
                        }
                    }
                };

                activateOutputAsyncTask.execute();
                tasks.add(activateOutputAsyncTask);
            }
        });

    }

    /**
     * Stops all work this instance has started. It first unsubscribes from network changes, then
     * cancels each recorded task with interruption allowed, and then empties the set. The instance
     * stays usable afterwards: later calls start and record new tasks, and getCamera subscribes
     * again.
     */
    public void cancelTasks() {

        // Without this step the receiver would keep calling networkAvailable and
        // networkUnavailable on this instance after cancellation, starting fetches and reporting
        // failures to the stored listener.
        networkStateReceiver.removeListener(this);

        if (tasks != null) {
            for (AsyncTask asyncTask : tasks) {
                // cancel(true) may interrupt a worker that is already inside the HTTP call, and it
                // does nothing for tasks that have already finished. Cancelled tasks run
                // onCancelled instead of onPostExecute, so their listeners are not called.
                asyncTask.cancel(true);
            }
            // Clearing drops the references to finished and cancelled tasks, so the set does not
            // keep growing across cancel cycles.
            tasks.clear();
        }

    }

    /**
     * Sends one continuous pan and tilt command at the given speeds. The listener gets true when
     * the server reply carries a message, and false otherwise.
     */
    public void continuousPanTiltMove(final long cameraId, final int panSpeed, final int tiltSpeed, final PTZServiceListener callbackTarget) {

        Log.v(TAG, "PTZ move for camera " + cameraId );

        // The speeds are converted to strings before formatting, so any placeholder they fill must
        // be %s; a %d there would throw IllegalFormatConversionException. For panSpeed -3 and
        // tiltSpeed 0, the arguments are cameraId, -3 and 0 as text, in that order.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_PTZ_MOVE, cameraId, String.valueOf(panSpeed), String.valueOf(tiltSpeed));

        Log.v(TAG, "url for ptz : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, String> ptzCommandAsyncTask = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String result = null;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            // The reply is read only as a BaseResponse, and its message is the
                            // success signal. A reply with no message maps to null and counts as a
                            // failure, even when the HTTP call itself succeeded.
                            BaseResponse baseResponse = new Gson().fromJson(jsonString, BaseResponse.class);
                            result = baseResponse.getMessage();
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        } catch (Exception e) {
                            Log.e(TAG, "Error : " + e.getMessage(), e);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        if (result != null) {
                            Log.v(TAG, "PTZ action done successfully");
                            callbackTarget.onPTZCommandExecuted(true);
                        } else {
                            Log.v(TAG, "PTZ action can't be processed");
                            callbackTarget.onPTZCommandExecuted(false);
                        }
                    }
                };

                ptzCommandAsyncTask.execute();
                tasks.add(ptzCommandAsyncTask);


            }
        });
    }

    /**
     * Fetches the URL of a camera's audio output as a string and hands it to the listener. It
     * reports failure when no URL comes back.
     */
    public void getAudioOutputURL(final long cameraId, final OutputURLWSListener callbackTarget){

        Log.v(TAG, "getAudioOutputURL for camera id : " + cameraId);

        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_AUDIO_OUTPUT_URL_REQUEST, cameraId);

        Log.v(TAG, "url for getting the audio output url : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, String> getAudioOutputAsyncTask = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String result = null;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            // Whatever the parser returns is passed on as it is. Only null counts
                            // as a failure below.
                            result = CameraWSParsers.parseGetAudioOutputURLResponse(jsonString);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(String url) {
                        super.onPostExecute(url);

                        if (url != null) {
                            Log.v(TAG, "Audio output url retrieved successfully");
                            callbackTarget.onAudioOutputURLRetrievedSuccesfully(url);
                        } else {
                            Log.v(TAG, "Audio output url couldn't be retrieved");
                            callbackTarget.onAudioOutputURLRetrievedFailure();
                        }
                    }
                };

                getAudioOutputAsyncTask.execute();
                tasks.add(getAudioOutputAsyncTask);
            }
        });
    }

    /**
     * Does not fetch right away: it stores the id and listener and subscribes to network changes,
     * and networkAvailable runs the request. A second call overwrites the stored pair, so later
     * network callbacks serve only the latest camera and listener.
     */
    public void getCamera(long cameraId, GetCameraListener listener) {
        this.cameraId = cameraId;
        this.cameraListener = listener;
        networkStateReceiver.addListener(this);
    }

    /**
     * Requests live stream data for a camera, with the stream URL type and a token carried in the
     * request path. The parsed LiveStreamCameraTO is passed to the listener.
     */
    public void getLiveStreamWithToken(final long cameraId, final CameraURLType urlType, String token, final GetLiveStreamListener callbackTarget){

        Log.v(TAG, "getLiveStream for camera id : " + cameraId);

        // The arguments fill the pattern in order: cameraId, the CameraURLType's toString form,
        // and the token. urlType must not be null, because toString is called on it before any
        // request is made.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_LIVE_STREAM, cameraId, urlType.toString(), token);

        // The token is part of the url, so it is masked in the log
        Log.v(TAG, "url for getting live stream : " + String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_LIVE_STREAM, cameraId, urlType.toString(), "***"));

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, LiveStreamCameraTO> getLiveStreamAsyncTask = new AsyncTask<Void, Void, LiveStreamCameraTO>() {
                    @Override
                    protected LiveStreamCameraTO doInBackground(Void... params) {
                        LiveStreamCameraTO liveStream = null;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            // A parse result of null is treated exactly like a failed call, and
                            // both lead to onLiveStreamRetrievedFailure.
                            liveStream = CameraWSParsers.parseGetLiveStreamURLResponse(jsonString);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return liveStream;
                    }

                    @Override
                    protected void onPostExecute(LiveStreamCameraTO liveStream) {
                        super.onPostExecute(liveStream);

                        if (liveStream != null) {
                            Log.v(TAG, "Live stream retrieved successfully");
                            callbackTarget.onLiveStreamRetrievedSuccessfully(liveStream);
                        } else {
                            Log.v(TAG, "Live stream list couldn't be retrieved");
                            callbackTarget.onLiveStreamRetrievedFailure();
                        }
                    }
                };

                getLiveStreamAsyncTask.execute();
                tasks.add(getLiveStreamAsyncTask);

            }
        });

    }

    /**
     * Loads an overlay by its own id, not by a camera id. The overlay path still sits under
     * CAMERAS_WS_REST_URL.
     */
    public void getOverlayById(final long overlayId, final OverlayWSListener callbackTarget){

        Log.v(TAG, "getOverlayById for overlay id : " + overlayId);

        // overlayId is the only format argument, so the pattern's placeholder, if any, receives
        // the overlay id.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_OVERLAY_REQUEST, overlayId);

        Log.v(TAG, "url for getting the overlay : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, OverlayTO> getOverlayAsyncTask = new AsyncTask<Void, Void, OverlayTO>() {
                    @Override
                    protected OverlayTO doInBackground(Void... params) {
                        OverlayTO overlayTO = null;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            overlayTO = CameraWSParsers.parseGetOverlayResponse(jsonString);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return overlayTO;
                    }

                    @Override
                    protected void onPostExecute(OverlayTO overlay) {
                        super.onPostExecute(overlay);

                        if (overlay != null) {
                            Log.v(TAG, "Overlay retrieved successfully");
                            callbackTarget.onGetOverlaySuccesfully(overlay);
                        } else {
                            Log.v(TAG, "Overlay couldn't be retrieved");
                            callbackTarget.onGetOverlayFailure();
                        }
                    }
                };

                getOverlayAsyncTask.execute();
                tasks.add(getOverlayAsyncTask);

            }
        });

    }

    /**
     * Posts a JSON query for the recorded chunks of one camera over the time span of a RecordTO,
     * and passes the parsed RecordChunksTO to the listener. The success callback is used for every
     * outcome, so the listener receives null when the call or parsing failed and has to check for
     * it.
     */
    public void getPlayBackPermanentRecord(final long cameraId, final RecordTO record, final Csts.CommunicationType comType,
                                          final List<CameraURLType> urlTypes, final GetPermanentRecordListener callbackTarget){
        Log.v(TAG, "get permanent record for camera " + cameraId);

        // No format arguments are given. Everything the server needs travels in the POST body
        // built below.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_PERMANENT_RECORD);

        Log.v(TAG, "url for get permanent record : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, RecordChunksTO> getPermanentRecordAsyncTask = new AsyncTask<Void, Void, RecordChunksTO>() {
                    @Override
                    protected RecordChunksTO doInBackground(Void... params) {
                        RecordChunksTO recordChunksTO = null;
                        try {

                            // The request body is built on the worker thread from the captured
                            // arguments. cameraId, the record's bounds, the URL types and the
                            // communication type all go into it.
                            CameraPermanentRecordChunks cprc = new CameraPermanentRecordChunks();
                            cprc.setCameraId(cameraId);
                            // The record's bounds are numbers turned into Dates through the
                            // Date(long) constructor, so they are milliseconds since the epoch;
                            // 60000 means one minute after it.
                            cprc.setBeginDate(new Date(record.getBeginDate()));
                            cprc.setEndDate(new Date(record.getEndDate()));
                            cprc.setUrlTypes(urlTypes);
                            cprc.setComType(comType);

                            // Registering JsonDateSerializer makes the Date fields use that
                            // serializer's format instead of Gson's default Date output. The other
                            // POST requests in this class build Gson the same way, so they all
                            // send dates in one form.
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new JsonDateSerializer())
                                    .create();

                            String jsonCprc = gson.toJson(cprc);

                            // callPostRestWS sends the JSON as the request body with the bearer
                            // header and returns the response body.
                            String json = VPRestClient.callPostRestWS(url, jsonCprc, authHeader );

                            recordChunksTO = RecordWSParsers.parseGetPlayBackRecordChunksResponse(json);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return recordChunksTO;
                    }

                    @Override
                    protected void onPostExecute(RecordChunksTO recordChunksTO) {
                        super.onPostExecute(recordChunksTO);

                        // Runs for every outcome. A null recordChunksTO reaches
                        // onPermanentRecordRetrievedSuccessfully unchanged.
                        Log.v(TAG, "Record retrieved successfully");
                        callbackTarget.onPermanentRecordRetrievedSuccessfully(recordChunksTO);

                    }
                };

                getPermanentRecordAsyncTask.execute();
                tasks.add(getPermanentRecordAsyncTask);

            }
        });

    }

    /**
     * Posts a query for a playable URL of one recorded chunk. The parsed RecordUrlTO goes to the
     * listener through the success callback for every outcome, null included.
     */
    public void getPlayBackPermanentRecordUrl(final long cameraId, final PlayBackChunkTO chunk,
                                                           final Csts.CommunicationType communicationType, final GetPermanentRecordListener callbackTarget){
        Log.v(TAG, "get permanent record url for camera " + cameraId);

        // Both path constants are concatenated without format arguments. The chunk details go in
        // the POST body.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_PERMANENT_RECORD + Csts.CAMERAS_WS_PERMANENT_RECORD_STREAM);

        Log.v(TAG, "url for get permanent record url : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, RecordUrlTO> getPermanentRecordUrlAsyncTask = new AsyncTask<Void, Void, RecordUrlTO>() {
                    @Override
                    protected RecordUrlTO doInBackground(Void... params) {
                        RecordUrlTO recordUrl = null;
                        try {

                            CameraPermanentRecordUrl permanentRecordUrl = new CameraPermanentRecordUrl();
                            permanentRecordUrl.setCameraId(cameraId);
                            // The chunk's URL type and bounds are copied unchanged, so the request
                            // covers exactly that chunk's span. communicationType is added from
                            // the caller.
                            permanentRecordUrl.setUrlType(chunk.getUrlType());
                            permanentRecordUrl.setBeginDate(chunk.getBeginDate());
                            permanentRecordUrl.setEndDate(chunk.getEndDate());
                            permanentRecordUrl.setComType(communicationType);

                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new JsonDateSerializer())
                                    .create();

                            String jsonPermanentRecordUrl = gson.toJson(permanentRecordUrl);

                            String json = VPRestClient.callPostRestWS(url, jsonPermanentRecordUrl, authHeader);
                            // parseRecordUrlTO maps the reply. On a VPRestCallException or an
                            // IOException, recordUrl stays null and is still delivered.
                            recordUrl = RecordWSParsers.parseRecordUrlTO(json);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return recordUrl;
                    }

                    @Override
                    protected void onPostExecute(RecordUrlTO recordUrlTO) {
                        super.onPostExecute(recordUrlTO);

                        Log.v(TAG, "Permanent record url retrieved successfully");
                        callbackTarget.onPermanentRecordUrlRetrievedSuccessfully(recordUrlTO);

                    }
                };

                getPermanentRecordUrlAsyncTask.execute();
                tasks.add(getPermanentRecordUrlAsyncTask);

            }
        });

    }

    /**
     * Posts a timeline query for one camera between start and end. The parsed CameraTimelineTO is
     * returned together with the requested start and end, through the success callback even when
     * the result is null. camera must not be null, because its id is read for the log line before
     * any request is made.
     */
    public void getTimeline(final CameraTO camera, final Date start, final Date end, final List<CameraURLType> urlTypes, final GetTimelineListener callbackTarget){

        Log.v(TAG, "getTimeline for camera " + camera.getCameraId());

        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_TIMELINE);

        Log.v(TAG, "url for getting timeline : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, CameraTimelineTO> getTimelineAsyncTask = new AsyncTask<Void, Void, CameraTimelineTO>() {
                    @Override
                    protected CameraTimelineTO doInBackground(Void... params) {
                        CameraTimelineTO timeline = null;
                        try {

                            CameraTimeline cameraTimeline = new CameraTimeline();
                            // The request format takes a list of camera ids. Here the list always
                            // holds just this camera's id.
                            List<Long> cameras = new ArrayList<>();
                            cameras.add(camera.getCameraId());
                            cameraTimeline.setCameras(cameras);
                            cameraTimeline.setStart(start);
                            cameraTimeline.setEnd(end);
                            cameraTimeline.setUrlTypes(urlTypes);

                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new JsonDateSerializer())
                                    .create();

                            String jsonCameraTimeline = gson.toJson(cameraTimeline);

                            String json = VPRestClient.callPostRestWS(url, jsonCameraTimeline, authHeader);
                            // parseGetTimelineResponse maps the reply. Exceptions leave timeline
                            // null, and that null is still delivered below.
                            timeline = CameraWSParsers.parseGetTimelineResponse(json);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return timeline;
                    }

                    @Override
                    protected void onPostExecute(CameraTimelineTO timeline) {
                        super.onPostExecute(timeline);

                        Log.v(TAG, "Timeline retrieved successfully");
                        // start and end are the caller's own arguments, handed back with the
                        // timeline. This lets the listener pair each reply with the range it asked
                        // for.
                        callbackTarget.onTimelineRetrievedSuccessfully(timeline,start, end);

                    }
                };

                getTimelineAsyncTask.execute();
                tasks.add(getTimelineAsyncTask);

            }
        });

    }

    /**
     * Called by the NetworkStateReceiver while this object is registered. Each call starts a new
     * fetch for the stored camera, so repeated availability notices produce repeated requests.
     */
    @Override
    public void networkAvailable() {
        fetchCamera(this.cameraId, this.cameraListener);
    }

    /**
     * Reports the no_network_connection message to the stored listener. Nothing is cancelled and
     * no request is started.
     */
    @Override
    public void networkUnavailable() {
        this.cameraListener.onCameraRetrievedFailure(R.string.no_network_connection);
    }

    /**
     * Asks the camera to center on a point given in image coordinates, together with the image
     * size those coordinates refer to. For example, a point at 320, 240 in a 640 by 480 frame is
     * the image center. The reply is judged the same way as in continuousPanTiltMove.
     */
    public void panTiltMoveCenter(final long cameraId, final int xCoordinate, final int yCoordinate, final int imageWidth, final int imageHeight, final PTZServiceListener callbackTarget) {

        Log.v(TAG, "PTZ center for camera " + cameraId );

        // There are five format arguments, in order: cameraId, then x, y, width and height as
        // strings. Those four need %s placeholders.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_PTZ_CENTER, cameraId, String.valueOf(xCoordinate), String.valueOf(yCoordinate), String.valueOf(imageWidth), String.valueOf(imageHeight));

        Log.v(TAG, "url for ptz : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, String> ptzCommandAsyncTask = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String result = null;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            // As in the other PTZ calls, a reply without a message, or one Gson
                            // cannot read, leaves result null and reports false.
                            BaseResponse baseResponse = new Gson().fromJson(jsonString, BaseResponse.class);
                            result = baseResponse.getMessage();
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        } catch (Exception e) {
                            Log.e(TAG, "Error : " + e.getMessage(), e);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        if (result != null) {
                            Log.v(TAG, "PTZ action done successfully");
                            callbackTarget.onPTZCommandExecuted(true);
                        } else {
                            Log.v(TAG, "PTZ action can't be processed");
                            callbackTarget.onPTZCommandExecuted(false);
                        }
                    }
                };

                ptzCommandAsyncTask.execute();
                tasks.add(ptzCommandAsyncTask);


            }
        });
    }

    /**
     * Sends one zoom command at zoomSpeed. The listener gets true when the server reply carries a
     * message.
     */
    public void panTiltMoveZoom(final long cameraId, final int zoomSpeed, final PTZServiceListener callbackTarget) {

        Log.v(TAG, "PTZ zoom for camera " + cameraId );

        // zoomSpeed is passed as a string after cameraId. For zoomSpeed -2, the arguments are
        // cameraId and -2 as text.
        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_PTZ_ZOOM, cameraId, String.valueOf(zoomSpeed));

        Log.v(TAG, "url for ptz : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, String> ptzCommandAsyncTask = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String result = null;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            BaseResponse baseResponse = new Gson().fromJson(jsonString, BaseResponse.class);
                            result = baseResponse.getMessage();
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        } catch (Exception e) {
                            Log.e(TAG, "Error : " + e.getMessage(), e);
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);

                        if (result != null) {
                            Log.v(TAG, "PTZ action done successfully");
                            callbackTarget.onPTZCommandExecuted(true);
                        } else {
                            Log.v(TAG, "PTZ action can't be processed");
                            callbackTarget.onPTZCommandExecuted(false);
                        }
                    }
                };

                ptzCommandAsyncTask.execute();
                tasks.add(ptzCommandAsyncTask);


            }
        });
    }

    /**
     * Asks the server to start recording the camera. handleRecordStart gets true when a
     * RecordingTO is parsed from the reply, and false otherwise.
     */
    public void startRecording(final long cameraId, final RecordingServiceListener callbackTarget) {

        Log.v(TAG, "startRecording for camera id : " + cameraId);

        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_START_RECORDING, cameraId);

        Log.v(TAG, "url for startRecording : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, RecordingTO> startRecordingAsyncTask = new AsyncTask<Void, Void, RecordingTO>() {
                    @Override
                    protected RecordingTO doInBackground(Void... voids) {
                        RecordingTO recordingTO = null;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            recordingTO = CameraWSParsers.parseRecordingTOResponse(jsonString);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return recordingTO;
                    }

                    @Override
                    protected void onPostExecute(RecordingTO recordings) {
                        super.onPostExecute(recordings);

                        // Success only needs a non-null RecordingTO. Its fields are not inspected.
                        if (recordings != null) {
                            Log.v(TAG, "startRecording successfull");
                            callbackTarget.handleRecordStart(true);
                        } else {
                            Log.v(TAG, "startRecording error");
                            callbackTarget.handleRecordStart(false);
                        }
                    }
                };

                startRecordingAsyncTask.execute();
                tasks.add(startRecordingAsyncTask);



            }
        });
    }

    /**
     * Same flow as startRecording, but on the stop endpoint. The result goes to handleRecordStop.
     */
    public void stopRecording(final long cameraId, final RecordingServiceListener callbackTarget) {

        Log.v(TAG, "stopRecording for camera id : " + cameraId);

        String urlString = String.format(restClientManager.getServerURL() + Csts.CAMERAS_WS_REST_URL + Csts.CAMERAS_WS_STOP_RECORDING, cameraId);

        Log.v(TAG, "url for stopRecording : " + urlString);

        final HttpUrl url = HttpUrl.parse(urlString);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code!= AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                    return;
                }

                final String authHeader = "Bearer " + accessToken;

                AsyncTask<Void, Void, RecordingTO> stopRecordingAsyncTask = new AsyncTask<Void, Void, RecordingTO>() {
                    @Override
                    protected RecordingTO doInBackground(Void... params) {
                        RecordingTO recordingTO = null;
                        try {
                            String jsonString = VPRestClient.callRestWS(url, authHeader);
                            recordingTO = CameraWSParsers.parseRecordingTOResponse(jsonString);
                        } catch (VPRestCallException e) {
                            Log.e(TAG, "Error data will be parsed", e);
                            ErrorParsers.parseError(e.getJsonData());
                        } catch (IOException e) {
                            Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                        }

                        return recordingTO;
                    }

                    @Override
                    protected void onPostExecute(RecordingTO recordings) {
                        super.onPostExecute(recordings);

                        // As with starting, a non-null RecordingTO of any content counts as
                        // success. Errors and a null parse both report false.
                        if (recordings != null) {
                            Log.v(TAG, "stopRecording successfull");
                            callbackTarget.handleRecordStop(true);
                        } else {
                            Log.v(TAG, "stopRecording error");
                            callbackTarget.handleRecordStop(false);
                        }
                    }
                };

                stopRecordingAsyncTask.execute();
                tasks.add(stopRecordingAsyncTask);


            }
        });
    }

}
