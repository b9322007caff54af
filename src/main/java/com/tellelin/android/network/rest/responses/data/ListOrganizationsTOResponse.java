package com.tellelin.android.network.rest.responses.data;

import com.tellelin.android.data.OrganizationTO;

import java.util.List;

/**
 * Answer whose data is a list of OrganizationTO.
 */
public class ListOrganizationsTOResponse extends BaseResponse {
    private List<OrganizationTO> data;

    public List<OrganizationTO> getData() {
        return data;
    }
}
