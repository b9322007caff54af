package com.tellelin.android.network.rest.parsers;

import static org.junit.Assert.assertEquals;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import org.junit.Test;

import java.util.List;

public class CustomerWSParsersTest {

    @Test
    public void treeIsSortedOnEveryLevelAndEveryRootGetsLevels() {
        String json = "{\"status\":200,\"data\":["
                + "{\"organizationId\":2,\"name\":\"Beta\",\"type\":\"CUSTOMER\",\"children\":["
                + "{\"organizationId\":22,\"name\":\"Zulu\",\"type\":\"CUSTOMER_GROUP\"},"
                + "{\"organizationId\":21,\"name\":\"Echo\",\"type\":\"CUSTOMER_GROUP\",\"children\":["
                + "{\"organizationId\":211,\"name\":\"Site\",\"type\":\"CUSTOMER_SITE\"}]}]},"
                + "{\"organizationId\":1,\"name\":\"Alpha\",\"type\":\"CUSTOMER\",\"children\":["
                + "{\"organizationId\":11,\"name\":\"Yankee\",\"type\":\"CUSTOMER_GROUP\"}]}]}";

        List<OrganizationGroupTreeTO> roots = CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(json);

        assertEquals("Alpha(Yankee) Beta(Echo(Site) Zulu)", describe(roots));
        OrganizationGroupTreeTO echo = roots.get(1).getChildren().get(0);
        assertEquals(0, roots.get(1).getTreeLvl());
        assertEquals(1, echo.getTreeLvl());
        assertEquals(2, echo.getChildren().get(0).getTreeLvl());
        assertEquals(1, roots.get(0).getChildren().get(0).getTreeLvl());
    }

    private static String describe(List<OrganizationGroupTreeTO> nodes) {
        StringBuilder text = new StringBuilder();
        for (OrganizationGroupTreeTO node : nodes) {
            text.append(text.length() > 0 ? " " : "").append(node.getName());
            if (node.getChildren() != null) {
                text.append('(').append(describe(node.getChildren())).append(')');
            }
        }
        return text.toString();
    }
}
