/*
 * Lets the user pick the groups and sites the lists show. Users who are not super operators get
 * the groups fragment at once; super operators first load their customers, choose one in a
 * spinner, and each choice swaps in a fragment for that customer. The fragment reports back
 * through the listener methods: a selection is saved and closes the screen, forceClose just
 * closes, and the refresh pair shows the indicator and locks the spinner during loads.
 */
package com.tellelin.android.filters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.tellelin.android.R;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.CustomerWSAsyncTasks;
import com.tellelin.android.ui.OkAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter screen (started for result with request code 100): the groups and sites tree, and for a
 * super operator a customer chooser above it. Saving stores the choice through FilterManager and
 * returns RESULT_OK, so the home screen reloads its lists.
 */
public class FilterActivity extends AppCompatActivity implements GroupsFragment.OnGroupsFragmentInteractionListener, GetCustomersListener {

    private FilterManager filterManager;
    private Spinner customerSpinner;
    private View loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        filterManager = FilterManager.getInstance(getApplicationContext());
        customerSpinner = (Spinner) findViewById(R.id.filterCustomerSpinner);
        loadingIndicator = findViewById(R.id.filterLoadingIndicator);

        // A super operator filters one customer at a time, chosen from his customers.
        if (!UserManager.getInstance(getApplicationContext()).isUserInRoleSuperOperator()) {
            // No customer load and no spinner use on this path.
            showGroups(null);
        } else if (NetworkConnectivityManager.isOnline(this)) {
            // Indicator and lock come first, so the spinner stays disabled until
            // handleGetMyCustomers calls onListEndingRefresh.
            onListStartingRefresh();
            new CustomerWSAsyncTasks(getApplicationContext()).getCustomers(this);
        } else {
            // Offline, only the alert is shown; no groups fragment is added.
            new OkAlert(this, R.string.no_network_connection, true);
        }
    }

    @Override
    public void handleGetMyCustomers(final List<OrganizationGroupTreeTO> customers) {
        onListEndingRefresh();
        // Ending the refresh comes first so the indicator clears on the early return too; a null
        // or empty list leaves no groups fragment, and the spinner is not made visible.
        if (isFinishing() || customers == null || customers.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>();
        // Falls back to the first customer when no id matches the saved one; with ids 7, 9, 12 and
        // saved id 9, selected ends at 1.
        int selected = 0;
        for (OrganizationGroupTreeTO customer : customers) {
            if (customer.getOrganizationId() == filterManager.getSelectedCustomerId()) {
                selected = names.size();
            }
            names.add(customer.getName());
        }
        customerSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // No showGroups call here: the groups appear once the spinner reports a selection to the
        // listener set below.
        customerSpinner.setSelection(selected);
        customerSpinner.setVisibility(View.VISIBLE);
        customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes customers directly because names was filled in the same order.
                showGroups(customers.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showGroups(@Nullable OrganizationGroupTreeTO customer) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.filterFragmentContainer, GroupsFragment.newInstance(1, customer))
                .commit();
    }

    @Override
    public void onGroupsSelected(@Nullable OrganizationGroupTreeTO customer,
                                 @Nullable List<OrganizationGroupTreeTO> selectedItems,
                                 @NonNull List<OrganizationGroupTreeTO> allGroups) {
        // RESULT_OK is set before finish so the caller receives it.
        filterManager.saveSelectedCustomer(customer);
        filterManager.saveSelectedGroups(selectedItems, allGroups);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void forceClose() {
        finish();
    }

    @Override
    public void onListStartingRefresh() {
        loadingIndicator.setVisibility(View.VISIBLE);
        // No other customer while a list loads: the answer goes to the fragment that asked.
        customerSpinner.setEnabled(false);
    }

    @Override
    public void onListEndingRefresh() {
        loadingIndicator.setVisibility(View.GONE);
        customerSpinner.setEnabled(true);
    }
}
