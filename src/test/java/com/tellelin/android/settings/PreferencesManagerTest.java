/*
 * Checks PreferencesManager over the default shared preferences. The direct-access type falls back
 * to "BEST" until the settings screen's list key holds a value. Push settings are kept locally
 * together with a device id, and restorePushSettings clears both. tearDown resets the singletons,
 * so each test gets a fresh instance.
 */
package com.tellelin.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.tellelin.android.R;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.testing.SignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        SignIn.restart();
    }

    @Test
    public void directAccessTypeIsTheSettingsScreenChoiceOrBest() {
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        // Nothing stored under pref_directaccess_key yet, so the getter gives its default.
        assertEquals("BEST", preferences.getDirectAccessType());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_directaccess_key), "LAN").commit();
        // The same instance sees the committed value, so the getter reads the preferences on each
        // call rather than keeping the first result.
        assertEquals("LAN", preferences.getDirectAccessType());
    }

    @Test
    public void pushSettingsAreKeptWithTheDeviceIdUntilRestored() {
        PreferencesManager preferences = PreferencesManager.getInstance(app);
        assertNull(preferences.getLocalPushSettings(app));

        PushSettingsDTO settings = new PushSettingsDTO();
        settings.setAidDetections(true);
        preferences.setLocalPushSettings(app, settings, 42);
        assertEquals(settings, preferences.getLocalPushSettings(app));
        // The id passed with the settings, 42, is what getDeviceId returns afterwards.
        assertEquals(42, preferences.getDeviceId());
        assertTrue(preferences.isPushEnabled());

        preferences.setLocalPushSettings(app, new PushSettingsDTO(), 0);
        // With empty settings and device id 0, push reads as disabled.
        assertFalse(preferences.isPushEnabled());

        preferences.restorePushSettings(app);
        assertNull(preferences.getLocalPushSettings(app));
        // Restoring leaves -1, not 0, as the device id; callers treat any id at or below 0 as no
        // device.
        assertEquals(-1, preferences.getDeviceId());
    }
}
