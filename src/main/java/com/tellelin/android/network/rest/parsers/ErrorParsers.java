/*
 * Parses a JSON error body into an ErrorResponse with Gson and logs its status, message and
 * developer message, logging a warning instead for a null or empty body and catching malformed
 * JSON rather than passing the exception to the caller.
 */
package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tellelin.android.network.rest.responses.data.ErrorResponse;

/**
 * The ErrorParsers class is a robot: he simply parses json.
 */
public class ErrorParsers {
    private static final String TAG = ErrorParsers.class.getSimpleName();

    /**
     * Parse WS-response to check if an error already exists.
     *
     * @param json the JSON result
     */
    public static void parseError(String json) {
        if (json != null && !json.isEmpty()) {
            ErrorResponse error;

            try {
                error = new Gson().fromJson(json, ErrorResponse.class);

                // Gson returns null for some inputs, such as the JSON literal null, so this check
                // keeps the getters below from being called on a null reference.
                if (error != null) {
                    Log.e(TAG, "Error Status code : " + error.getStatus());
                    Log.e(TAG, "Error Message : " + error.getMessage());
                    Log.e(TAG, "Error Developer message : " + error.getDeveloperMessage());
                } else {
                    Log.e(TAG, "Unable to parse the error response.");
                }
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "Unable to parse the error response", e);
            }
        } else {
            Log.w(TAG, "Unable to parse the error response. JSON is null or empty");
        }
    }
}
