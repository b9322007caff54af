package com.tellelin.android.exceptions;

/**
 * Thrown when the server answers a REST call with a non-2xx status. Carries the answer's body,
 * which may be null or empty.
 */
public class VPRestCallException extends Exception {
    private final int statusCode;
    private final String jsonData;

    public VPRestCallException(int statusCode, String jsonData) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
        this.jsonData = jsonData;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getJsonData() {
        return jsonData;
    }
}
