package com.tellelin.android.network.rest.parsers;

import com.google.gson.Gson;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.OrganizationTO;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.network.rest.responses.data.ListOrganizationGroupsTreeTOResponse;
import com.tellelin.android.network.rest.responses.data.ListOrganizationsTOResponse;
import com.tellelin.android.network.rest.responses.data.ListScenarioTOResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CustomerWSParsers class is a JUST A JOB LIKE ROBOT. It only parse what he receives.
 */
public class CustomerWSParsers {

    /**
     * Parse WS-response to retrieve the list of activable scenarios.
     *
     * @param json input JSON response
     * @return list of activable scenarios
     */
    public static List<ScenarioTO> parseGetActivableScenariosResponse(String json) {
        // The JSON must be non-empty: Gson returns null for empty input and getData() would then
        // be called on null.
        return new Gson().fromJson(json, ListScenarioTOResponse.class).getData();
    }

    /**
     * Parse WS-response to retrieve the list of tree organization group.
     *
     * @param json input JSON response
     * @return list of organization groups
     */
    public static List<OrganizationGroupTreeTO> parseGetOrganizationGroupsTreeTOResponse(String json) {
        List<OrganizationGroupTreeTO> originalList = new Gson().fromJson(json, ListOrganizationGroupsTreeTOResponse.class).getData();
        if (originalList != null) {
            // Tree levels are set from each root, starting at 0; sort() keeps the same node
            // objects, so these levels survive the rebuild.
            for (OrganizationGroupTreeTO root : originalList) {
                OrganizationGroupTreeTO.initTreeLevel(root, 0);
            }
        }
        // A null data list is passed through and comes back as null.
        return sort(originalList);
    }

    /**
     * Parse WS-response to retrieve the list of organizations.
     *
     * @param json input JSON response
     * @return list of organizations
     */
    public static List<OrganizationTO> parseGetOrganizationTOResponse(String json) {
        ListOrganizationsTOResponse response = new Gson().fromJson(json, ListOrganizationsTOResponse.class);
        return response.getData();
    }

    /**
     * Flattens the given trees, sorts all groups by name and rebuilds the hierarchy so that each level is in alphabetical order.
     */
    public static List<OrganizationGroupTreeTO> sort(List<OrganizationGroupTreeTO> trees) {
        if(trees == null){
            return null;
        }

        final List<OrganizationGroupTreeTO> sortedTrees = new ArrayList<>();
        // unwrap fills sortedTrees with every node breadth-first and maps each node to its parent,
        // or to null for a root.
        final Map<OrganizationGroupTreeTO, OrganizationGroupTreeTO> tree2parent = unwrap(trees, sortedTrees);

        // sort by alphabetical order
        sortGroups(sortedTrees);

        // prepare children for new sorting
        for (OrganizationGroupTreeTO tree : sortedTrees) {
            // Children can be cleared because the parent links are already held in tree2parent.
            tree.setChildren(null);
        }

        // build new sorted trees
        List<OrganizationGroupTreeTO> newSortedTrees = new ArrayList<>();

        // Walking the globally sorted list appends children in name order, so every level comes
        // out sorted. Example: roots "B" and "A", with "A" having children "z" and "y", give [A(y,
        // z), B].
        for (OrganizationGroupTreeTO tree : sortedTrees) {

            final OrganizationGroupTreeTO parentDetails = tree2parent.get(tree);

            // add child to its parent
            if (parentDetails != null) {
                List<OrganizationGroupTreeTO> children = parentDetails.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    parentDetails.setChildren(children);
                }
                children.add(tree);
            } else {
                newSortedTrees.add(tree);
            }
        }

        return newSortedTrees;
    }

    /**
     * Sort a list of groups by their name.
     *
     * @param groupTOs list to sort
     */
    private static void sortGroups(List<OrganizationGroupTreeTO> groupTOs) {
        // display them ordered by label
        Collections.sort(groupTOs, new Comparator<OrganizationGroupTreeTO>() {

            // String.compareTo is case-sensitive, so "Zurich" sorts before "annecy", and a null
            // name throws.
            @Override
            public int compare(OrganizationGroupTreeTO lhs, OrganizationGroupTreeTO rhs) {
                // FIXME how to keep Français <--> français
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    private static Map<OrganizationGroupTreeTO, OrganizationGroupTreeTO> unwrap(List<OrganizationGroupTreeTO> trees, List<OrganizationGroupTreeTO> sortedTrees) {
        final Map<OrganizationGroupTreeTO, OrganizationGroupTreeTO> tree2parent = new HashMap<>();

        final List<OrganizationGroupTreeTO> treesToProcess = new ArrayList<>();
        treesToProcess.addAll(trees);

        while (!treesToProcess.isEmpty()) {
            // Taking from the head and appending children to the tail makes this a breadth-first
            // walk.
            OrganizationGroupTreeTO processedTree = treesToProcess.remove(0);

            // A child is mapped to its parent before it is dequeued, so this check only gives
            // roots their null parent.
            if (!tree2parent.containsKey(processedTree)) {
                tree2parent.put(processedTree, null);
            }
            sortedTrees.add(processedTree);

            final List<OrganizationGroupTreeTO> children = processedTree.getChildren();

            if (children != null) {
                for (OrganizationGroupTreeTO child : children) {
                    tree2parent.put(child, processedTree);
                    treesToProcess.add(child);
                }
            }
        }
        return tree2parent;
    }
}
