package com.tellelin.android.network.rest.parsers;

import com.tellelin.android.data.UserTO;

/**
 * Parses the user profile web service's answer; null when it can't be read.
 */
public class UserWSParsers {

    public static UserTO parseUserTOResponse(String json) {
        return DataParser.parseData(json, UserTO.class);
    }
}
