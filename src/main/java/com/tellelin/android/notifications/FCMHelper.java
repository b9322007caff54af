package com.tellelin.android.notifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.tellelin.android.R;
import com.tellelin.android.push.PushManager;

/**
 * Helper used to register to firebase and send the regID to VMS
 */
public class FCMHelper {

    private static final String LOG_TAG = FCMHelper.class.getSimpleName();

    /**
     * Request code given to the resolution dialog, returned to the activity as the request code of
     * its result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Static helper only, never instantiated.
     */
    private FCMHelper() {

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    public static void checkIfPlayServicesAreAvailable(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {
            // Only user-resolvable errors show a dialog; any other result is only logged and the
            // method returns.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.w(LOG_TAG, "This device is not supported for notifications.");
            }
        }
    }

    /**
     * Creates notification channels for Android O and above
     *
     * @param context The main activity context
     */
    public static void createNotificationChannels(Context context) {

        // Notification channels exist only from API 26; on older versions sound, vibration and
        // priority are set on each notification instead. The channel id must match the one
        // VPMessagingService looks up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            final String name = context.getString(R.string.default_notification_channel_name);

            final NotificationChannel mChannel = new NotificationChannel(context.getString(R.string.default_notification_channel_id), name, NotificationManager
                    .IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            mChannel.setDescription(context.getString(R.string.default_notification_channel_description));

            // getSystemService may return null, in which case no channel is created.
            final NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Method used to register the device to the VMS and will send the FCM Token (in background).
     *
     * @param activity the main activity, may be null
     */
    public static void registerToBackendInBackground(@Nullable final Activity activity) {
        Log.i(LOG_TAG, "Register to backend for push notifications");

        // Only success is handled; a failed token request is neither logged nor retried.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {

            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // To initially register the device with VMS (create the registrationID on VMS side)
                Log.i(LOG_TAG, "FCM Token retrieved. Will send it to backend");
                // activity may be null here and is passed on unchanged.
                PushManager.getInstance(activity).registerToBackend(instanceIdResult.getToken(), activity);
            }
        });
    }
}
