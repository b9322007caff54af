/*
 * Shows an organization's groups and sites as one checkable, flattened list and hands the user's
 * choice to the hosting activity. When the view is created, the fragment requests either the group
 * tree of the customer passed in its arguments or the default tree. The reply comes back through
 * the GetGroupsTreeListener callbacks, which flatten the tree, tick entries already saved in
 * FilterManager and install a GroupsRecyclerViewAdapter. The host must implement
 * OnGroupsFragmentInteractionListener and is told when loading starts and ends. The save action
 * passes the ticked entries on, or asks the host to close when no list was ever loaded.
 */
package com.tellelin.android.filters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.tellelin.android.R;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.CustomerWSAsyncTasks;
import com.tellelin.android.ui.OkAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a selectable list of organization groups.
 */
public class GroupsFragment extends Fragment implements GetGroupsTreeListener {
    /**
     * Argument keys used by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_SELECTED_CUSTOMER = "selectedCustomer";
    private String TAG_LOGS = GroupsFragment.class.getSimpleName();
    /**
     * Values of 1 or less give a linear list; larger values give a grid with that many columns.
     */
    private int mColumnCount = 1;
    private OrganizationGroupTreeTO selectedCustomer;
    /**
     * Flattened tree last shown; it is passed to the host on save so unselected entries can still
     * be resolved.
     */
    private List<OrganizationGroupTreeTO> allGroups;
    private boolean isSuperOperator;
    private OnGroupsFragmentInteractionListener mListener;
    private GroupsRecyclerViewAdapter adapter;
    private CustomerWSAsyncTasks customerWSAsyncTasks;
    private FilterManager filterManager;
    private UserManager userManager;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GroupsFragment() {
    }

    /**
     * allGroups is replaced even when the view is not a RecyclerView, so the save action always
     * works on the latest tree received.
     */
    private void displayListGroups(List<OrganizationGroupTreeTO> result) {
        //set general adapter
        allGroups = CustomerHelper.treeViewFlat(result);

        // Set the adapter
        if (getView() instanceof RecyclerView) {
            Context context = getView().getContext();
            RecyclerView recyclerView = (RecyclerView) getView();
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            //set selected groups as select
            if (isSuperOperator) {
                // A super operator only sees saved ticks when the saved customer is the one shown
                // here. For any other customer the list starts with nothing ticked, so ids stored
                // for a different customer are not shown as selected.
                if (filterManager.getSelectedCustomerId() == selectedCustomer.getOrganizationId()) {
                    adapter = new GroupsRecyclerViewAdapter(allGroups, filterManager.getAllSelectedIds(), (FilterActivity) getActivity());
                } else {
                    adapter = new GroupsRecyclerViewAdapter(allGroups, new ArrayList<Long>(), (FilterActivity) getActivity());
                }
            } else {
                // Other users always start from the ids saved in FilterManager.
                adapter = new GroupsRecyclerViewAdapter(allGroups, filterManager.getAllSelectedIds(), (FilterActivity) getActivity());
            }
            recyclerView.setAdapter(adapter);
            // notify about changes
            adapter.notifyDataSetChanged();
        }
    }

    private boolean isNetworkAvailable() {
        return NetworkConnectivityManager.isOnline(getActivity());
    }

    @SuppressWarnings("unused")
    public static GroupsFragment newInstance(int columnCount, OrganizationGroupTreeTO selectedCustomer) {
        GroupsFragment fragment = new GroupsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putSerializable(ARG_SELECTED_CUSTOMER, selectedCustomer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handleGetGroupsTree(List<OrganizationGroupTreeTO> result) {
        Log.d(TAG_LOGS, "handle getGroupsTree");
        // A null tree leaves the current list unchanged, but the end of refresh is still signalled
        // so each onListStartingRefresh from onCreateView is matched.
        if (result != null) {
            displayListGroups(result);
        }
        if (mListener != null) {
            mListener.onListEndingRefresh();
        }
    }

    @Override
    public void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> result) {
        Log.d(TAG_LOGS, "handle groupsTreeForCustomer");
        if (result != null) {
            displayListGroups(result);
        }
        if (mListener != null) {
            mListener.onListEndingRefresh();
        }
        // Uses an indefinite Snackbar, so the customer name stays visible until it is dismissed or
        // replaced. A tree that comes after the fragment left its screen has no view to show it on.
        if (getView() != null) {
            Snackbar.make(getView(), String.format(getString(R.string.filtered_by_customer),selectedCustomer.getName()), Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnGroupsFragmentInteractionListener) {
            mListener = (OnGroupsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        getActivity().setTitle(R.string.app_groups_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments the fragment keeps one column and no customer, so onCreateView asks
        // for the default tree.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            selectedCustomer = (OrganizationGroupTreeTO) getArguments().getSerializable(ARG_SELECTED_CUSTOMER);
        }
        userManager = UserManager.getInstance(getContext());
        filterManager = FilterManager.getInstance(getContext());
        customerWSAsyncTasks = new CustomerWSAsyncTasks(getContext());
        // The role is read once at creation, and displayListGroups uses it each time a tree
        // arrives.
        isSuperOperator = userManager.isUserInRoleSuperOperator();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mListener is set at this point because onAttach runs before onCreateView and throws when
        // the host lacks the interface.
        View view = inflater.inflate(R.layout.fragment_groups_list, container, false);

        //starting refresh of the list
        mListener.onListStartingRefresh();

        // When offline, no request is made. The refresh is ended at once and an alert is shown, so
        // adapter stays null and saving only closes the screen.
        if (!isNetworkAvailable()) {
            mListener.onListEndingRefresh();
            new OkAlert(getActivity(), R.string.no_network_connection, true);
            return view;
        } else if (selectedCustomer != null) {
            // The fragment passes itself as the listener, so the reply comes back to
            // handleGetGroupsTreeForCustomer or handleGetGroupsTree respectively.
            customerWSAsyncTasks.getGroupsTreeForCustomer(selectedCustomer.getOrganizationId(), this);
        } else {
            customerWSAsyncTasks.getGroupsTree(this);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A tree still on its way must not reach a fragment that left its screen.
        customerWSAsyncTasks.cancelTasks();
        // Clearing the listener lets the null checks in the tree callbacks skip a host that is
        // gone.
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // adapter is null until a tree has been displayed. In that case there is nothing to
            // save, so the host is asked to close instead.
            if (adapter == null) {
                mListener.forceClose();
            } else {
                // adapter.getSelectedGroups() returns null when nothing is ticked, which is why
                // the selection parameter is nullable.
                mListener.onGroupsSelected(selectedCustomer, adapter.getSelectedGroups(), allGroups);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnGroupsFragmentInteractionListener {
        /**
         * The customer is null when the fragment was opened without one; allGroups is the whole
         * flattened list currently shown.
         */
        void onGroupsSelected(@Nullable OrganizationGroupTreeTO organizationGroupTreeTO,
                              @Nullable List<OrganizationGroupTreeTO> selectedItems,
                              @NonNull List<OrganizationGroupTreeTO> allGroups);

        void forceClose();

        void onListStartingRefresh();

        void onListEndingRefresh();
    }

}
