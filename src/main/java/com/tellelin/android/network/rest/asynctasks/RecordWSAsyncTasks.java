/*
 * Fetches records and their playback data from the REST server and hands each result to a
 * listener. Every request takes the same path: it builds an OkHttp URL, asks AppAuth for fresh
 * tokens, and logs the user out if authorization fails for any reason other than the network.
 * Otherwise it starts an AsyncTask that calls VPRestClient in the background, parses the JSON, and
 * reports success or failure to the listener in onPostExecute on the main thread. All started
 * tasks share one set, so cancelTasks can stop them together. The record list is not fetched
 * directly: getRecords stores the listener and organization filter and registers for network
 * events, and networkAvailable then performs the fetch.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.home.GetRecordListListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkStateReceiver;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.input.RecordRecordChunks;
import com.tellelin.android.network.rest.input.RecordUrl;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.parsers.JsonDateSerializer;
import com.tellelin.android.network.rest.parsers.RecordWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

public class RecordWSAsyncTasks implements NetworkStateReceiver.NetworkStateReceiverListener {

    private static final String TAG = RecordWSAsyncTasks.class.getSimpleName();

    public static final String ORGANIZATION_ID = "organizationId";

    /**
     * Every AsyncTask started by this instance. A task is added right after execute and is only
     * removed when cancelTasks clears the whole set, so finished tasks stay in it until then.
     */
    private Set<AsyncTask> tasks;

    private RestClientManager restClientManager;
    private UserManager userManager;
    private NetworkStateReceiver networkStateReceiver;

    /**
     * Listener from the latest getRecords call. Both networkAvailable and networkUnavailable
     * report to whichever listener was stored last.
     */
    private GetRecordListListener recordListListener;
    /**
     * Organization filter for the record list, emptied and refilled by each getRecords call. When
     * it is empty, fetchRecords sends no organizationId parameter at all.
     */
    private ArrayList<Long> orgIds = new ArrayList<>();

    public RecordWSAsyncTasks(Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        // The receiver is shared through the application object, so the context must belong to
        // VPApplication or this cast throws ClassCastException.
        this.networkStateReceiver = ((VPApplication) context.getApplicationContext()).getNetworkStateReceiver();
        this.tasks = new HashSet<>();
    }

    /**
     * Only networkAvailable calls this. The list URL gets one organizationId query parameter per
     * id, so ids 3 and 7 give ?organizationId=3&organizationId=7 after the base path. The URL is
     * built when this method runs, so a later getRecords call affects only later fetches.
     */
    private void fetchRecords(final List<Long> orgIds,
                          final GetRecordListListener callbackTarget) {
        Log.v(TAG, "getRecords");
        final Uri.Builder builder = Uri.parse(restClientManager.getServerURL() +
                Csts.RECORD_WS_REST_URL).buildUpon();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                builder.appendQueryParameter(ORGANIZATION_ID, String.valueOf(orgId));
            }
        }
        final String urlTarget = builder.build().toString();
        Log.v(TAG, "url for getting records : " + urlTarget);
        // OkHttp's HttpUrl.parse returns null for a string that is not a well-formed http or https
        // URL.
        final HttpUrl httpUrl = HttpUrl.parse(urlTarget);

        // Token refresh is asynchronous. The request is built only inside this callback, so it
        // carries the token that the refresh yields.
        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // here are the tokens
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    // An authorization failure other than a network error ends the session instead
                    // of sending the request, and callbackTarget receives no callback on this
                    // path.
                    userManager.logout();
                } else {
                    // A network error also lands in this branch, so the request is still attempted
                    // with whatever accessToken the callback supplied.
                    final String bearerToken = "Bearer " + accessToken;
                    AsyncTask<Void, Void, List<RecordTO>> task = new AsyncTask<Void, Void, List<RecordTO>>() {
                        @Override
                        protected List<RecordTO> doInBackground(Void... params) {
                            List<RecordTO> result = null;
                            try {
                                // Runs off the main thread. Any VPRestCallException or IOException
                                // leaves result null, and onPostExecute turns a null result into
                                // the error callback.
                                String responseJson =
                                        VPRestClient.callRestWS(httpUrl, bearerToken);
                                result =
                                        RecordWSParsers.parseRecordTOs(responseJson);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                // The value returned by parseError is not used, so the listener
                                // learns only that the call failed, not why.
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(List<RecordTO> records) {
                            super.onPostExecute(records);
                            if (records != null) {
                                Log.v(TAG, "Records retrieved successfully");
                                // The network listener is removed on success (or by cancelTasks).
                                // After a failure it stays registered, so the next
                                // networkAvailable fetches again.
                                networkStateReceiver.removeListener(RecordWSAsyncTasks.this);
                                callbackTarget.handleRecordsList(records);
                            } else {
                                Log.v(TAG, "Records couldn't be retrieved");
                                // Failure is reported as a string resource id, the same channel
                                // networkUnavailable uses with its own message.
                                callbackTarget.handleRecordsListError(R.string.record_list_null);
                            }
                        }
                    };
                    // The task is added to the set only after it has started. cancelTasks stops
                    // whatever the set holds at that moment.
                    task.execute();
                    tasks.add(task);
                }
            }
        });
    }

    /**
     * Cancels every tracked task, interrupting ones that are running, then forgets them all, and
     * stops listening to the network state. Cancelling a task that already finished has no effect.
     */
    public void cancelTasks() {
        networkStateReceiver.removeListener(this);
        if (this.tasks != null) {
            for (AsyncTask task : this.tasks) {
                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the listener
                // gets no callback for it.
                task.cancel(true);
            }
            this.tasks.clear();
        }
    }

    /**
     * POSTs a RecordRecordChunks body, serialized with default Gson, to the base record URL with
     * no query parameters. It reports the chunk description through GetRecordChunksListener.
     * Unlike the record list, it starts at once without waiting for a network event and leaves the
     * network listener alone.
     */
    public void getPlayBackRecordChunks(final long recordId,
                                        final List<CameraURLType> urlTypes, final Csts.CommunicationType comType,
                           final GetRecordChunksListener callbackTarget) {
        Log.v(TAG, "getPlayBackRecordChunks");
        final String urlTarget = restClientManager.getServerURL() +
                Csts.RECORD_WS_REST_URL;
        Log.v(TAG, "url for getting PlayBackRecordChunks : " + urlTarget);
        final HttpUrl httpUrl = HttpUrl.parse(urlTarget);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // here are the tokens
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    // As in the other calls, only an authorization error other than a network
                    // error logs the user out.
                    userManager.logout();
                } else {
                    final String bearerToken = "Bearer " + accessToken;
                    AsyncTask<Void, Void, RecordChunksTO> task = new AsyncTask<Void, Void, RecordChunksTO>() {
                        @Override
                        protected RecordChunksTO doInBackground(Void... params) {
                            RecordChunksTO result = null;
                            try {
                                // The body is built inside doInBackground, so recordId, urlTypes
                                // and comType are read when the task runs.
                                RecordRecordChunks recordRecordChunks =
                                        new RecordRecordChunks();
                                recordRecordChunks.setRecordId(recordId);
                                recordRecordChunks.setUrlTypes(urlTypes);
                                recordRecordChunks.setComType(comType);

                                Gson gson = new Gson();
                                String json = gson.toJson(recordRecordChunks);

                                String responseJson =
                                        VPRestClient.callPostRestWS(httpUrl, json, bearerToken);
                                result =
                                        RecordWSParsers.parseGetPlayBackRecordChunksResponse(responseJson);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(RecordChunksTO recordChunksTO) {
                            super.onPostExecute(recordChunksTO);
                            if (recordChunksTO != null) {
                                Log.v(TAG, "Record Chunks retrieved successfully");
                                callbackTarget.onRecordChunksRetrievedSuccessfully(recordChunksTO);
                            } else {
                                Log.v(TAG, "Record Chunks couldn't be retrieved");
                                // A null result, whether from an exception or from the parser,
                                // ends here. The listener's failure callback takes no argument.
                                callbackTarget.onRecordChunksRetrievedFailure();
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
     * POSTs one chunk's time span and URL type to the stream endpoint and reports the resulting
     * RecordUrlTO. It uses the same listener type as the chunk list, but calls that listener's Url
     * callbacks.
     */
    public void getPlayBackRecordUrl(final long recordId, final PlayBackChunkTO playBackChunkTO,
                                     final Csts.CommunicationType comType,
                           final GetRecordChunksListener callbackTarget) {
        Log.v(TAG, "getPlayBackRecordUrl");
        final String urlTarget = restClientManager.getServerURL() +
                Csts.RECORD_WS_REST_URL + Csts.RECORD_WS_STREAM;
        Log.v(TAG, "url for getting getPlayBackRecordUrl : " + urlTarget);
        final HttpUrl httpUrl = HttpUrl.parse(urlTarget);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // here are the tokens
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    final String bearerToken = "Bearer " + accessToken;
                    AsyncTask<Void, Void, RecordUrlTO> task = new AsyncTask<Void, Void, RecordUrlTO>() {
                        @Override
                        protected RecordUrlTO doInBackground(Void... params) {
                            RecordUrlTO result = null;
                            try {
                                RecordUrl recordUrl = new RecordUrl();
                                recordUrl.setRecordId(recordId);
                                // playBackChunkTO is read on the background thread when the task
                                // runs, not when this method is called, so changes made to it in
                                // between are sent.
                                recordUrl.setBeginDate(playBackChunkTO.getBeginDate());
                                recordUrl.setEndDate(playBackChunkTO.getEndDate());
                                recordUrl.setUrlType(playBackChunkTO.getUrlType());
                                recordUrl.setComType(comType);

                                // Date fields go through JsonDateSerializer, so beginDate and
                                // endDate reach the server in that serializer's format rather than
                                // Gson's default date format.
                                Gson gson = new GsonBuilder().
                                        registerTypeAdapter(Date.class,
                                                new JsonDateSerializer()).create();
                                String json = gson.toJson(recordUrl);

                                String responseJson =
                                        VPRestClient.callPostRestWS(httpUrl, json, bearerToken);
                                result =
                                        RecordWSParsers.parseRecordUrlTO(responseJson);
                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(RecordUrlTO recordUrlTO) {
                            super.onPostExecute(recordUrlTO);
                            if (recordUrlTO != null) {
                                Log.v(TAG, "Record url retrieved successfully");
                                callbackTarget.onRecordChunksUrlRetrievedSuccessfully(recordUrlTO);
                            } else {
                                Log.v(TAG, "Record url couldn't be retrieved");
                                callbackTarget.onRecordChunksUrlRetrievedFailure();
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
     * Does not fetch by itself: it stores the listener and filter and registers for network
     * events, and fetching happens in networkAvailable. The instance stays registered until a
     * fetch succeeds or cancelTasks runs.
     */
    public void getRecords(final List<Long> organizationIds, final GetRecordListListener recordListListener) {
        this.recordListListener = recordListListener;
        orgIds.clear();
        // organizationIds must not be null, because ArrayList.addAll throws on a null collection. The list
        // is copied, so later changes by the caller don't affect the filter.
        orgIds.addAll(organizationIds);
        networkStateReceiver.addListener(this);
    }

    @Override
    public void networkAvailable() {
        // Each availability event starts a new fetch with the current filter and listener. While
        // earlier fetches have failed, every such event therefore sends another request.
        fetchRecords(orgIds, recordListListener);
    }

    @Override
    public void networkUnavailable() {
        // Reports the no-connection message to the latest listener. The registration stays in
        // place, so a later networkAvailable still fetches.
        recordListListener.handleRecordsListError(R.string.no_network_connection);
    }

    /**
     * Same as the filtered variant, but it empties the filter, so the request carries no
     * organizationId parameter.
     */
    public void getRecords(final GetRecordListListener recordListListener) {
        this.recordListListener = recordListListener;
        orgIds.clear();
        networkStateReceiver.addListener(this);
    }
}
