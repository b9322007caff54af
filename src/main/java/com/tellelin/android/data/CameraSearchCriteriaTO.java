package com.tellelin.android.data;

import java.util.List;

/**
 * Body of the camera search: the customers or the groups/sites whose cameras are wanted.
 */
public class CameraSearchCriteriaTO {
    private List<Long> customerIds;
    private List<Long> groupIds;

    public void setCustomerIds(List<Long> customerIds) {
        this.customerIds = customerIds;
    }

    public void setGroupIds(List<Long> groupIds) {
        this.groupIds = groupIds;
    }
}
