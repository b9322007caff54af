/*
 * Checks LoginActivity and the session kept by UserManager and AuthStateManager: launch without a
 * session, sign-in, a relaunch after restart, a wrong password, logout from SettingsActivity and
 * role checks. Sign-in tests pass the intent that LoginActivity started to homeTabs(). It builds
 * HomeActivity and waits until the current user is loaded, so that the tab layout already reflects
 * the user's roles. tearDown signs out after every test.
 */
package com.tellelin.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.tellelin.android.R;
import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.data.UserTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.settings.SettingsActivity;
import com.tellelin.android.testing.SignIn;
import com.tellelin.android.testing.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        SignIn.signOut();
    }

    @Test
    public void launcherWithoutSessionShowsLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Without a session LoginActivity stays open and shows the server field, instead of moving
        // on to home.
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_server).getVisibility());
    }

    @Test
    public void operatorSignsInAndKeepsSessionAcrossRestart() throws Exception {
        TabLayout tabs = homeTabs(SignIn.startedHome(SignIn.signIn("operator", "operator-pw")));
        // The operator sees both tabs, cameras and records.
        assertEquals(2, tabs.getTabCount());
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // a new process: the launcher goes straight home, push extras handed on
        SignIn.restart();
        // The action and the extras given to LoginActivity must reach the HomeActivity intent
        // unchanged once the kept session lets LoginActivity skip sign-in and finish.
        Intent push = new Intent(app, LoginActivity.class).setAction("42")
                .putExtra("isPushNotification", true).putExtra("cameraId", 7L);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, push).setup().get();
        Intent next = SignIn.startedHome(login);
        assertTrue(login.isFinishing());
        assertEquals("42", next.getAction());
        assertEquals(7L, next.getLongExtra("cameraId", -1));
    }

    @Test
    public void liveViewerGetsOnlyTheCameraTab() throws Exception {
        TabLayout tabs = homeTabs(SignIn.startedHome(SignIn.signIn("viewer", "viewer-pw")));
        // For a live viewer the whole tab layout is hidden, not just the records tab.
        assertEquals(View.GONE, tabs.getVisibility());
        assertTrue(UserManager.getInstance(app).isUserLiveViewerOnly());
    }

    @Test
    public void wrongPasswordStaysWithMessage() throws Exception {
        LoginActivity login = SignIn.signIn("operator", "wrong");
        assertFalse(login.isFinishing());
        // A rejected password shows the login_failed toast, keeps the login screen and leaves the
        // auth state unauthorized.
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AuthStateManager.getInstance(app).getCurrent().isAuthorized());
    }

    @Test
    public void logoutFromSettingsEndsSession() throws Exception {
        homeTabs(SignIn.startedHome(SignIn.signIn("operator", "operator-pw")));
        UserManager userManager = UserManager.getInstance(app);
        // The refresh token is kept before logout so the test can later check that the server no
        // longer accepts it.
        String refreshToken = userManager.getAuthState().getRefreshToken();
        // Counting the audit entries first makes the later wait look for a new one, not one left
        // from an earlier sign-in.
        int audits = Collections.frequency(StandIns.serverData().getCommands(), "auditlogout operator");

        // A saved customer filter, so the check that it reads -1 after logout shows that logout
        // clears filter state.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("FILTER_CUSTOMER_ID_KEY", 1).commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        // The logout button lives inside the settings list, so it is searched there.
        list.findViewById(R.id.logout_button).performClick();

        assertNotNull(SignIn.nextStarted(i -> LoginActivity.class.getName().equals(i.getComponent().getClassName())));
        assertFalse(userManager.getAuthState().isAuthorized());
        assertNull(userManager.getCurrentUser());
        assertEquals(-1, FilterManager.getInstance(app).getSelectedCustomerId());
        // audit and end-session reached the stand-in: the refresh token is revoked
        SignIn.idleUntil(() -> Collections.frequency(StandIns.serverData().getCommands(), "auditlogout operator") > audits);
        // Only once the server revokes the token does the refresh grant answer 400, so this wait
        // shows the end-session call arrived.
        SignIn.idleUntil(() -> refreshStatus(refreshToken) == 400);
    }

    @Test
    public void rolesDecideWhatTheUserIs() {
        UserManager users = UserManager.getInstance(app);
        // Holding operator alongside live_viewer means the user is not live-viewer-only; neither
        // role makes a super operator.
        users.saveUserFromBackendOnDevice(user("live_viewer", "operator"));
        assertFalse(users.isUserLiveViewerOnly());
        assertFalse(users.isUserInRoleSuperOperator());
        users.saveUserFromBackendOnDevice(user("group_administrator"));
        // group_administrator alone is VSP-admin-only; adding global_administrator both ends that
        // and makes a super operator.
        assertTrue(users.isUserVSPAdminOnly());
        assertFalse(users.isUserLiveViewerOnly());
        users.saveUserFromBackendOnDevice(user("group_administrator", "global_administrator"));
        assertFalse(users.isUserVSPAdminOnly());
        assertTrue(users.isUserInRoleSuperOperator());
    }

    private static UserDTO user(String... roles) {
        // The roles array is written to JSON by Gson and parsed back into a UserTO named "u".
        return new UserDTO(new Gson().fromJson("{\"username\":\"u\",\"roles\":" + new Gson().toJson(roles) + "}", UserTO.class));
    }

    /** HomeActivity opened with the given intent, once the current user is loaded. */
    private TabLayout homeTabs(Intent intent) throws Exception {
        // Fails at once if LoginActivity started no HomeActivity.
        assertNotNull(intent);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        SignIn.idleUntil(() -> UserManager.getInstance(app).getCurrentUser() != null);
        return home.findViewById(R.id.homeTabLayout);
    }

    private static int refreshStatus(String refreshToken) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StandIns.serverUrl()
                    + "/auth/realms/PortalRealm/protocol/openid-connect/token").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Sends a form-encoded refresh_token grant to the token endpoint of the server at
            // StandIns.serverUrl().
            c.getOutputStream().write(("grant_type=refresh_token&client_id=your-client-id&refresh_token="
                    + refreshToken).getBytes("UTF-8"));
            // getResponseCode returns 4xx codes instead of throwing, so 400 can be compared
            // directly.
            return c.getResponseCode();
        } catch (Exception e) {
            // Connection errors become an AssertionError, which ends the surrounding wait with a
            // failure instead of counting as a status.
            throw new AssertionError(e);
        }
    }
}
