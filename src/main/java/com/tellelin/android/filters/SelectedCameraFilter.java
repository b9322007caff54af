/*
 * Holds the selected group ids and site ids read from preferences, plus the type strings that
 * FilterManager compares with OrganizationGroupTreeTO.getType() when sorting entries. The getters
 * return the stored lists themselves, so changing a returned list changes this object.
 */
package com.tellelin.android.filters;

import java.util.ArrayList;
import java.util.List;

public class SelectedCameraFilter {

    public static final String TYPE_CUSTOMER = "CUSTOMER";
    public static final String TYPE_CUSTOMER_GROUP = "CUSTOMER_GROUP";
    public static final String TYPE_CUSTOMER_SITE = "CUSTOMER_SITE";

    private List<Long> selectedGroupIds = new ArrayList<>();
    private List<Long> selectedSiteIds = new ArrayList<>();

    /**
     * Sites come first and groups second, the reverse of the getter order.
     */
    SelectedCameraFilter(List<Long> selectedSiteIds, List<Long> selectedGroupIds) {
        this.selectedSiteIds = selectedSiteIds;
        this.selectedGroupIds = selectedGroupIds;
    }

    SelectedCameraFilter() {

    }

    public List<Long> getSelectedGroupIds() {
        return selectedGroupIds;
    }

    public List<Long> getSelectedSiteIds() {
        return selectedSiteIds;
    }

    public void setSelectedGroupIds(List<Long> selectedGroupIds) {
        this.selectedGroupIds = selectedGroupIds;
    }

    public void setSelectedSiteIds(List<Long> selectedSiteIds) {
        this.selectedSiteIds = selectedSiteIds;
    }
}
