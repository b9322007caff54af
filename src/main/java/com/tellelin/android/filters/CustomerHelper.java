package com.tellelin.android.filters;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for organization group trees.
 */
public class CustomerHelper {

    /**
     * Flattens the trees into display order: each node comes right before its children, which
     * keep their order. The nodes themselves, with their tree levels, are kept.
     */
    public static List<OrganizationGroupTreeTO> treeViewFlat(List<OrganizationGroupTreeTO> roots) {
        List<OrganizationGroupTreeTO> result = new ArrayList<>();
        if (roots != null) {
            for (OrganizationGroupTreeTO node : roots) {
                result.add(node);
                result.addAll(treeViewFlat(node.getChildren()));
            }
        }
        return result;
    }
}
