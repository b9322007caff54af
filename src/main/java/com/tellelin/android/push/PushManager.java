package com.tellelin.android.push;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.MobileDeviceTO;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.network.rest.asynctasks.PushWSAsyncTasks;
import com.tellelin.android.settings.PreferencesManager;

import java.util.Arrays;
import java.util.List;

/**
 * Gestión logica para las push notificacions. Incluye el registro en el servidor.
 */

public class PushManager {
    private static final String TAG = PushManager.class.getSimpleName();

    public static final String ITEM_CAMERA_UP = "camera_up";
    public static final String ITEM_CAMERA_DOWN = "camera_down";
    public static final String ITEM_CAMERA_EDGE_ERROR = "camera_edge_storage_error";
    public static final String ITEM_CAMERA_EDGE_OK = "camera_edge_storage_ok";
    public static final String ITEM_GENERIC_AID = "generic_aid";

    /**
     * Lista con los {@link com.tellelin.android.csts.Csts.VP_ROLE} que tienen permitido las notificaciones push
     */
    private static List<Csts.VP_ROLE> RoleAllowedForPush = Arrays.asList(Csts.VP_ROLE.ROLE_OPERATOR, Csts.VP_ROLE.ROLE_VIEWER);

    /**
     * Lista con los {@link com.tellelin.android.csts.Csts.VP_ROLE} que tienen permitido las notificaiones de deteccion de incidente espesifico
     */
    private static List<Csts.VP_ROLE> RoleAllowedForAidDetectionPush = Arrays.asList(Csts.VP_ROLE.ROLE_OPERATOR, Csts.VP_ROLE.ROLE_VIEWER);

    /**
     * Lista con los {@link com.tellelin.android.csts.Csts.VP_ROLE} que tienen permitido las notificaiones de estado de funcionamiento de las camaras
     */
    private static List<Csts.VP_ROLE> RoleAllowedForCameraStatusPush = RoleAllowedForPush;


    /**
     * Gestiona el acceso a los ajustes de push
     */
    private PreferencesManager preferencesManager;

    private static PushWSAsyncTasks pushWSAsyncTasks;
    private static PushManager instance;
    private Context context;

    private PushManager() {

    }


    /**
     * Lazily created singleton. Only the context from the first call is kept, for this instance
     * and for the shared pushWSAsyncTasks; contexts passed on later calls are ignored.
     */
    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
            pushWSAsyncTasks = new PushWSAsyncTasks(context);
            instance.context = context;
            instance.preferencesManager = PreferencesManager.getInstance(context);
        }
        return instance;
    }

    /**
     * Verifica los roles del usuario y comprueba si se puede usar las notificaciones de deteccion de incidente
     *
     * @param roles los roles del usuario
     * @return {@code true} si tiene permitido usar las push
     */
    public static boolean isAllowedForAidDetectionPush(List<Csts.VP_ROLE> roles) {
        // The user needs only one of the allowed roles, not all of them.
        for (Csts.VP_ROLE allowed : RoleAllowedForAidDetectionPush) {
            if (roles.contains(allowed)) return true;
        }
        return false;
    }

    /**
     * Verifica los roles del usuario y comprueba si se puede usar las notificaciones de estado de camaras
     *
     * @param roles los roles del usuario
     * @return {@code true} si tiene permitido usar las push
     */
    public static boolean isAllowedForCameraStatusPush(List<Csts.VP_ROLE> roles) {
        for (Csts.VP_ROLE allowed : RoleAllowedForCameraStatusPush) {
            if (roles.contains(allowed)) return true;
        }
        return false;
    }

    /**
     * Verifica los roles del usuario y comprueba si se puede usar las notificaciones push
     *
     * @param roles los roles del usuario
     * @return {@code true} si tiene permitido usar las push
     */
    public static boolean isAllowedForPush(List<Csts.VP_ROLE> roles) {
        // A null role list counts as not allowed.
        if (roles == null) return false;

        for (Csts.VP_ROLE allowed : RoleAllowedForPush) {
            if (roles.contains(allowed)) return true;
        }
        return false;
    }

    /**
     * @return el id del dispositivo en la compilacion actual
     */
    public long getDeviceId() {
        return preferencesManager.getDeviceId();
    }

    /**
     * @return los datos locales de las push
     */
    public PushSettingsDTO getLocalDeviceSettings() {
        return preferencesManager.getLocalPushSettings(context);
    }

    /**
     * Recupera los ajustes del servidor
     */
    public void getRemoteDeviceSettings(PushSettingsListener listener) {
        pushWSAsyncTasks.getPushDeviceRemote(getDeviceId(), listener);
    }

    /**
     * @return el estado de activacion de las push
     */
    public boolean isPushEnabled() {
        return preferencesManager.isPushEnabled();
    }

    /**
     * Registra el dispositivo en el servidor
     */
    public void registerToBackend(final String token, @Nullable final Activity activity) {
        PushRegistrationListener pushWSAsyncTasksListener;
        if (activity != null) {

            // Indeterminate and not cancelable, so the dialog stays up until a registration
            // callback dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                    activity.getResources().getString(R.string.updating_push_settings), true, false);
            pushWSAsyncTasksListener = new PushRegistrationListener() {
                @Override
                public void onPushRegistrationFailure() {

                    Log.d(TAG, "onPushRegistrationFailure");
                    Toast.makeText(context, R.string.register_for_pn_failed, Toast.LENGTH_LONG).show();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                }

                @Override
                public void onPushRegistrationSuccess(MobileDeviceTO mobileDeviceTO) {

                    Log.d(TAG, "onPushRegistrationSuccess");
                    // On success, the settings and device id returned by the server replace the
                    // local copy.
                    PreferencesManager.getInstance(context).setLocalPushSettings(context, mobileDeviceTO.toPushSettingsDTO(), mobileDeviceTO.getDeviceId());
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                }
            };
        } else {
            // Without an activity there is no dialog to close, so a failure only logs and shows a
            // toast.
            pushWSAsyncTasksListener = new PushRegistrationListener() {
                @Override
                public void onPushRegistrationFailure() {

                    Log.d(TAG, "onPushRegistrationFailure");
                    Toast.makeText(context, R.string.register_for_pn_failed, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPushRegistrationSuccess(MobileDeviceTO mobileDeviceTO) {

                    Log.d(TAG, "onPushRegistrationSuccess");
                    PreferencesManager.getInstance(context).setLocalPushSettings(context, mobileDeviceTO.toPushSettingsDTO(), mobileDeviceTO.getDeviceId());

                }
            };
        }

        long deviceId = getDeviceId();
        PushSettingsDTO pushSettings = null;
        // A device that is not registered yet (id zero or negative) is sent with id 0 and no
        // settings. For example, a stored id of -1 is sent as 0 with null settings. A known id is
        // sent with the current local settings.
        if (deviceId > 0) {
            pushSettings = preferencesManager.getLocalPushSettings(context);
        } else {
            deviceId = 0;
        }

        pushWSAsyncTasks.registerDevice(deviceId, token, pushSettings, pushWSAsyncTasksListener);
    }

    /**
     * Restaura la configuracion por defecto.
     * Si las push estan activas se desactiva primero.
     */
    public void restoreDefaultSettings() {
        if (isPushEnabled()) {
            // The unregister call gets no activity, so it shows no dialog and has no listener. The
            // local settings are restored right away, without waiting for the server's reply.
            unregisterFromPush(null);
        }
        preferencesManager.restorePushSettings(context);
    }

    /**
     * Anula el registro del dispositivo en el servidor
     */
    public void unregisterFromPush(@Nullable final Activity activity) {
        // Stays null when no activity is given, and unregisterDevice then receives a null
        // listener.
        PushUnregistrationListener unregistrationListener = null;
        if (activity != null) {

            final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                    activity.getResources().getString(R.string.updating_push_settings), true, false);

            unregistrationListener = new PushUnregistrationListener() {
                @Override
                public void onUnregisterPushDeviceDoneSuccessfully() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onUnregisterPushDeviceError() {
                    // On error the stored settings are written back with the current device id.
                    // The activity is then finished and relaunched with its own intent, so the
                    // screen is built again.
                    PushSettingsDTO pushSettings = preferencesManager.getLocalPushSettings(activity);
                    preferencesManager.setLocalPushSettings(activity, pushSettings, getDeviceId());

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(activity, R.string.unregister_for_pn_failed, Toast.LENGTH_LONG).show();

                    activity.finish();
                    activity.startActivity(activity.getIntent());
                }
            };
        }

        pushWSAsyncTasks.unregisterDevice(getDeviceId(), unregistrationListener);
    }

    /**
     * Actualiza al servidor la nueva configuracion.
     *
     * @param key      clave del campo que ha cambiado la configuracion
     * @param value    valor para el campo que ha cambiado la configuracion
     */
    public void updateDeviceSettings(String key, boolean value, PushSettingsListener listener) {
        // Only the switch named by key is changed. The whole settings object is sent so the server
        // gets the full state.
        PushSettingsDTO pushSettings = getLocalDeviceSettings();

        if (key != null) {
            Boolean oldKeyValue = null;
            if (key.equals(context.getString(R.string.pref_push_cameras_status_key))) {
                oldKeyValue = pushSettings.isCameraConnectionStatus();
                pushSettings.setCameraConnectionStatus(value);
            } else if (key.equals(context.getString(R.string.pref_push_aid_detection_key))) {
                oldKeyValue = pushSettings.isAidDetections();
                pushSettings.setAidDetections(value);

            }
            // The server request is made only when the new value differs from the stored one.
            // Any other key changes no switch, so nothing is sent.
            if (oldKeyValue != null && oldKeyValue.booleanValue() != value) {
                pushWSAsyncTasks.updatePushSetting(getDeviceId(), key, pushSettings, listener);
            }
        }
    }

    /**
     * Actualiza la configuracion interna de push y avisa si ha cambiado
     *
     * @param newPushSettings nuevos ajustes
     * @param id              identificador del dispositivo
     */
    public void updateLocalPushSettings(PushSettingsDTO newPushSettings, long id, PushSettingsListener listener) {
        PushSettingsDTO oldPushSettings = preferencesManager.getLocalPushSettings(context);

        // Missing local settings count as a change. The listener's flag is true only when the
        // stored settings were replaced.
        if (oldPushSettings == null || !oldPushSettings.equals(newPushSettings)) {
            preferencesManager.setLocalPushSettings(context, newPushSettings, id);

            if (listener != null) {
                listener.onPushSettingsSynchronized(newPushSettings, true);
            }
        } else {
            if (listener != null) {
                listener.onPushSettingsSynchronized(newPushSettings, false);
            }
        }
    }
}
