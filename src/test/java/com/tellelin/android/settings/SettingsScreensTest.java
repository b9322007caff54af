package com.tellelin.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tellelin.android.R;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.testing.SignIn;
import com.tellelin.android.testing.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Screens.signIn also waits until the user's profile is loaded, so every screen opens with
        // a known current user.
        Screens.signIn("operator", "operator-pw");
    }

    @After
    public void tearDown() throws Exception {
        SignIn.signOut();
    }

    @Test
    public void chosenWanIsTheConnectionTypeThePlayerReads() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        SignIn.idleUntil(() -> fragment.getListView().getAdapter() != null);
        assertEquals("operator on " + StandIns.serverUrl(),
                ((TextView) activity.findViewById(R.id.label_user_info_logout)).getText().toString());

        Screens.click(fragment, app.getString(R.string.pref_directaccess_key));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 2 is the third entry, the one the checks below show is stored as "WAN".
        shadowOf(dialog).clickOnItem(2);
        // the list item posts the dismiss to the dialog's window, never attached under Robolectric
        dialog.dismiss();
        SignIn.idleUntil(() -> "WAN".equals(PreferencesManager.getInstance(app).getDirectAccessType()));
        // The summary shows the entry's label, "Internet (WAN)", not the stored value "WAN".
        assertEquals("Internet (WAN)", fragment.findPreference(app.getString(R.string.pref_directaccess_key)).getSummary());
    }

    @Test
    public void clearedCustomerGivesTheScenariosTheirGeneralTitleBack() throws Exception {
        FilterManager filter = FilterManager.getInstance(app);
        // The customer, organization 1 named "Acme Retail", is saved before the screen opens, so
        // the first load titles the category with its name.
        filter.saveSelectedCustomer(new Gson().fromJson("{\"organizationId\":1,\"name\":\"Acme Retail\"}", OrganizationGroupTreeTO.class));
        ActivityController<ScenariosSettingsActivity> controller = Robolectric.buildActivity(ScenariosSettingsActivity.class).setup();
        View loading = controller.get().findViewById(R.id.settings_loading_indicator);
        PreferenceCategory category = (PreferenceCategory) ((ScenariosSettingsFragment) controller.get().getFragmentManager()
                .findFragmentByTag(ScenariosSettingsFragment.TAG)).findPreference(app.getString(R.string.pref_scenario_key));
        // The indicator turns GONE once the load has finished, which is when the title has been
        // set.
        SignIn.idleUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals("Scenarios of Acme Retail", category.getTitle().toString());

        filter.saveSelectedCustomer(null);
        // Pausing and resuming makes the screen load again with the cleared customer; the test
        // then waits on the indicator as before.
        controller.pause().resume();
        SignIn.idleUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.pref_scenario_title), category.getTitle().toString());
    }

    @Test
    public void scenarioActivatedAndDeactivatedOnServer() throws Exception {
        // requests held back: a load is pending when the screen is paused
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask started from here on is only added to held, so the screen's first load
        // stays pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ScenariosSettingsActivity> controller = Robolectric.buildActivity(ScenariosSettingsActivity.class).setup();
        ScenariosSettingsActivity activity = controller.get();
        View loading = activity.findViewById(R.id.settings_loading_indicator);
        assertEquals(View.VISIBLE, loading.getVisibility());
        controller.pause();
        // Pausing hides the indicator even though the load has not run.
        assertEquals(View.GONE, loading.getVisibility());
        controller.resume();
        // Resuming shows it again while the held load is still pending.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The real executor goes back first, so any task the held ones start also runs.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);

        ScenariosSettingsFragment fragment = (ScenariosSettingsFragment) activity.getFragmentManager()
                .findFragmentByTag(ScenariosSettingsFragment.TAG);
        PreferenceCategory category = (PreferenceCategory) fragment.findPreference(app.getString(R.string.pref_scenario_key));
        // The category fills only after the held load's result is posted to the main looper, which
        // idleUntil drains.
        SignIn.idleUntil(() -> category.getPreferenceCount() > 0);
        assertEquals(View.GONE, loading.getVisibility());
        SwitchPreference night = (SwitchPreference) fragment.findPreference("SCENARIO_KEY_ID_1");
        assertFalse(night.isChecked());

        Screens.click(fragment, "SCENARIO_KEY_ID_1");
        // Each click toggles the scenario. The wait needs both the server state and the switch, so
        // the screen is shown to follow the server's answer.
        SignIn.idleUntil(() -> StandIns.serverData().isScenarioActive(1) && night.isChecked());
        Screens.click(fragment, "SCENARIO_KEY_ID_1");
        SignIn.idleUntil(() -> !StandIns.serverData().isScenarioActive(1) && !night.isChecked());
    }
}
