package com.tellelin.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.tellelin.android.R;
import com.tellelin.android.appauth.AuthStateManager;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.login.LoginActivity;
import com.tellelin.android.player.PlayerActivity;
import com.tellelin.android.settings.PreferencesManager;
import com.tellelin.android.testing.SignIn;

import net.openid.appauth.AuthState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void enablePush() {
        PreferencesManager.getInstance(app).setLocalPushSettings(app, new PushSettingsDTO(), 5);
    }

    @After
    public void tearDown() throws Exception {
        SignIn.signOut();
    }

    @Test
    public void homeStartShowsPlayServicesDialog() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the real play-services dialog, naming the app
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.app_name)));
    }

    @Test
    public void warningWithCameraOpensEventReplay() throws Exception {
        Intent player = open(Map.of("cameraId", "2", "eventDateMillis", "1700000000000",
                "simple_message", "Motion detected", "severity", "WARNING"), 2);
        assertEquals(Csts.MediaType.EVENT, player.getSerializableExtra("BUNDLE_TAG_MEDIATYPE"));
        assertEquals(1700000000000L, player.getLongExtra("eventDateMillis", -1));
        assertEquals(2L, player.getLongExtra("BUNDLE_TAG_CAMERA_ID", -1));
    }

    @Test
    public void cameraLostOpensLiveView() throws Exception {
        Intent player = open(Map.of("cameraId", "3", "eventDateMillis", "1700000100000",
                "simple_message", "Camera(s) lost: Dock", "severity", "ERROR"), 0);
        assertEquals(Csts.MediaType.CAMERA, player.getSerializableExtra("BUNDLE_TAG_MEDIATYPE"));
        assertEquals(0L, player.getLongExtra("eventDateMillis", -1));
        assertEquals(3L, player.getLongExtra("BUNDLE_TAG_CAMERA_ID", -1));
    }

    @Test
    public void messageWithoutTextOrWithPushOffShowsNothing() {
        deliver(Map.of("cameraId", "2", "severity", "WARNING"));
        PreferencesManager.getInstance(app).restorePushSettings(app);
        deliver(Map.of("cameraId", "2", "simple_message", "Motion detected"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void severityInAnotherLetterCaseIsShown() {
        FCMHelper.createNotificationChannels(app); // as the home screen does
        deliver(Map.of("cameraId", "2", "simple_message", "Motion detected", "severity", "warning"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void pushWithoutCameraOrIdLeavesTheHomeScreenChecking() throws Exception {
        Intent started = SignIn.startedHome(SignIn.signIn("operator", "operator-pw"));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, started).setup();
        home.newIntent(new Intent(app, HomeActivity.class).putExtra("isPushNotification", true));
        deliver(Map.of("eventDateMillis", "1700000200000", "simple_message", "Motion detected"));
        home.newIntent(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the session ends elsewhere: the next return to the home screen asks to sign in
        AuthStateManager.getInstance(app).replace(new AuthState());
        home.pause().resume();
        assertNotNull(SignIn.nextStarted(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(LoginActivity.class.getName())));
    }

    private void deliver(Map<String, String> data) {
        assertTrue(FirebaseMessagingService.deliver(app, data));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(VPMessagingService.class, started).create().startCommand(0, 1);
    }

    /** Delivers the message, taps its notification into the running home screen; the player intent it starts. */
    private Intent open(Map<String, String> data, int actions) throws Exception {
        Intent started = SignIn.startedHome(SignIn.signIn("operator", "operator-pw"));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, started).setup();
        deliver(data);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(actions, notification.actions == null ? 0 : notification.actions.length);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());

        home.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the home screen's delay
        Intent[] player = new Intent[1];
        SignIn.idleUntil(() -> (player[0] = SignIn.nextStarted(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(PlayerActivity.class.getName()))) != null);
        return player[0];
    }
}
