/*
 * Read-only organization record; OrganizationGroupTreeTO's constructor copies its three fields
 * into a tree node, with type kept as a plain string.
 */
package com.tellelin.android.data;

/**
 * An organization (customer, group or site).
 */
public class OrganizationTO {
    private long organizationId;
    private String name;
    private String type;

    public long getOrganizationId() {
        return organizationId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
