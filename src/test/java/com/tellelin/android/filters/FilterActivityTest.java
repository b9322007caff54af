package com.tellelin.android.filters;

import static com.tellelin.android.home.HomeScreenTest.home;
import static com.tellelin.android.home.HomeScreenTest.page;
import static com.tellelin.android.home.HomeScreenTest.rows;
import static com.tellelin.android.home.HomeScreenTest.snackbars;
import static com.tellelin.android.home.HomeScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellelin.android.R;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.settings.Screens;
import com.tellelin.android.testing.SignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The filter screen, opened from and answering to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    @After
    public void tearDown() throws Exception {
        SignIn.signOut();
    }

    @Test
    public void operatorTicksASiteInTheTreeAndBothListsReloadFiltered() throws Exception {
        HomeActivity home = home("operator");
        ShadowActivity.IntentForResult toFilter = openFilter(home);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, toFilter.intent).setup().get();
        waitFor(() -> tree(filter) != null && tree(filter).getChildCount() == 7);
        assertEquals("[Choose the groups and sites to show, -Acme Retail, -...North region, -......Amiens store, "
                + "-......Lille store, -...South region, -......Nice store]", treeRows(tree(filter)));

        tree(filter).getChildAt(6).performClick();
        save(filter, home, toFilter);
        waitFor(() -> page(home, 0).getAdapter() != null && page(home, 0).getAdapter().getCount() == 2);
        assertEquals("[Parking grey ptz, Hall thumb output heatmap people_counter]", rows(page(home, 0)));
        ((TabLayout) home.findViewById(R.id.homeTabLayout)).getTabAt(1).select();
        ListView records = page(home, 1);
        waitFor(() -> records.getAdapter() != null && records.getAdapter().getCount() == 1);
        assertTrue(((TextView) records.getAdapter().getView(0, null, records)).getText().toString().startsWith("Motion in the hall\n"));
    }

    @Test
    public void superOperatorStartsOnHisFirstCustomerAndSwitchesToAnother() throws Exception {
        HomeActivity home = home("superop");
        // his 4 cameras of 6, once the filter is set
        waitFor(() -> snackbars(home).contains("List filtered by customer Acme Retail")
                && page(home, 0).getAdapter() != null && page(home, 0).getAdapter().getCount() == 4);

        ShadowActivity.IntentForResult toFilter = openFilter(home);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, toFilter.intent).setup().get();
        Spinner customers = filter.findViewById(R.id.filterCustomerSpinner);
        waitFor(() -> tree(filter) != null && tree(filter).getChildCount() == 6 && customers.isEnabled());
        assertEquals("Acme Retail", customers.getSelectedItem());
        assertEquals("[Choose the groups and sites to show, +North region, +...Amiens store, +...Lille store, "
                + "+South region, +...Nice store]", treeRows(tree(filter)));

        customers.setSelection(1);
        waitFor(() -> tree(filter) != null && tree(filter).getChildCount() == 3
                && snackbars(filter).contains("Filtered by customer Borealis Logistics"));
        assertEquals("[Choose the groups and sites to show, -Warehouses, -...Main depot]", treeRows(tree(filter)));
        save(filter, home, toFilter);
        waitFor(() -> page(home, 0).getAdapter() != null && page(home, 0).getAdapter().getCount() == 2);
        assertEquals("[Dock thumb ptz audio_output output, Gate grey]", rows(page(home, 0)));
        assertEquals(2, FilterManager.getInstance(RuntimeEnvironment.getApplication()).getSelectedCustomerId());
    }

    @Test
    public void groupsOfACustomerComingAfterTheScreenClosedAreDropped() throws Exception {
        Screens.signIn("superop", "superop-pw");
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class).setup();
        waitFor(() -> tree(controller.get()) != null && tree(controller.get()).getChildCount() == 6);
        GroupsFragment groups = (GroupsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.filterFragmentContainer);
        controller.pause().stop().destroy();
        // the answer to a request still waiting for its token when the user left
        groups.handleGetGroupsTreeForCustomer(new ArrayList<>());
    }

    private static ShadowActivity.IntentForResult openFilter(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_filter);
        ShadowActivity.IntentForResult toFilter = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), toFilter.intent.getComponent().getClassName());
        return toFilter;
    }

    /** Saves on the filter screen, which hands its result back to the home screen. */
    private static void save(FilterActivity filter, HomeActivity home, ShadowActivity.IntentForResult toFilter) {
        shadowOf(filter).clickMenuItem(R.id.action_save);
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(home).receiveResult(toFilter.intent, shadowOf(filter).getResultCode(), null);
    }

    private static RecyclerView tree(FilterActivity filter) {
        return filter.getSupportFragmentManager().findFragmentById(R.id.filterFragmentContainer) == null ? null
                : (RecyclerView) filter.getSupportFragmentManager().findFragmentById(R.id.filterFragmentContainer).getView();
    }

    /** The rows as shown: + ticked, - not; each indentation space as a dot. */
    private static String treeRows(RecyclerView tree) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tree.getChildCount(); i++) {
            TextView row = (TextView) tree.getChildAt(i);
            String mark = row instanceof CheckedTextView ? (((CheckedTextView) row).isChecked() ? "+" : "-") : "";
            rows.add(mark + row.getText().toString().replace('\u00A0', '.'));
        }
        return rows.toString();
    }
}
