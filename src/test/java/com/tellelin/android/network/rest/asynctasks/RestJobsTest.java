/*
 * Runs the app's REST async tasks and managers against the server at StandIns.serverUrl(), with
 * the operator signed in by setUp, and checks the parsed results. Each test gives a task a
 * listener that stores its outcome in result, and awaitResult() idles until that is non-null.
 * Failure callbacks store an int, a string or false, so a wrong branch still ends the wait and
 * then fails a cast or an equality check.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.filters.GetGroupsTreeListener;
import com.tellelin.android.home.GetRecordListListener;
import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.parsers.CameraWSParsers;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListListener;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;
import com.tellelin.android.network.rest.responses.listeners.ToggleScenarioWSListener;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.push.PushSettingsListener;
import com.tellelin.android.settings.PreferencesManager;
import com.tellelin.android.testing.SignIn;
import com.tellelin.android.testing.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;

/**
 * The jobs that load data, from the app's async tasks to the server stand-in and back, parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class RestJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the outcome of the current wait; null means nothing has arrived yet.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        SignIn.signIn("operator", "operator-pw");
    }

    @After
    public void tearDown() throws Exception {
        SignIn.signOut();
    }

    private Object awaitResult() throws InterruptedException {
        // Returns as soon as any value is present, so result must be cleared before a second call
        // in the same test.
        SignIn.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void cameraListOfTheUsersCustomers() throws Exception {
        new CameraListWSAsyncTask(app).getCameraList(new GetCameraListListener() {
            @Override
            public void onCameraListRetrievedSuccessfully(List<CameraTO> cameras) {
                result.set(cameras);
            }

            @Override
            public void onCameraListRetrievedFailure(int errorMsg) {
                result.set(errorMsg);
            }
        });
        @SuppressWarnings("unchecked")
        List<CameraTO> cameras = (List<CameraTO>) awaitResult();
        assertEquals(4, cameras.size());
        CameraTO entrance = cameras.get(0);
        assertEquals("Entrance", entrance.getName());
        assertEquals("CONNECTED", entrance.getStatus().getConnectionStatus().name());
        assertEquals("PULSE_CLOSED", entrance.getCameraAdvanced().getOutputType().name());
        assertEquals(Arrays.asList("PEOPLE_COUNTER"), entrance.getApplications());
        // The parsers return null both for an error-status JSON and for a body that is not JSON.
        assertNull(CameraWSParsers.parseGetCameraListResponse("{\"status\":401,\"message\":\"Unauthorized\"}"));
        assertNull(CameraWSParsers.parseGetCameraResponse("<html>"));
    }

    @Test
    public void recordsOfTheSelectedOrganizations() throws Exception {
        // Asking for organization 12 alone yields exactly one record.
        new RecordWSAsyncTasks(app).getRecords(Arrays.asList(12L), new GetRecordListListener() {
            @Override
            public void handleRecordsList(List<RecordTO> records) {
                result.set(records);
            }

            @Override
            public void handleRecordsListError(int errorMsg) {
                result.set(errorMsg);
            }
        });
        @SuppressWarnings("unchecked")
        List<RecordTO> records = (List<RecordTO>) awaitResult();
        assertEquals(1, records.size());
        assertEquals("Motion in the hall", records.get(0).getName());
        // The begin date is kept as epoch milliseconds.
        assertEquals(1709460000000L, records.get(0).getBeginDate());
    }

    @Test
    public void groupsTreeSortedWithLevels() throws Exception {
        new CustomerWSAsyncTasks(app).getGroupsTree(new GetGroupsTreeListener() {
            @Override
            public void handleGetGroupsTree(List<OrganizationGroupTreeTO> tree) {
                result.set(tree);
            }

            @Override
            public void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> tree) {
            }
        });
        @SuppressWarnings("unchecked")
        List<OrganizationGroupTreeTO> roots = (List<OrganizationGroupTreeTO>) awaitResult();
        OrganizationGroupTreeTO acme = roots.get(0);
        assertEquals("Acme Retail", acme.getName());
        assertEquals("North region", acme.getChildren().get(0).getName());
        OrganizationGroupTreeTO amiens = acme.getChildren().get(0).getChildren().get(0);
        assertEquals("Amiens store", amiens.getName());
        assertEquals("CUSTOMER_SITE", amiens.getType());
        // Amiens is a grandchild of the root and has level 2, so levels count from 0 at the root.
        assertEquals(2, amiens.getTreeLvl());
    }

    @Test
    public void activableScenariosAndActivation() throws Exception {
        ScenarioWSAsyncTasks tasks = new ScenarioWSAsyncTasks(app);
        tasks.getActivableScenarios(new GetActivableScenariosWSListener() {
            @Override
            public void onGetActivableScenariosSuccesfully(List<ScenarioTO> scenarios) {
                result.set(scenarios);
            }

            @Override
            public void onGetActivableScenariosFailure() {
                result.set("failure");
            }
        });
        @SuppressWarnings("unchecked")
        List<ScenarioTO> scenarios = (List<ScenarioTO>) awaitResult();
        assertEquals("Night mode", scenarios.get(0).getName());
        // The first scenario starts inactive, so activating it is an actual change.
        assertEquals(false, scenarios.get(0).isActive());

        long nightId = scenarios.get(0).getScenarioId();
        ToggleScenarioWSListener toggleListener = new ToggleScenarioWSListener() {
            @Override
            public void onScenariosActivedSuccessfully(String key) {
                result.set("activated " + key);
            }

            @Override
            public void onScenariosDeactivedSuccessfully(String key) {
                result.set("deactivated " + key);
            }

            @Override
            public void onActivateFailure(String key) {
                result.set("failure " + key);
            }

            @Override
            public void onDeactivateFailure(String key) {
                result.set("failure " + key);
            }
        };
        // Without this reset awaitResult would return the scenario list at once.
        result.set(null);
        tasks.activateScenario(nightId, "night", toggleListener);
        assertEquals("activated night", awaitResult());
        // Checks the server's own state, not just the callback.
        assertTrue(StandIns.serverData().isScenarioActive(nightId));

        result.set(null);
        tasks.deactivateScenario(nightId, "night", toggleListener);
        // The same listener serves both calls, and the key "night" passed in comes back in the
        // callback text.
        assertEquals("deactivated night", awaitResult());
    }

    /** Loads the current user as the home screen does; true once it is saved. */
    private boolean fetchCurrentUser() throws InterruptedException {
        UserManager.getInstance(app).retrieveCurrentUser(new UserChangedListener() {
            @Override
            public void onUserInfoUpdated() {
                result.set(true);
            }

            @Override
            public void onUserInfoUnavailable(int message) {
                result.set(false);
            }
        });
        // The Boolean cast relies on both callbacks storing a Boolean.
        return (Boolean) awaitResult();
    }

    @Test
    public void currentUserIsFetchedAndSaved() throws Exception {
        assertTrue(fetchCurrentUser());
        UserDTO user = UserManager.getInstance(app).getCurrentUser();
        assertEquals("operator", user.getUser());
        // The saved user also records the server URL it was loaded from.
        assertEquals(StandIns.serverUrl(), user.getServer());
        assertTrue(user.isScenariosManagementEnabled());
    }

    @Test
    public void pushRegistrationStoresTheServersDeviceIdAndSettings() throws Exception {
        assertTrue(fetchCurrentUser());
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        // The user has to be loaded first, as the preceding fetch ensures. A positive device id in
        // the preferences marks that the server's answer has been stored.
        PushManager.getInstance(app).registerToBackend("fcm-token-1", null);
        SignIn.idleUntil(() -> preferences.getDeviceId() > 0);

        long deviceId = preferences.getDeviceId();
        // The server keeps the registration under the same id, holding the token that was sent.
        assertEquals("fcm-token-1",
                StandIns.serverData().pushDevice(deviceId).get("registrationId").getAsString());
        PushSettingsDTO settings = preferences.getLocalPushSettings(app);
        assertNotNull(settings);
        // The push settings stored locally come from the registration answer and have both checked
        // flags on.
        assertTrue(settings.isCameraConnectionStatus() && settings.isAidDetections());
        assertTrue(preferences.isPushEnabled());
    }

    @Test
    public void customerCallsTellTheirListenersOfAFailure() throws Exception {
        // No API under this address: every call is answered 404.
        PreferencesManager.getInstance(app).setServer(StandIns.serverUrl() + "/nothing");
        final List<String> calls = new ArrayList<>();
        GetGroupsTreeListener trees = new GetGroupsTreeListener() {
            @Override
            public void handleGetGroupsTree(List<OrganizationGroupTreeTO> tree) {
                calls.add("tree " + tree);
            }

            @Override
            public void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> tree) {
                calls.add("customer tree " + tree);
            }
        };
        CustomerWSAsyncTasks tasks = new CustomerWSAsyncTasks(app);
        // All four calls fail against this path.
        tasks.getGroupsTree(trees);
        tasks.getGroupsTreeForCustomer(1L, trees);
        tasks.getCustomersWithViewImageAccess(customers -> calls.add("viewers " + customers));
        tasks.getCustomers(customers -> calls.add("customers " + customers));
        SignIn.idleUntil(() -> calls.size() == 4);
        // Each listener gets null rather than a separate error callback, which List.toString
        // prints as "null".
        assertEquals("[tree null, customer tree null, viewers null, customers null]", calls.toString());
    }

    @Test
    public void pushDeviceOfAnUnreadableAnswerFallsBackToLocalSettings() throws Exception {
        // The stand-in answers every path under its web view with an HTML page.
        PreferencesManager.getInstance(app).setServer(StandIns.serverUrl() + "/vms-webview/peopleCounterApp");
        // Every callback but the local fallback sets "remote" or nothing, so a wrongly parsed HTML
        // page cannot end as "local".
        new PushWSAsyncTasks(app).getPushDeviceRemote(7, new PushSettingsListener() {
            @Override
            public void onRemotePushSettingsNotAccessible(PushSettingsDTO localSettings) {
                result.set("local");
            }

            @Override
            public void onPushSettingsUpdateSuccessfully(PushSettingsDTO pushSettings) {
                result.set("remote");
            }

            @Override
            public void onPushSettingsUpdateFailed(String key) {
            }

            @Override
            public void onPushSettingsSynchronized(PushSettingsDTO pushSettings, boolean changed) {
                result.set("remote");
            }
        });
        assertEquals("local", awaitResult());
    }

    @Test
    public void playbackChunksAfterATokenRefreshNetworkErrorKeepTheSession() throws Exception {
        // The token is due for refresh and the token endpoint is a closed port.
        AuthStateManager states = AuthStateManager.getInstance(app);
        // Changing the server port to 1 in the serialized auth state sends the token refresh to a
        // port with nothing listening.
        AuthState state = AuthState.jsonDeserialize(states.getCurrent().jsonSerializeString()
                .replace(":" + StandIns.server().getPort(), ":1"));
        // Forces a refresh before the chunk request, so the request meets the network error first.
        state.setNeedsTokenRefresh(true);
        states.replace(state);
        new RecordWSAsyncTasks(app).getPlayBackRecordChunks(3, Arrays.asList(CameraURLType.RTSP),
                Csts.CommunicationType.WAN, new GetRecordChunksListener() {
                    @Override
                    public void onRecordChunksRetrievedSuccessfully(RecordChunksTO recordChunks) {
                        result.set("chunks");
                    }

                    @Override
                    public void onRecordChunksRetrievedFailure() {
                        result.set("failure");
                    }

                    @Override
                    public void onRecordChunksUrlRetrievedSuccessfully(RecordUrlTO recordUrl) {
                    }

                    @Override
                    public void onRecordChunksUrlRetrievedFailure() {
                    }
                });
        assertEquals("failure", awaitResult());
        // The failed refresh is reported as a failure of the chunk request but does not sign the
        // user out.
        assertTrue(UserManager.getInstance(app).getAuthState().isAuthorized());
    }

    @Test
    public void cancelledUserLoadNoLongerFollowsTheNetwork() throws Exception {
        final StringBuilder calls = new StringBuilder();
        UserProfileWSAsyncTasks tasks = new UserProfileWSAsyncTasks(app);
        tasks.getCurrentUser(new UserChangedListener() {
            @Override
            public void onUserInfoUpdated() {
                calls.append("updated ");
            }

            @Override
            public void onUserInfoUnavailable(int message) {
                calls.append("unavailable ");
            }
        });
        // Cancelled right after start, so the broadcast that follows must not restart this load or
        // call its listener.
        tasks.cancelTasks();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A load queued after any load the broadcast started.
        assertTrue(fetchCurrentUser());
        // The later fetch completing means work queued earlier has finished, so an empty string
        // shows the cancelled listener never ran.
        assertEquals("", calls.toString());
    }
}
