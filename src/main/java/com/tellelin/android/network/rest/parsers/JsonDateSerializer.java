/*
 * Converts between Date and a JSON number of epoch milliseconds in both directions. DataParser
 * registers it for Date, so dates in answers are read this way.
 */
package com.tellelin.android.network.rest.parsers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Dates travel as epoch milliseconds, e.g. 1700000000000.
 */
public class JsonDateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getTime());
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // A string such as "1700000000000" is also accepted, since getAsLong parses it. "abc"
            // or an object fails and is wrapped as JsonParseException, which DataParser turns into
            // null.
            return new Date(json.getAsLong());
        } catch (RuntimeException e) {
            throw new JsonParseException("Not a date in milliseconds: " + json, e);
        }
    }
}
