/*
 * Callback pair for a heatmap intervals request. Success carries intervals marked non-null;
 * failure carries no cause.
 */
package com.tellelin.android.network.rest.responses.listeners;

import android.support.annotation.NonNull;

import com.tellelin.android.data.HeatmapIntervalsTO;

/**
 * Listener of a heatmap intervals request.
 */
public interface GetHeatmapIntervalsWSListener {

    void onGetHeatmapIntervalsSuccesfully(@NonNull HeatmapIntervalsTO intervals);

    void onGetHeatmapIntervalsFailure();
}
