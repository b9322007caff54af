/*
 * Keeps the camera filter in the app's default shared preferences: the chosen customer (id and
 * name), the ids of the selected groups, the ids of the selected sites, and one set holding every
 * selected id. Screens write this state through saveSelectedCustomer and saveSelectedGroups and
 * read it through getAllSelectedIds, getSelectedFilter and getCamerasFilter, which turns it into
 * JSON search criteria. Every method reads preferences through the stored application context, so
 * getInstance must be called before any other method is used. initFilterForSuperOperator chains
 * two asynchronous web calls to fill in the customer and groups without user input.
 */
package com.tellelin.android.filters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraSearchCriteriaTO;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.network.rest.asynctasks.CustomerWSAsyncTasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides functionality to filter organization groups
 */
public class FilterManager {

    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static FilterManager instance = null;
    /**
     * Application context used for every preference lookup and web task; it is null until
     * getInstance has run.
     */
    private Context context;

    private FilterManager() {
        this.context = null;
    }

    /**
     * Get instance method,
     *
     * @param context context used to access shared preferences
     * @return shared FilterManager instance
     */
    public static FilterManager getInstance(Context context) {
        // Only the application context of the first call's context is kept, so no activity is
        // held. Contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new FilterManager();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * method to get all selected organizations, from filter
     *
     * @return list of selected organization ids
     */
    public List<Long> getAllSelectedIds() {
        // Reads the set that saveSelectedGroups fills with every selected id, whether group, site
        // or other type. Each entry was written with String.valueOf of a long, so Long.valueOf can
        // parse it back. The list follows the set's iteration order, so callers must not depend on
        // its order.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> groupsId = pref.getStringSet(Csts.FILTER_ORGANIZATION_ID_KEY, null);
        List<Long> result = new ArrayList<>();
        if (groupsId != null) {
            for (String s : groupsId) {
                result.add(Long.valueOf(s));
            }
        }

        return result;
    }

    /**
     * method to get camera search criteria by selected organizations
     *
     * @return camera search criteria serialized as JSON
     */
    public String getCamerasFilter() {

        //get Filter
        CameraSearchCriteriaTO cameraSearchCriteriaTO = new CameraSearchCriteriaTO();
        // Each call to getSelectedFilter reads preferences again and builds new lists, so adding
        // to groupsIds below does not change stored state.
        List<Long> groupsIds = getSelectedFilter().getSelectedGroupIds();
        List<Long> sitesIds = getSelectedFilter().getSelectedSiteIds();

        //no groups or sites selected, filter by selected customer
        if (sitesIds.isEmpty() && groupsIds.isEmpty()) {
            // The default of -1 means no customer is saved, so only positive ids are sent. For
            // example, with no groups or sites and customer 12 saved, the criteria get customerIds
            // [12]. With no customer saved either, an empty criteria object is serialized.
            Long customerId = getSelectedCustomerId();
            if (customerId > 0) {
                List<Long> ids = new ArrayList<Long>();
                ids.add(customerId);
                cameraSearchCriteriaTO.setCustomerIds(ids);
            }
        } else {
            // Groups and sites are sent together as group ids. For example, groups [5] and sites
            // [9] give groupIds [5, 9].
            List<Long> ids = groupsIds;
            ids.addAll(sitesIds);
            cameraSearchCriteriaTO.setGroupIds(ids);
        }

        return new Gson().toJson(cameraSearchCriteriaTO);
    }

    public long getSelectedCustomerId() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no customer has been saved or the saved customer was cleared.
        return pref.getLong(Csts.FILTER_CUSTOMER_ID_KEY, -1);
    }

    public String getSelectedCustomerName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(Csts.FILTER_CUSTOMER_NAME_KEY, null);
    }

    /**
     * method to get selected organization filter
     *
     * @return selected organization filter object
     */
    public SelectedCameraFilter getSelectedFilter() {
        // Groups and sites are kept under separate keys. A missing key gives an empty list rather
        // than null, so callers can call isEmpty directly.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> groupsId = pref.getStringSet(Csts.FILTER_GROUPS_KEY, null);
        Set<String> sitesId = pref.getStringSet(Csts.FILTER_SITE_KEY, null);
        List<Long> selectedGroupsId = new ArrayList<>();
        if (groupsId != null) {
            for (String s : groupsId) {
                selectedGroupsId.add(Long.valueOf(s));
            }
        }
        List<Long> selectedSitesId = new ArrayList<>();
        if (sitesId != null) {
            for (String s : sitesId) {
                selectedSitesId.add(Long.valueOf(s));
            }
        }

        // The constructor takes sites first and then groups.
        return new SelectedCameraFilter(selectedSitesId, selectedGroupsId);
    }

    /**
     * method for initializing filter for super operator
     */
    public void initFilterForSuperOperator(FilterInitListener callbackTarget) {

        // Loads the customers visible to the user, takes the first one as the selected customer,
        // then loads that customer's group tree and marks every entry in it as selected. If the
        // customer list is null or empty, nothing is saved and callbackTarget is not called.
        CustomerWSAsyncTasks customerWSAsyncTasks = new CustomerWSAsyncTasks(context);
        customerWSAsyncTasks.getCustomersWithViewImageAccess(new GetCustomersListener() {
            @Override
            public void handleGetMyCustomers(List<OrganizationGroupTreeTO> customersList) {
                if (customersList != null && !customersList.isEmpty()) {
                    instance.saveSelectedCustomer(customersList.get(0));
                    //loading groups
                    CustomerWSAsyncTasks customerWSAsyncTasks = new CustomerWSAsyncTasks(context);
                    customerWSAsyncTasks.getGroupsTreeForCustomer(customersList.get(0).getOrganizationId(), new GetGroupsTreeListener() {
                        @Override
                        public void handleGetGroupsTree(List<OrganizationGroupTreeTO> result) {
                            /* not implemented for super operator*/
                        }

                        @Override
                        public void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> result) {
                            // The same flattened list is passed as both the selection and the full
                            // list, so the non-null branch of saveSelectedGroups stores every
                            // entry.
                            List<OrganizationGroupTreeTO> flatGroupsFromCustomer = CustomerHelper.treeViewFlat(result);
                            instance.saveSelectedGroups(flatGroupsFromCustomer, flatGroupsFromCustomer);
                            callbackTarget.onFilterInitiated();
                        }
                    });

                }

            }
        });
    }

    public boolean isFilterEnabled() {
        // The filter counts as active when a positive customer id is saved or at least one site or
        // group id is stored. The combined organization-id set is not checked here.
        return (getSelectedCustomerId() > 0
                || !getSelectedFilter().getSelectedSiteIds().isEmpty()
                || !getSelectedFilter().getSelectedGroupIds().isEmpty());
    }

    public void restoreDefaultSettings() {
        // Removes all five filter keys in a single edit. Afterwards getSelectedCustomerId returns
        // -1 and isFilterEnabled returns false.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(Csts.FILTER_GROUPS_KEY)
                .remove(Csts.FILTER_ORGANIZATION_ID_KEY)
                .remove(Csts.FILTER_SITE_KEY)
                .remove(Csts.FILTER_CUSTOMER_ID_KEY)
                .remove(Csts.FILTER_CUSTOMER_NAME_KEY)
                .apply();
    }

    public void saveSelectedCustomer(@Nullable OrganizationGroupTreeTO customer) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A null customer clears both the id and the name, so the two keys stay consistent.
        if (customer == null) {
            pref.edit().remove(Csts.FILTER_CUSTOMER_ID_KEY)
                    .remove(Csts.FILTER_CUSTOMER_NAME_KEY)
                    .apply();
        } else {
            pref.edit().putLong(Csts.FILTER_CUSTOMER_ID_KEY, customer.getOrganizationId())
                    .putString(Csts.FILTER_CUSTOMER_NAME_KEY, customer.getName())
                    .apply();
        }
    }

    /**
     * method saves selected groups to shared preferences
     *
     * @param selectedGroups list of selected groups.
     */
    public void saveSelectedGroups(@Nullable List<OrganizationGroupTreeTO> selectedGroups,
                                   @NonNull List<OrganizationGroupTreeTO> allGroups) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // A null selection stands for "nothing ticked". The adapter's getSelectedGroups returns
        // null in that case, and here it is stored as every CUSTOMER_SITE entry of allGroups being
        // selected, under both the organization-id key and the site key.
        if (selectedGroups == null) {
            //nothing selected, mark all sites as selected
            Set<String> allSitesIds = new HashSet<>();
            for (OrganizationGroupTreeTO group : allGroups) {
                if (SelectedCameraFilter.TYPE_CUSTOMER_SITE.equals(group.getType())) {
                    allSitesIds.add(String.valueOf(group.getOrganizationId()));
                }
            }
            pref.edit()
                    .remove(Csts.FILTER_GROUPS_KEY)
                    .remove(Csts.FILTER_SITE_KEY)
                    .putStringSet(Csts.FILTER_ORGANIZATION_ID_KEY, allSitesIds)
                    .putStringSet(Csts.FILTER_SITE_KEY, allSitesIds)
                    .apply();
        } else {
            // Every entry goes into the combined set, but only CUSTOMER_GROUP and CUSTOMER_SITE
            // entries go into their own sets. For example, [group 3, site 7, customer 1] gives ids
            // {3, 7, 1}, groups {3} and sites {7}. Duplicate ids collapse in the sets.
            Set<String> groupsId = new HashSet<>();
            Set<String> siteId = new HashSet<>();
            Set<String> selectedId = new HashSet<>();
            for (OrganizationGroupTreeTO gr : selectedGroups) {
                String grId = String.valueOf(gr.getOrganizationId());
                selectedId.add(grId);
                if (SelectedCameraFilter.TYPE_CUSTOMER_GROUP.equals(gr.getType())) {
                    groupsId.add(grId);
                } else if (SelectedCameraFilter.TYPE_CUSTOMER_SITE.equals(gr.getType())) {
                    siteId.add(grId);
                }
            }
            pref.edit().putStringSet(Csts.FILTER_ORGANIZATION_ID_KEY, selectedId)
                    .putStringSet(Csts.FILTER_GROUPS_KEY, groupsId)
                    .putStringSet(Csts.FILTER_SITE_KEY, siteId)
                    .apply();
        }
    }

    /**
     * Called once the super-operator filter has been saved.
     */
    public interface FilterInitListener {
        void onFilterInitiated();
    }
}
