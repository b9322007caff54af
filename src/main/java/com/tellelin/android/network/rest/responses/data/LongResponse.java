package com.tellelin.android.network.rest.responses.data;

/**
 * Answer whose data is a Long.
 */
public class LongResponse extends BaseResponse {
    private Long data;

    public Long getData() {
        return data;
    }
}
