package com.tellelin.android.network.rest.responses.data;

/**
 * Body of an error answer.
 */
public class ErrorResponse extends BaseResponse {
    private String developerMessage;

    public String getDeveloperMessage() {
        return developerMessage;
    }
}
