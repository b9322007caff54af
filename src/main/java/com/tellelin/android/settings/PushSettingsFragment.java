/*
 * Keeps three push switches in step with the device's stored push state and with the server. The
 * main switch starts registration or unregistration. Each type switch sends an update through the
 * push manager, which answers through the listener methods here. On resume the stored state shows
 * at once; when push is on, the server's settings are fetched and shown when they arrive. Every
 * change made from code goes through setCheckedWithoutCallback, so it sends no request of its own.
 */
package com.tellelin.android.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.notifications.FCMHelper;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.push.PushSettingsListener;

/**
 * Turns push on or off (registration on the server) and chooses the notification types the device receives.
 */
public class PushSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener, PushSettingsListener {

    public static final String TAG = PushSettingsFragment.class.getSimpleName();

    private PushManager pushManager;
    private SwitchPreference pushSwitch;
    private SwitchPreference camerasStatusSwitch;
    private SwitchPreference aidDetectionSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.push_preferences);
        pushManager = PushManager.getInstance(getActivity().getApplicationContext());

        pushSwitch = (SwitchPreference) findPreference(getString(R.string.pref_push_enabled_key));
        camerasStatusSwitch = (SwitchPreference) findPreference(getString(R.string.pref_push_cameras_status_key));
        aidDetectionSwitch = (SwitchPreference) findPreference(getString(R.string.pref_push_aid_detection_key));
        pushSwitch.setOnPreferenceChangeListener(this);
        camerasStatusSwitch.setOnPreferenceChangeListener(this);
        aidDetectionSwitch.setOnPreferenceChangeListener(this);

        // The types that the user's roles do not allow are not shown
        UserManager userManager = UserManager.getInstance(getActivity().getApplicationContext());
        if (!PushManager.isAllowedForCameraStatusPush(userManager.getRoles())) {
            getPreferenceScreen().removePreference(camerasStatusSwitch);
        }
        if (!PushManager.isAllowedForAidDetectionPush(userManager.getRoles())) {
            getPreferenceScreen().removePreference(aidDetectionSwitch);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the stored state is shown and removed in onPause, so the switches
        // track writes made while the screen is visible.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        showLocalSettings();
        if (pushManager.isPushEnabled()) {
            pushManager.getRemoteDeviceSettings(this);
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Returning true below lets the switch take the new value at once, before the server
        // answers. A failed update turns it back in onPushSettingsUpdateFailed.
        boolean checked = (Boolean) value;
        if (preference == pushSwitch) {
            if (checked) {
                FCMHelper.registerToBackendInBackground(getActivity());
            } else {
                pushManager.unregisterFromPush(getActivity());
            }
        } else {
            // The preference key tells the push manager which type changed, and it comes back in
            // onPushSettingsUpdateFailed.
            pushManager.updateDeviceSettings(preference.getKey(), checked, this);
        }
        return true;
    }

    /**
     * The stored push state may be written by the push manager (registration, synchronisation): the switches
     * follow it.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        showLocalSettings();
    }

    @Override
    public void onRemotePushSettingsNotAccessible(PushSettingsDTO localSettings) {
        showSettings(localSettings);
    }

    @Override
    public void onPushSettingsUpdateSuccessfully(PushSettingsDTO settings) {
        // The server's answer becomes the local settings
        pushManager.updateLocalPushSettings(settings, pushManager.getDeviceId(), this);
    }

    @Override
    public void onPushSettingsUpdateFailed(String key) {
        // The key may name a switch removed from the screen for the user's roles; then no
        // preference is found and only the message is shown.
        SwitchPreference failed = (SwitchPreference) findPreference(key);
        if (failed != null) {
            // The failed change was already applied when onPreferenceChange returned true, so the
            // switch goes back to its former state without sending another update.
            setCheckedWithoutCallback(failed, !failed.isChecked());
        }
        // The answer may arrive after the fragment has left its activity; then no toast is shown.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.update_push_settings_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPushSettingsSynchronized(PushSettingsDTO settings, boolean changed) {
        showSettings(settings);
    }

    private void showLocalSettings() {
        setCheckedWithoutCallback(pushSwitch, pushManager.isPushEnabled());
        showSettings(pushManager.getLocalDeviceSettings());
    }

    private void showSettings(PushSettingsDTO settings) {
        if (settings != null) {
            setCheckedWithoutCallback(camerasStatusSwitch, settings.isCameraConnectionStatus());
            setCheckedWithoutCallback(aidDetectionSwitch, settings.isAidDetections());
        }
    }

    private void setCheckedWithoutCallback(SwitchPreference preference, boolean checked) {
        // The equality check skips writes that change nothing. Because setChecked persists its
        // value, each real change also calls onSharedPreferenceChanged while the listener is
        // registered.
        if (preference.isChecked() != checked) {
            // The change listener is detached around setChecked, so showing stored or server
            // values does not register, unregister or send updates.
            preference.setOnPreferenceChangeListener(null);
            preference.setChecked(checked);
            preference.setOnPreferenceChangeListener(this);
        }
    }
}
