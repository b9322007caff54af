package com.tellelin.android.filters;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.List;

/**
 * Receives the customers of the current user, each wrapped as a tree node.
 */
public interface GetCustomersListener {

    void handleGetMyCustomers(List<OrganizationGroupTreeTO> customers);
}
