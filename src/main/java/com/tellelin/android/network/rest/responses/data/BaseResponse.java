/*
 * Status and message of the answer envelope; subclasses add a data field of the type they expect.
 */
package com.tellelin.android.network.rest.responses.data;

/**
 * Envelope of every server answer: {"status":200,"message":"OK","data":...}.
 */
public class BaseResponse {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
