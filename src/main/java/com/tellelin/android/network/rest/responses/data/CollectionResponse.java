package com.tellelin.android.network.rest.responses.data;

import java.util.Collection;

/**
 * Answer whose data is a collection of strings.
 */
public class CollectionResponse extends BaseResponse {
    private Collection<String> data;

    public Collection<String> getData() {
        return data;
    }
}
