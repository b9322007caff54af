/*
 * Success hands over the overlay; failure carries no error detail.
 */
package com.tellelin.android.network.rest.responses.listeners;

import com.tellelin.android.data.OverlayTO;

/**
 * Listener of an overlay request.
 */
public interface OverlayWSListener {

    void onGetOverlaySuccesfully(OverlayTO overlay);

    void onGetOverlayFailure();
}
