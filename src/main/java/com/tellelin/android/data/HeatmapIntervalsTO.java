package com.tellelin.android.data;

import java.util.List;

/**
 * Heatmap history intervals a camera offers.
 */
public class HeatmapIntervalsTO {
    private List<Long> intervalsInSeconds;

    public List<Long> getIntervalsInSeconds() {
        return intervalsInSeconds;
    }
}
