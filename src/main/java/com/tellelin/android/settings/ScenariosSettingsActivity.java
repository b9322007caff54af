/*
 * Shows the scenarios screen: sets up the toolbar with its title and an up arrow, and puts the
 * scenarios fragment into the content frame. It answers that fragment's callbacks with a short
 * message for an empty list, and by showing or hiding the loading indicator.
 */
package com.tellelin.android.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.tellelin.android.R;

/**
 * The scenarios screen; hosts a {@link ScenariosSettingsFragment} and shows its loading indicator.
 */
public class ScenariosSettingsActivity extends AppCompatActivity implements ScenariosSettingsFragment.OnScenarioSettingsFragmentInteraction {

    private View loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.pref_scenario_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        loadingIndicator = findViewById(R.id.settings_loading_indicator);

        // Skipped after recreation, where the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new ScenariosSettingsFragment(),
                    ScenariosSettingsFragment.TAG).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScenarioListEmpty() {
        Toast.makeText(this, R.string.scenario_list_empty, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void toggleLoadingIndicator() {
        // Flips the current visibility and keeps no state of its own, so calls must come in pairs.
        // One shows, the next hides, and an unmatched call leaves the indicator inverted.
        loadingIndicator.setVisibility(loadingIndicator.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
