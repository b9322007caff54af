package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.List;

/**
 * Answer whose data is a list of OrganizationGroupTreeTO.
 */
public class ListOrganizationGroupsTreeTOResponse extends BaseResponse {
    private List<OrganizationGroupTreeTO> data;

    public List<OrganizationGroupTreeTO> getData() {
        return data;
    }
}
