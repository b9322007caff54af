package com.tellelin.android.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tellelin.android.R;
import com.tellelin.android.login.UserManager;

/**
 * Muestra los ajustes de la aplicacion.
 */

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    // Resources
    private boolean isPushActivated;
    private boolean isPushFeatureEnabled;
    private String copyright;
    private String versionInfo;

    // Managers
    private UserManager userManager;

    private View footer;

    /**
     * The values are stored in fields, not in an arguments Bundle.
     */
    public static SettingsFragment newInstance(boolean isPushActivated, boolean isPushFeatureEnabled, UserManager userManager, String copyright, String versionInfo) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.isPushActivated = isPushActivated;
        fragment.isPushFeatureEnabled = isPushFeatureEnabled;
        fragment.userManager = userManager;
        fragment.copyright = copyright;
        fragment.versionInfo = versionInfo;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        // The summary is filled in at once from the stored value, with "" when nothing is stored.
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_directaccess_key)));

        // Si no se activa global PN se oculta el screen de Push
        if (!getResources().getBoolean(R.bool.push_enabled)) {
            // The push category is removed when the feature flag is off. The push screen lookup in
            // onResume can then return null.
            getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_push_cat_key)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Inflated without a parent; the list adds it as a footer below.
        footer = inflater.inflate(R.layout.footer, null, false);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.addFooterView(footer);
        return view;
    }

    /**
     * Cierra la sesion del usuario actual
     */
    private void logout() {
        userManager.logout();
    }

    /**
     * Configura el footer de la lista con las ultimas opciones y el boton de logout
     */
    private void configureFooter() {
        if (footer != null) {

            Button logoutButton = (Button) footer.findViewById(R.id.logout_button);
            // With autologin the logout button is hidden and has no click handler.
            if (getResources().getBoolean(R.bool.autologin_enabled)) {
                logoutButton.setVisibility(View.GONE);
            } else {
                logoutButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        logout();

                    }
                });
            }

            TextView copyrightLabelTextView = ((TextView) footer.findViewById(R.id.label_copyright_logout));
            copyrightLabelTextView.setText(copyright);

            TextView versionInfoTextView = (TextView) footer.findViewById(R.id.label_version_info_logout);
            versionInfoTextView.setText(versionInfo);

            // Seteo de nombre de usuario
            if (userManager != null && userManager.getCurrentUser() != null) {
                TextView userInfoTextView = (TextView) footer.findViewById(R.id.label_user_info_logout);
                userInfoTextView.setText(String.format(getResources().getString(R.string.user_info), userManager.getCurrentUser().getUser(), userManager.getCurrentUser().getServer()));
            }

        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #onPreferenceChange(Preference, Object)
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);

        // Trigger the listener immediately with the preference's
        // current value.
        onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference instanceof ListPreference) {
            String stringValue = value.toString();

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the value is not among the entry values, and the summary is then
            // cleared. For example, "" on a first run gives null.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Preference pushSetting = findPreference(getString(R.string.pref_push_screen_key));
        if (pushSetting != null) {
            if (isPushFeatureEnabled) { // Si se habilita la funcionalidad de Push
                if (isPushActivated) { // Si se activa Push en la app
                    pushSetting.setSummary(R.string.pref_push_screen_enabled_summary);
                } else {
                    pushSetting.setSummary(R.string.pref_push_screen_disabled_summary);
                }
            } else {
                // With the feature off the entry is only disabled, and its summary is left
                // unchanged.
                pushSetting.setEnabled(false);
            }
        }
        if (!userManager.isDirectAccessEnabled()) {
            Preference directAccessSetting = findPreference(getString(R.string.pref_directaccess_key));
            directAccessSetting.setEnabled(false);
        }
        if (!userManager.isScenariosManagementEnabled()) {
            Preference scenarioSetting = findPreference(getString(R.string.pref_scenario_key));
            scenarioSetting.setEnabled(false);
        }
        // The footer is configured on every resume, so the user info and logout button reflect the
        // current state.
        if (footer != null) {
            configureFooter();
        }
    }

    public void setIsPushActivated(boolean pushActivated) {
        isPushActivated = pushActivated;
    }
}
