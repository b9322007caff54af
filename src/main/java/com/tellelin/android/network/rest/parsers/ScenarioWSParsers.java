package com.tellelin.android.network.rest.parsers;

import com.google.gson.reflect.TypeToken;
import com.tellelin.android.data.ScenarioTO;

import java.util.List;

/**
 * Parses the scenario web services' answers; each returns null when the answer can't be read.
 */
public class ScenarioWSParsers {

    public static ScenarioTO parseScenarioTOResponse(String json) {
        return DataParser.parseData(json, ScenarioTO.class);
    }

    public static List<ScenarioTO> parseListScenarioTOResponse(String json) {
        return DataParser.parseData(json, new TypeToken<List<ScenarioTO>>() {}.getType());
    }
}
