/*
 * Shows one switch per activable scenario from the server and turns a scenario on or off on the
 * server when its switch changes. Each resume and each swipe refresh asks for the list, for the
 * selected customer when its id is above 0 and otherwise in general. The answers come back through
 * the listener methods this class implements, which rebuild the scenario category. The host
 * activity is told when to toggle its loading indicator and when the list is empty. Results from
 * the server set the switches with the change listener detached, so they never send a new toggle
 * request.
 */
package com.tellelin.android.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.common.CustomSwitchPreference;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.network.rest.asynctasks.CustomerWSAsyncTasks;
import com.tellelin.android.network.rest.asynctasks.ScenarioWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetActivableScenariosWSListener;
import com.tellelin.android.network.rest.responses.listeners.ToggleScenarioWSListener;

import java.util.List;

public class ScenariosSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        GetActivableScenariosWSListener, ToggleScenarioWSListener {



    public static final String TAG = ScenariosSettingsFragment.class.getSimpleName();
    /**
     * Last list given to addScenarioSettings; a switch's order is its index in this list, which is
     * how onPreferenceChange finds the scenario for a switch.
     */
    private List<ScenarioTO> scenarios;

    private FilterManager filterManager;
    private CustomerWSAsyncTasks customerAsyncTasks;
    private ScenarioWSAsyncTasks scenarioWSAsyncTasks;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Host activity, set in onAttach; the callbacks below call it without a null check.
     */
    private OnScenarioSettingsFragmentInteraction mListener;

    /** A list request is pending: its result hides the loading indicator again. */
    private boolean isLoading;


    /**
     * Comprueba que el {@link Activity} que referencia a este fragmento
     * implementa {@link ScenariosSettingsFragment.OnScenarioSettingsFragmentInteraction}
     * para poder notificar ciertos eventos
     *
     * @param activity el {@link Activity} que referencia a este fragmento
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host fails at once here rather than later, when a callback would need
        // mListener.
        if (activity instanceof OnScenarioSettingsFragmentInteraction) {
            mListener = (OnScenarioSettingsFragmentInteraction) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnScenarioSettingsFragmentInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any list arrives, because addScenarioSettings looks up the category this
        // XML defines under pref_scenario_key.
        addPreferencesFromResource(R.xml.scenarios_preferences);

        // The selected customer read here decides which request loadScenariosFromServer sends.
        filterManager = FilterManager.getInstance(getActivity().getApplicationContext());
        customerAsyncTasks = new CustomerWSAsyncTasks(getActivity().getApplicationContext());
        scenarioWSAsyncTasks = new ScenarioWSAsyncTasks(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scenarios_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.scenario_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; while the request runs, progress is shown
                // by the host indicator that loadScenariosFromServer toggles instead.
                loadScenariosFromServer();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list follows the customer currently selected in
        // FilterManager.
        loadScenariosFromServer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both task sets are cancelled because either one may carry the list request, depending on
        // whether a customer was selected.
        customerAsyncTasks.cancelTasks();
        scenarioWSAsyncTasks.cancelTasks();
        // A cancelled request gives no result, so the indicator it showed is hidden here.
        if (isLoading) {
            isLoading = false;
            mListener.toggleLoadingIndicator();
        }
    }

    @Override
    public void onDeactivateFailure(@NonNull String key) {
        Log.e(TAG, String.format("onDeactivateFailure for %s key", key));
        // The deactivation did not happen, so the switch goes back on; the listener is detached so
        // this does not start another request.
        updateSwitchValueWithoutCallback(key, true);
        toaster(R.string.toggle_scenario_failure, false);
    }

    @Override
    public void onActivateFailure(@NonNull String key) {
        Log.e(TAG, String.format("onActivateFailure for %s key", key));
        // The activation did not happen, so the switch goes back off without starting another
        // request.
        updateSwitchValueWithoutCallback(key, false);
        toaster(R.string.toggle_scenario_failure, false);
    }

    @Override
    public void onScenariosActivedSuccessfully(@NonNull String key) {
        Log.v(TAG, String.format("onScenariosActivedSuccessfully for %s key", key));
        // The switch already shows the new state, because onPreferenceChange returned true; this
        // keeps it in line without a new request.
        updateSwitchValueWithoutCallback(key, true);
    }

    @Override
    public void onScenariosDeactivedSuccessfully(@NonNull String key) {
        Log.v(TAG, String.format("onScenariosDeactivedSuccessfully for %s key", key));
        updateSwitchValueWithoutCallback(key, false);
    }

    @Override
    public void onGetActivableScenariosFailure() {
        Log.e(TAG, "onGetActivableScenariosFailure with %s scenarios");
        if (isLoading) {
            isLoading = false;
            mListener.toggleLoadingIndicator();
        }
        toaster(R.string.scenario_list_no_retrieved, false);
    }

    @Override
    public void onGetActivableScenariosSuccesfully(@NonNull List<ScenarioTO> remoteScenarios) {
        Log.v(TAG, String.format("onGetActivableScenariosSuccesfully with %s scenarios", remoteScenarios.size()));
        // Hides the indicator that loadScenariosFromServer showed.
        if (isLoading) {
            isLoading = false;
            mListener.toggleLoadingIndicator();
        }
        // An empty list also removes the switches of an earlier load.
        addScenarioSettings(remoteScenarios);
        if (remoteScenarios.isEmpty()) {
            mListener.onScenarioListEmpty();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference instanceof CustomSwitchPreference) {
            // addScenarioSettings set each switch's order to its index, so the third switch, with
            // order 2, maps to scenarios.get(2); the key sent along lets the callbacks find that
            // switch again.
            ScenarioTO scenarioTO = scenarios.get(preference.getOrder());
            if ((boolean) newValue) {
                scenarioWSAsyncTasks.activateScenario(scenarioTO.getScenarioId(),
                        preference.getKey(), this);
            } else {
                scenarioWSAsyncTasks.deactivateScenario(scenarioTO.getScenarioId(),
                        preference.getKey(), this);
            }
        }

        // Returning true lets the switch show the new state at once; a failure callback later sets
        // it back.
        return true;
    }

    /***
     * Rellena la categoria de escenas con un switch por cada escena activable
     *
     * @param scenariosTO un listado de escenas activables
     */
    private void addScenarioSettings(List<ScenarioTO> scenariosTO) {
        this.scenarios = scenariosTO;
        PreferenceCategory preferenceCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.pref_scenario_key));
        // Clears the switches of an earlier load, so a reload does not add them twice.
        preferenceCategory.removeAll();

        // The customer name goes in the title only when a customer is selected; otherwise the
        // general title is shown again.
        if (filterManager.getSelectedCustomerName() != null) {
            preferenceCategory.setTitle(String.format(getString(R.string.pref_scenario_with_customer_title),
                    filterManager.getSelectedCustomerName()));
        } else {
            preferenceCategory.setTitle(R.string.pref_scenario_title);
        }

        for (int i = 0; i < scenariosTO.size(); i++) {
            SwitchPreference switchPreference = createSwitchPreferenceForScenario(getActivity(), scenariosTO.get(i));
            switchPreference.setChecked(scenariosTO.get(i).isActive());
            // The order doubles as the index into scenarios, read back in onPreferenceChange.
            switchPreference.setOrder(i);
            switchPreference.setOnPreferenceChangeListener(this);
            preferenceCategory.addPreference(switchPreference);
            // Now that the switch is on the screen, it can be found by key and given the same
            // state with the listener detached.
            updateSwitchValueWithoutCallback(switchPreference.getKey(), scenariosTO.get(i).isActive());
        }

    }

    /**
     * Creates a {@link SwitchPreference} for scenarios settings list
     *
     * @param context    {@link Context}
     * @param scenarioTO {@link ScenarioTO}
     * @return the {@link SwitchPreference} just created
     */
    @NonNull
    private SwitchPreference createSwitchPreferenceForScenario(Context context, ScenarioTO scenarioTO) {
        SwitchPreference switchPreference = new CustomSwitchPreference(context);

        // The key is built from the scenario id, so id 7 gives SCENARIO_KEY_ID_7; the toggle
        // callbacks return this key, and updateSwitchValueWithoutCallback finds the switch by it.
        switchPreference.setKey("SCENARIO_KEY_ID_" + scenarioTO.getScenarioId());
        switchPreference.setTitle(scenarioTO.getName());
        switchPreference.setSummary(scenarioTO.getDescription());
        return switchPreference;
    }

    /**
     * Loads activable scenarios by customerId from server and populates a new list of scenarios
     */
    private void loadScenariosFromServer() {
        // The indicator is shown once, however many requests are pending.
        if (!isLoading) {
            isLoading = true;
            mListener.toggleLoadingIndicator();
        }
        // A customer id above 0 asks the customer service for that customer's scenarios; 0 or less
        // asks the scenario service for the general list, and both answer through this fragment.
        if (filterManager.getSelectedCustomerId() > 0) {
            customerAsyncTasks.getActivableScenarios(filterManager.getSelectedCustomerId(), this);
        } else {
            scenarioWSAsyncTasks.getActivableScenarios(this);
        }
    }

    /**
     * Shows a message in a {@link Toast}
     *
     * @param messageId     message resource id
     * @param isLongMessage boolean if the message would be short or long
     */
    private void toaster(int messageId, boolean isLongMessage) {
        Toast.makeText(getActivity(), messageId, isLongMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();

    }

    /**
     * Sets a switch's state without it reaching onPreferenceChange, so a server result does not
     * cause a new toggle request; a key with no matching preference is ignored.
     */
    private void updateSwitchValueWithoutCallback(String key, boolean value) {

        SwitchPreference scenariosPreference;
        scenariosPreference = (SwitchPreference) findPreference(key);

        if (scenariosPreference != null) {
            scenariosPreference.setOnPreferenceChangeListener(null);
            scenariosPreference.setChecked(value);
            scenariosPreference.setOnPreferenceChangeListener(this);
        }
    }


    /**
     * Implemented by the host activity; toggleLoadingIndicator is called in pairs, once to show
     * and once to hide, with isLoading keeping the pairs matched.
     */
    public interface OnScenarioSettingsFragmentInteraction {
        void onScenarioListEmpty();

        void toggleLoadingIndicator();
    }


}
