/*
 * Receives Firebase push messages and, only while push is enabled in PushManager preferences,
 * turns a data payload into a system notification that opens HomeActivity. onMessageReceived reads
 * the camera id, event date, message text and severity, filling defaults for missing or bad
 * values, then sendNotification builds two intents (one for the recorded event, one for live view)
 * and posts the notification. Below Android O, sound, vibration and priority are chosen from the
 * severity; on O and later none of these are set and the default channel is used. onNewToken sends
 * a refreshed token to the backend through PushManager, again only when push is enabled.
 */
package com.tellelin.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tellelin.android.R;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.push.PushManager;

import java.util.Locale;

public class VPMessagingService extends FirebaseMessagingService {

    private static final String TAG = VPMessagingService.class.getSimpleName();

    // A few notification DATA fields
    public static final String CAMERA_LOST = "Camera(s) lost";
    /**
     * A message containing either of these texts is a camera status message: it gets no event or
     * live actions, and its event intent keeps an event date of 0.
     */
    public static final String CAMERA_BACK = "Camera(s) back";

    /**
     * Keys read from the data payload; CAMERA_ID_KEY, EVENT_DATE_MS and IS_PUSH_NOTIFICATION are
     * also the extra names on the intents sent to HomeActivity.
     */
    public static final String CAMERA_ID_KEY = "cameraId";
    public static final String EVENT_DATE_MS = "eventDateMillis";
    public static final String IS_PUSH_NOTIFICATION = "isPushNotification";
    public static final String WARN_TYPE_KEY = "severity";
    private static final String SIMPLE_MESSAGE_KEY = "simple_message";

    /**
     * Sounds indexed by SeverityType ordinal, so this order must match the enum: INFORMATION 0,
     * WARNING 1, ERROR 2; for example WARNING plays vpSounds[1].
     */
    private int[] vpSounds = new int[3];

    private enum SeverityType {
        INFORMATION, WARNING, ERROR
    }

    public VPMessagingService() {
        vpSounds[0] = R.raw.i;
        vpSounds[1] = R.raw.w;
        vpSounds[2] = R.raw.e;
    }

    private String getApplicationName() {
        return getResources().getString(getApplication().getApplicationInfo().labelRes);
    }

    /**
     * Returns -1 when the value is absent or not a valid long, for example "42" gives 42 and "abc"
     * gives -1.
     */
    private long getCameraId(String cameraIdStr) {
        long cameraId = -1;
        if (cameraIdStr != null) {
            try {
                cameraId = Long.parseLong(cameraIdStr);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Unable to convert CameraId (String to Long) : " + cameraIdStr);
            }
        }
        return cameraId;
    }

    /**
     * Empty below Android O, where channels do not exist; on O and later it looks up the default
     * channel id, so that channel must already exist, as FCMHelper.createNotificationChannels
     * makes it.
     */
    private String getDefaultChannelId() {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            channelId = notificationManager.getNotificationChannel(getApplicationContext().getString(R.string.default_notification_channel_id)).getId();
        }

        return channelId;
    }

    /**
     * Falls back to the current time when the value is absent or unparsable; the result also
     * becomes the intent action and the notification id.
     */
    private long getEventDateMs(String eventDateMsStr) {
        long eventDateMs = System.currentTimeMillis();

        if (eventDateMsStr != null) {
            try {
                eventDateMs = Long.parseLong(eventDateMsStr);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Unable to convert EventDateMs (String to Long) : " + eventDateMsStr);
            }
        }
        return eventDateMs;
    }

    private SeverityType getSeverityType(String severity) {
        SeverityType severityType = SeverityType.INFORMATION;
        // Null or empty gives INFORMATION. Otherwise the enum name is matched in any letter case,
        // and an unknown name also gives INFORMATION.
        if (severity != null && !severity.isEmpty()) {
            try {
                // Locale.ROOT keeps upper-casing independent of the device language, so "warning"
                // always matches WARNING.
                severityType = SeverityType.valueOf(severity.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Unknown severity : " + severity);
            }
        }
        return severityType;
    }

    private void sendNotification(@NonNull String msg, Long cameraId, long eventDateMs, SeverityType severityType) {
        String channelId = getDefaultChannelId();

        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Intent comparison ignores extras, so a distinct action per event date keeps
        // PendingIntents for different events from being treated as the same one.
        intent.setAction(Long.toString(eventDateMs));
        intent.putExtra(CAMERA_ID_KEY, cameraId);
        // This base intent serves live view with an event date of 0; the copy made below carries
        // the real date unless this is a camera lost or back message.
        intent.putExtra(EVENT_DATE_MS, 0l);
        intent.putExtra(IS_PUSH_NOTIFICATION, true);

        Intent eventIntent = new Intent(intent);

        if (!(msg.contains(VPMessagingService.CAMERA_LOST) || msg.contains(VPMessagingService.CAMERA_BACK))) {
            eventIntent.putExtra(EVENT_DATE_MS, eventDateMs);
        }

        // distinct request codes so that the live intent does not overwrite the extras of the event intent
        final int requestCode = (int) System.currentTimeMillis();

        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with these
        // new ones.
        PendingIntent eventPendingIntent = PendingIntent.getActivity(this, requestCode, eventIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent livePendingIntent = PendingIntent.getActivity(this, requestCode + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId).setChannelId(channelId).setContentTitle(
                getApplicationName()).setContentText(msg).setSmallIcon(R.drawable.ic_notif).setColor(getResources().getColor(R.color.push_accent_color))
                .setAutoCancel(true) // cancel once pushed
                .setContentIntent(eventPendingIntent).setLights(getResources().getColor(R.color.push_led_color), 2000, 2000).setStyle(new NotificationCompat
                        .BigTextStyle().bigText(msg));

        // Before Lollipop only sound and, for WARNING or ERROR, vibration are set; from Lollipop
        // up to O, lock screen visibility and high priority are added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + vpSounds[severityType.ordinal()]));
            switch (severityType) {
                case INFORMATION:
                    break;
                case WARNING:
                case ERROR:
                    // Pattern in milliseconds: no delay, vibrate 500, pause 200, vibrate 500.
                    notificationBuilder.setVibrate(new long[]{0, 500, 200, 500});
                    break;
                default:
                    break;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + vpSounds[severityType.ordinal()])).setVisibility
                    (NotificationCompat.VISIBILITY_PUBLIC);
            if (!severityType.equals(SeverityType.INFORMATION)) {
                notificationBuilder.setVibrate(new long[]{0, 500, 200, 500});
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            }
        }

        // Event and live actions are offered only for event messages, not for camera lost or back
        // messages.
        if (!(msg.contains(VPMessagingService.CAMERA_LOST) || msg.contains(VPMessagingService.CAMERA_BACK))) {
            notificationBuilder.addAction(android.R.drawable.ic_media_play, getResources().getString(R.string.push_action_see_event), eventPendingIntent);
            notificationBuilder.addAction(android.R.drawable.ic_menu_view, getResources().getString(R.string.push_action_see_live), livePendingIntent);
        }

        // The id is the event time cast to int, so a later notification whose cast time is equal
        // replaces this one.
        notificationManager.notify((int) eventDateMs /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d(TAG, "Received a new notification message in foreground");

        // Messages are dropped while push is disabled, before the payload is read.
        if (PushManager.getInstance(getApplicationContext()).isPushEnabled() == false) {
            Log.d(TAG, "Ingore message. Push Notifications are disabled in preferences");
            return;
        }

        // Check if message contains a data payload
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());

            // Missing or bad fields fall back to defaults (camera id -1, event date now, severity
            // INFORMATION); only a missing or empty message prevents the notification.
            final long cameraId = getCameraId(message.getData().get(CAMERA_ID_KEY));
            final long eventDateMs = getEventDateMs(message.getData().get(EVENT_DATE_MS));
            final String simpleMessage = message.getData().get(SIMPLE_MESSAGE_KEY);
            final SeverityType severityType = getSeverityType(message.getData().get(WARN_TYPE_KEY));

            if (simpleMessage != null && !simpleMessage.isEmpty()) {
                sendNotification(simpleMessage, cameraId, eventDateMs, severityType);
            } else {
                // Should never go there !!!!
                Log.e(TAG, "No message in the notification. We don't show the notification");
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "Received a new FCM Token");

        // Null is passed for the activity since a service has none.
        if (PushManager.getInstance(getApplicationContext()).isPushEnabled()) {
            Log.d(TAG, "Push is enabled -> Need to register to backend");
            PushManager.getInstance(getApplicationContext()).registerToBackend(token, null);
        } else {
            Log.d(TAG, "Push is disabled -> Nothing to do");
        }
    }
}
