package com.tellelin.android.network.rest.parsers;

import com.tellelin.android.data.HeatmapIntervalsTO;

/**
 * Parses the heatmap web service's answer; null when it can't be read.
 */
public class HeatmapWSParsers {

    public static HeatmapIntervalsTO parseHeatmapIntervalsTOResponse(String json) {
        return DataParser.parseData(json, HeatmapIntervalsTO.class);
    }
}
