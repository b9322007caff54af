/*
 * Manages this device's record on the push REST service: reading its push settings, registering it
 * with a registration id and notification types, unregistering it, and updating its settings. Each
 * public method builds a URL from the server URL and the push constants, gets fresh tokens from
 * the user manager's auth state, and in that callback starts an AsyncTask that sends the HTTP
 * request on a background thread, maps the JSON with Gson and reports to a listener on the main
 * thread. All started tasks go into one set so cancelTasks can cancel them together. An
 * authorization error other than a network error logs the user out. Settings read from the server
 * are handed to PushManager, which applies them locally and notifies the listener.
 */
package com.tellelin.android.network.rest.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.HttpUrl;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.MobileDeviceTO;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.data.enums.PushDeviceType;
import com.tellelin.android.exceptions.VPRestCallException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.VPRestClient;
import com.tellelin.android.network.rest.parsers.ErrorParsers;
import com.tellelin.android.network.rest.responses.data.CollectionResponse;
import com.tellelin.android.network.rest.responses.data.LongResponse;
import com.tellelin.android.network.rest.responses.data.MobileDeviceTOResponse;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.push.PushRegistrationListener;
import com.tellelin.android.push.PushSettingsListener;
import com.tellelin.android.push.PushUnregistrationListener;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Asynchronous task for the Push REST WS operations
 */
public class PushWSAsyncTasks {

    /** The tag */
    private static final String TAG = "PushWSAsyncTasks";

    /** The rest client manager */
    private RestClientManager restClientManager;

    /** The user manager */
    private UserManager userManager;

    /** The push manager */
    private PushManager pushManager;

    /** The tasks */
    private Set<AsyncTask> tasks;

    /**
     * Constructor
     * @param context the context
     */
    public PushWSAsyncTasks(Context context) {
        this.restClientManager = RestClientManager.getInstance(context);
        this.userManager = UserManager.getInstance(context);
        this.pushManager = PushManager.getInstance(context);
        // Tasks are only removed from this set by cancelTasks, so completed tasks remain in it
        // until then.
        this.tasks = new HashSet<>();
    }

    /**
     * Cancels the running tasks
     */
    public void cancelTasks() {
        if (tasks != null) {
            for (AsyncTask task : tasks) {
                // With true the running doInBackground may be interrupted; a cancelled task gets
                // onCancelled instead of onPostExecute, so no listener method is called for it.
                task.cancel(true);
            }
            tasks.clear();
        }
    }

    /**
     * Returns the push device for the device id
     *
     * @param deviceId
     *            the device id
     * @param callbackTarget
     *            the listener of the operation
     */
    public void getPushDeviceRemote(final long deviceId, final PushSettingsListener callbackTarget) {
        Log.v(TAG, "get push device " + deviceId);

        // Ids of zero or below skip the server entirely: for example deviceId 0 applies a freshly
        // constructed PushSettingsDTO locally under id 0 and returns without a request.
        if (deviceId <= 0) {
            PushSettingsDTO pushSettings = new PushSettingsDTO();
            pushManager.updateLocalPushSettings(pushSettings, deviceId, callbackTarget);
            return;
        }

        // The "%s" placed after the push base URL puts the id at the end of the path, so deviceId
        // 42 becomes the server URL, the push constant and then "42".
        String url = String.format(restClientManager.getServerURL()
                + Csts.PUSH_WS_REST_URL + "%s", deviceId);

        Log.v(TAG, "url for getting push device : " + url);

        final HttpUrl httpUrl = HttpUrl.parse(url);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // A network error during the token refresh still lets the request go out with the
                // token received here; any other error ends the session instead.
                if (ex == null || ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {

                    final String bearerAuth = "Bearer " + accessToken;

                    AsyncTask<Void, Void, MobileDeviceTO> task = new AsyncTask<Void, Void, MobileDeviceTO>() {
                        @Override
                        protected MobileDeviceTO doInBackground(Void... params) {

                            MobileDeviceTO mobileDeviceTO = null;
                            try {
                                String jsonData = VPRestClient.callRestWS(httpUrl, bearerAuth);

                                MobileDeviceTOResponse mobileDeviceTOResponse = new Gson().fromJson(jsonData,
                                        MobileDeviceTOResponse.class);

                                // A response with no data leaves mobileDeviceTO null, which takes
                                // the same path as a failed call.
                                mobileDeviceTO = mobileDeviceTOResponse.getData();

                            } catch (VPRestCallException e) {
                                Log.e(TAG, "Error data will be parsed", e);
                                ErrorParsers.parseError(e.getJsonData());
                            } catch (IOException e) {
                                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
                            } catch (Exception e) {
                                Log.e(TAG, "Error : " + e.getMessage(), e);
                            }
                            // Stays null on a REST or IO error, or on an empty or unreadable
                            // answer, which onPostExecute treats as the server being unreachable.
                            return mobileDeviceTO;
                        }

                        @Override
                        protected void onPostExecute(MobileDeviceTO mobileDevice) {
                            super.onPostExecute(mobileDevice);
                            Log.v(TAG, "Getting push device done successfully");

                            if (mobileDevice != null) {
                                // The server's values are applied locally under the device id the
                                // server returned, not the id that was requested.
                                pushManager.updateLocalPushSettings(mobileDevice.toPushSettingsDTO(), mobileDevice.getDeviceId(), callbackTarget);
                            } else if (callbackTarget != null) {
                                // When the server could not be read, the listener still receives
                                // the locally stored settings; a null listener means nothing is
                                // reported in this branch.
                                callbackTarget.onRemotePushSettingsNotAccessible(pushManager.getLocalDeviceSettings());
                            }
                        }
                    };
                    task.execute();
                    tasks.add(task);
                } else {
                    userManager.logout();
                }
            }
        });
    }

    /**
     * Register the mobile to the server
     *
     * @param deviceId the device id
     * @param registrationId the registration id
     * @param notificationTypes the notification types
     * @param callbackTarget the listener of the operation
     */
    public void registerDevice(final long deviceId, final String registrationId, final PushSettingsDTO notificationTypes,
                               final PushRegistrationListener callbackTarget) {
        Log.v(TAG, "RegisterDevice " + deviceId);

        // Registration posts to the base push URL with no id in the path; the device id goes in
        // the request body.
        String url = restClientManager.getServerURL() + Csts.PUSH_WS_REST_URL;

        Log.v(TAG, "Url for register push device : " + url);

        final HttpUrl httpUrl = HttpUrl.parse(url);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Network errors during the token refresh still let the registration go ahead with
                // the token received; other errors log the user out.
                if (ex == null || ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    final String bearerAuth = "Bearer " + accessToken;

                    // The nested task gets every value it needs through its constructor, since it
                    // is static and has no reference to this instance.
                    AsyncTask<Void, Void, MobileDeviceTO> task = new RegisterDeviceAsyncTask(deviceId, registrationId, notificationTypes,
                            userManager, httpUrl, bearerAuth, callbackTarget);
                    task.execute();
                    tasks.add(task);
                } else {
                    userManager.logout();
                }
            }
        });
    }

    /**
     * Builds a MobileDeviceTO describing this device, posts it as JSON, and returns the device
     * record the server sends back, or null on any failure.
     */
    public static class RegisterDeviceAsyncTask extends AsyncTask<Void, Void, MobileDeviceTO> {

        private long deviceId;
        private String registrationId;
        private PushSettingsDTO pushSettings;
        private UserManager userManager;
        private HttpUrl httpUrl;
        private String bearerAuth;
        private PushRegistrationListener callbackTarget;

        public RegisterDeviceAsyncTask(long deviceId, String registrationId, PushSettingsDTO pushSettings, UserManager userManager,
                                       HttpUrl httpUrl, String bearerAuth, PushRegistrationListener callbackTarget) {
            this.deviceId = deviceId;
            this.registrationId = registrationId;
            this.pushSettings = pushSettings;
            this.userManager = userManager;
            this.httpUrl = httpUrl;
            this.bearerAuth = bearerAuth;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected MobileDeviceTO doInBackground(Void... params) {

            MobileDeviceTO mobileDeviceTORequest = new MobileDeviceTO();

            // TODO Is it really necessasry to have that here ?
            mobileDeviceTORequest.setAlertAvailable(true);
            // App identity and version come from VPApplication and the hardware and OS details
            // from android.os.Build, so each registration describes the current install.
            mobileDeviceTORequest.setAppId(VPApplication.APP_ID);
            // String.valueOf turns the version into the string the request field takes.
            mobileDeviceTORequest.setAppVersion(String.valueOf(VPApplication.APP_VERSION));
            mobileDeviceTORequest.setDeviceModel(Build.MODEL);
            mobileDeviceTORequest.setDeviceName(Build.DEVICE);
            mobileDeviceTORequest.setOsVersion(Build.VERSION.RELEASE);
            mobileDeviceTORequest.setDeviceType(PushDeviceType.ANDROID);

            // The caller's device id and registration id are sent as given, with no check here.
            mobileDeviceTORequest.setDeviceId(deviceId);
            mobileDeviceTORequest.setRegistrationId(registrationId);

            PushSettingsDTO notifications = pushSettings;

            // When no settings were passed in, the defaults are built from the user's roles.
            if (notifications == null) {
                notifications = new PushSettingsDTO(userManager.getRoles());
            }

            // Notification types travel as a set of strings produced by the settings object.
            mobileDeviceTORequest.setNotificationTypes(notifications.toStringSet());

            String jsonRequest = new Gson().toJson(mobileDeviceTORequest);

            try {
                String jsonData = VPRestClient.callPostRestWS(httpUrl, jsonRequest, bearerAuth);

                MobileDeviceTOResponse mobileDeviceTOResponse = new Gson().fromJson(jsonData, MobileDeviceTOResponse.class);

                // The server's copy of the device is returned; the success listener receives this
                // one, not the request object.
                return mobileDeviceTOResponse.getData();
            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MobileDeviceTO mobileDevice) {
            super.onPostExecute(mobileDevice);
            if (mobileDevice != null) {
                Log.v(TAG, "Register push done successfully");

                // A null listener is allowed; the result is then dropped.
                if (callbackTarget != null) {
                    callbackTarget.onPushRegistrationSuccess(mobileDevice);
                }

            } else {
                Log.e(TAG, "Unregister push error");

                if (callbackTarget != null) {
                    callbackTarget.onPushRegistrationFailure();
                }
            }
        }
    }

   /**
     * Unregister the mobile from the server
     *
     * @param deviceId to unregister
     * @param callbackTarget the listener of the operation
     */
    public void unregisterDevice(final long deviceId, final PushUnregistrationListener callbackTarget) {
        Log.v(TAG, "UnregisterDevice");

        // The id is formatted into the placeholder of the joined unregister URL pattern.
        final String url = String.format(restClientManager.getServerURL() + Csts.PUSH_WS_REST_URL + Csts.PUSH_WS_UNREGISTER, deviceId);

        Log.v(TAG, "Url for unregister push device : " + url);

        // Unlike the other requests, this one checks the auth state and service for null first and
        // logs out instead of calling into them.
        if (userManager.getAuthState() == null || userManager.getAuthService() == null) {
            userManager.logout();
            return;
        }

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                // Only a network error during the token refresh lets the call continue; any other
                // authorization error logs the user out.
                if (ex == null || ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {

                    final String bearerAuth = "Bearer " + accessToken;

                    // The URL is passed as a string and parsed inside the task's constructor.
                    AsyncTask<Void, Void, Long> task = new UnregisterDeviceAsyncTask(bearerAuth, url, deviceId, callbackTarget);
                    task.execute();
                    tasks.add(task);
                } else {
                    userManager.logout();
                }
            }
        });
    }

    /**
     * Sends a PUT with no body to the unregister URL and reads back the id the server reports as
     * removed; null means the call failed.
     */
    public static class UnregisterDeviceAsyncTask extends AsyncTask<Void, Void, Long> {

        private String bearerAuth;
        private HttpUrl httpUrl;
        private long deviceId;
        private PushUnregistrationListener callbackTarget;

        public UnregisterDeviceAsyncTask(String bearerAuth, String uri, long deviceId, PushUnregistrationListener callbackTarget) {
            this.bearerAuth = bearerAuth;
            this.httpUrl = HttpUrl.parse(uri);
            this.deviceId = deviceId;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected Long doInBackground(Void... params) {

            try {
                // A null body is passed because the device id is already in the URL.
                String jsonData = VPRestClient.callPutRestWS(httpUrl, null, bearerAuth);

                LongResponse longResponse = new Gson().fromJson(jsonData, LongResponse.class);

                // A response without data yields null here, which onPostExecute treats as failure.
                return longResponse.getData();

            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long removedDeviceId) {
            super.onPostExecute(removedDeviceId);
            if (removedDeviceId != null) {
                Log.v(TAG, "Unregister push done successfully " + removedDeviceId);

                // The Long is unboxed and compared by value. If deviceId is 7 and the server
                // answers 9, the mismatch is only logged and the success callback still runs.
                if (removedDeviceId != deviceId) {
                    Log.e(TAG, "Response from REST api is not the same as device id. Device id " + deviceId + " removed api " + removedDeviceId);
                }

                if (callbackTarget != null) {
                    callbackTarget.onUnregisterPushDeviceDoneSuccessfully();
                }
            } else {
                Log.e(TAG, "Unregister push error");

                if (callbackTarget != null) {
                    callbackTarget.onUnregisterPushDeviceError();
                }
            }
        }
    }

    /**
     * Update the push settings of the device to the server
     *
     * @param deviceId the device id
     * @param updatedPushKey the updated push key
     * @param pushSettingsDTO to update
     * @param callbackTarget the listener of the operation
     */
    public void updatePushSetting(final long deviceId, final String updatedPushKey,
                               final PushSettingsDTO pushSettingsDTO, final PushSettingsListener callbackTarget) {
        Log.v(TAG, "updatePushSetting " + deviceId);

        String url = String.format(restClientManager.getServerURL()
                + Csts.PUSH_WS_REST_URL + Csts.PUSH_WS_UPDATE_SETTINGS, deviceId);

        Log.v(TAG, "url for update push device : " + url);

        final HttpUrl httpUrl = HttpUrl.parse(url);

        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex == null || ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    final String bearerAuth = "Bearer " + accessToken;

                    // Update requests use a static task with explicit constructor arguments rather
                    // than an anonymous inner class.
                    AsyncTask<Void, Void, Collection<String>> task = new UpdatePushSettingAsyncTask(pushSettingsDTO, httpUrl, bearerAuth,
                            updatedPushKey, callbackTarget);
                    task.execute();
                    tasks.add(task);
                } else {
                    userManager.logout();
                }
            }
        });
    }

    /**
     * Sends the push settings as a JSON array of strings with a PUT and returns the collection of
     * settings the server answers with, or null on any failure.
     */
    public static class UpdatePushSettingAsyncTask extends AsyncTask<Void, Void, Collection<String>> {
        private PushSettingsDTO pushSettingsDTO;
        private HttpUrl httpUrl;
        private String bearerAuth;
        private String updatedPushKey;
        private PushSettingsListener callbackTarget;

        public UpdatePushSettingAsyncTask(PushSettingsDTO pushSettingsDTO, HttpUrl httpUrl, String bearerAuth, String updatedPushKey, PushSettingsListener callbackTarget) {
            this.pushSettingsDTO = pushSettingsDTO;
            this.httpUrl = httpUrl;
            this.bearerAuth = bearerAuth;
            this.updatedPushKey = updatedPushKey;
            this.callbackTarget = callbackTarget;
        }

        @Override
        protected Collection<String> doInBackground(Void... params) {

            // pushSettingsDTO must not be null: it is read before the try block, so a null would
            // throw outside the catches below.
            String jsonRequest = new Gson().toJson(pushSettingsDTO.toStringSet());

            try {
                String jsonData = VPRestClient.callPutRestWS(httpUrl, jsonRequest, bearerAuth);

                CollectionResponse pushSettingCollectionResponse = new Gson().fromJson(jsonData, CollectionResponse.class);

                // A response without data gives null, which is reported as a failed update.
                return pushSettingCollectionResponse.getData();
            } catch (VPRestCallException e) {
                Log.e(TAG, "Error data will be parsed", e);
                ErrorParsers.parseError(e.getJsonData());
            } catch (IOException e) {
                Log.e(TAG, "Could not call the WS : " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "Error : " + e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Collection<String> pushSettings) {
            super.onPostExecute(pushSettings);

            if (pushSettings != null) {
                Log.v(TAG, "Register push done successfully");

                if (callbackTarget != null) {
                    // The server's collection is rebuilt into a PushSettingsDTO, so the listener
                    // sees the settings the server stored rather than the ones sent.
                    callbackTarget.onPushSettingsUpdateSuccessfully(new PushSettingsDTO(pushSettings));
                }
            } else {
                Log.e(TAG, "Unregister push error");

                if (callbackTarget != null) {
                    // On failure the key passed to updatePushSetting is handed back to the
                    // listener unchanged.
                    callbackTarget.onPushSettingsUpdateFailed(updatedPushKey);
                }
            }
        }
    }
}
