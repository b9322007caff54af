package com.tellelin.android.push;

import com.tellelin.android.data.PushSettingsDTO;

/**
 * Listener of the push settings requests; key is the preference key of the changed switch.
 */
public interface PushSettingsListener {

    void onRemotePushSettingsNotAccessible(PushSettingsDTO localSettings);

    void onPushSettingsUpdateSuccessfully(PushSettingsDTO pushSettings);

    void onPushSettingsUpdateFailed(String key);

    void onPushSettingsSynchronized(PushSettingsDTO pushSettings, boolean changed);
}
