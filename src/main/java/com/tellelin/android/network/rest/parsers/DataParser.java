package com.tellelin.android.network.rest.parsers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads the "data" member of a server answer's envelope {"status":..,"message":..,"data":..}.
 */
public class DataParser {
    private static final String TAG = DataParser.class.getSimpleName();
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new JsonDateSerializer()).create();

    /**
     * @return the data as the given type, or null when the answer has none or can't be read
     */
    public static <T> T parseData(String json, Type type) {
        try {
            JsonElement data = JsonParser.parseString(json).getAsJsonObject().get("data");
            return data == null || data.isJsonNull() ? null : gson.<T>fromJson(data, type);
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to parse the response", e);
            return null;
        }
    }
}
