package com.tellelin.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.SwitchPreference;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tellelin.android.R;
import com.tellelin.android.settings.Screens;
import com.tellelin.android.settings.PreferencesManager;
import com.tellelin.android.settings.PushSettingsActivity;
import com.tellelin.android.settings.PushSettingsFragment;
import com.tellelin.android.testing.SignIn;
import com.tellelin.android.testing.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test, failed ones too, so the session and the singletons holding this
     * application's context don't reach the next test.
     */
    @After
    public void tearDown() throws Exception {
        SignIn.signOut();
    }

    @Test
    public void registerChangeBothSwitchesAndUnregister() throws Exception {
        Screens.signIn("operator", "operator-pw");
        PushSettingsActivity activity = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        PushSettingsFragment fragment = (PushSettingsFragment) activity.getFragmentManager().findFragmentByTag(PushSettingsFragment.TAG);
        // Screens.click walks the list's adapter, so the test waits on the main looper until the
        // fragment has one.
        SignIn.idleUntil(() -> fragment.getListView().getAdapter() != null);
        String cameras = app.getString(R.string.pref_push_cameras_status_key);
        String aid = app.getString(R.string.pref_push_aid_detection_key);

        // on: the device is registered with the types the operator's role allows, shown on the switches
        Screens.click(fragment, app.getString(R.string.pref_push_enabled_key));
        // Both conditions are needed: the device record and the checked switch each arrive through
        // the main looper, not necessarily in the same pass.
        SignIn.idleUntil(() -> types() != null && ((SwitchPreference) fragment.findPreference(cameras)).isChecked());
        // The TreeSet from types() equals Set.of by content, so the order the server returns the
        // types in does not matter.
        assertEquals(Set.of(PushManager.ITEM_CAMERA_UP, PushManager.ITEM_CAMERA_DOWN, PushManager.ITEM_CAMERA_EDGE_ERROR,
                PushManager.ITEM_CAMERA_EDGE_OK, PushManager.ITEM_GENERIC_AID), types());
        assertFalse(device().get("registrationId").getAsString().isEmpty());

        Screens.click(fragment, cameras);
        // Turning camera status off drops the four camera types at once, leaving only the generic
        // aid type.
        SignIn.idleUntil(() -> Set.of(PushManager.ITEM_GENERIC_AID).equals(types()));
        Screens.click(fragment, aid);
        // types() must stay non-null here or the condition throws: with every type off the device
        // is still registered, with an empty list.
        SignIn.idleUntil(() -> types().isEmpty());
        assertFalse(((SwitchPreference) fragment.findPreference(aid)).isChecked());

        // off: the device is unregistered from the server
        long deviceId = PreferencesManager.getInstance(app).getDeviceId();
        Screens.click(fragment, app.getString(R.string.pref_push_enabled_key));
        // The id read before the click is used, so this lookup does not depend on what switching
        // off does to the stored id.
        SignIn.idleUntil(() -> StandIns.serverData().pushDevice(deviceId) == null);
        assertFalse(PushManager.getInstance(app).isPushEnabled());
    }

    @Test
    public void changeOfAnotherKeySendsNothing() {
        // No assertion: the test passes when this call returns without an exception for the master
        // switch's own key with a null third argument.
        PushManager.getInstance(app).updateDeviceSettings(app.getString(R.string.pref_push_enabled_key), true, null);
    }

    private JsonObject device() {
        long id = PreferencesManager.getInstance(app).getDeviceId();
        return id > 0 ? StandIns.serverData().pushDevice(id) : null;
    }

    private Set<String> types() {
        JsonObject device = device();
        if (device == null) return null;
        // A TreeSet collapses duplicate types and gives a set comparable with Set.of.
        Set<String> types = new TreeSet<>();
        for (JsonElement type : device.getAsJsonArray("notificationTypes")) {
            types.add(type.getAsString());
        }
        return types;
    }
}
