package com.tellelin.android.filters;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.List;

/**
 * Receives the organization groups tree, for all customers or for one customer.
 */
public interface GetGroupsTreeListener {

    void handleGetGroupsTree(List<OrganizationGroupTreeTO> result);

    void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> result);
}
