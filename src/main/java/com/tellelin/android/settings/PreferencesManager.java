package com.tellelin.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.preferences.PreferencesRepository;
import com.tellelin.android.preferences.PreferencesRepositoryImpl;

/**
 * Reads and writes the settings the settings screens show (default shared preferences) and the
 * server address (the app's preferences repository).
 */
public class PreferencesManager {
    private static PreferencesManager instance;

    private Context context;
    private SharedPreferences preferences;
    private PreferencesRepository repository;

    private PreferencesManager() {
    }

    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager();
            instance.context = context.getApplicationContext();
            instance.preferences = PreferenceManager.getDefaultSharedPreferences(instance.context);
            instance.repository = new PreferencesRepositoryImpl(instance.context);
        }
        return instance;
    }

    /**
     * @return the connection type chosen in the settings, a {@link Csts.CommunicationType} name
     */
    public String getDirectAccessType() {
        return preferences.getString(context.getString(R.string.pref_directaccess_key),
                Csts.CommunicationType.BEST.name());
    }

    public String getServer() {
        return repository.getServer();
    }

    public void setServer(String server) {
        repository.setServer(server);
    }

    /**
     * @return the id the server gave this device for push, or -1 when not registered
     */
    public long getDeviceId() {
        return preferences.getLong(Csts.PUSH_DEVICE_ID_KEY, -1);
    }

    public boolean isPushEnabled() {
        return preferences.getBoolean(context.getString(R.string.pref_push_enabled_key), false);
    }

    /**
     * @return the push switches, or null when none was ever stored
     */
    public PushSettingsDTO getLocalPushSettings(Context context) {
        String cameraStatusKey = context.getString(R.string.pref_push_cameras_status_key);
        String aidDetectionKey = context.getString(R.string.pref_push_aid_detection_key);
        if (!preferences.contains(cameraStatusKey) && !preferences.contains(aidDetectionKey)) {
            return null;
        }
        PushSettingsDTO settings = new PushSettingsDTO();
        settings.setCameraConnectionStatus(preferences.getBoolean(cameraStatusKey, false));
        settings.setAidDetections(preferences.getBoolean(aidDetectionKey, false));
        return settings;
    }

    /**
     * Stores the push switches and the device id; push counts as enabled while the device has an
     * id.
     */
    public void setLocalPushSettings(Context context, PushSettingsDTO settings, long deviceId) {
        SharedPreferences.Editor editor = preferences.edit()
                .putLong(Csts.PUSH_DEVICE_ID_KEY, deviceId)
                .putBoolean(context.getString(R.string.pref_push_enabled_key), deviceId > 0);
        if (settings != null) {
            editor.putBoolean(context.getString(R.string.pref_push_cameras_status_key), settings.isCameraConnectionStatus())
                    .putBoolean(context.getString(R.string.pref_push_aid_detection_key), settings.isAidDetections());
        }
        editor.apply();
    }

    /**
     * Forgets the device id and the push switches.
     */
    public void restorePushSettings(Context context) {
        preferences.edit()
                .remove(Csts.PUSH_DEVICE_ID_KEY)
                .remove(context.getString(R.string.pref_push_enabled_key))
                .remove(context.getString(R.string.pref_push_cameras_status_key))
                .remove(context.getString(R.string.pref_push_aid_detection_key))
                .apply();
    }
}
