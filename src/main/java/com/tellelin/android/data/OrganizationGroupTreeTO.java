package com.tellelin.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the customer / group / site tree. Equality is identity: nodes are used as map keys
 * while their children change.
 */
public class OrganizationGroupTreeTO implements Serializable {
    private long organizationId;
    private String name;
    /** "CUSTOMER", "CUSTOMER_GROUP" or "CUSTOMER_SITE". */
    private String type;
    private List<OrganizationGroupTreeTO> children;
    private int treeLvl;

    public OrganizationGroupTreeTO() {
    }

    public OrganizationGroupTreeTO(OrganizationTO organization) {
        this.organizationId = organization.getOrganizationId();
        this.name = organization.getName();
        this.type = organization.getType();
    }

    /**
     * Sets the level of the given node and, one deeper each time, of all its descendants.
     */
    public static void initTreeLevel(OrganizationGroupTreeTO tree, int level) {
        tree.treeLvl = level;
        if (tree.children != null) {
            for (OrganizationGroupTreeTO child : tree.children) {
                initTreeLevel(child, level + 1);
            }
        }
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<OrganizationGroupTreeTO> getChildren() {
        return children;
    }

    public void setChildren(List<OrganizationGroupTreeTO> children) {
        this.children = children;
    }

    public int getTreeLvl() {
        return treeLvl;
    }
}
