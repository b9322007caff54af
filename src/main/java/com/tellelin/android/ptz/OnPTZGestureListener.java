package com.tellelin.android.ptz;

import android.content.Context;

/**
 * PTZ commands recognised by {@link PTZGestureDetector}.
 */
public interface OnPTZGestureListener {

    /**
     * Double tap at (x, y), in pixels of the video surface.
     */
    void onPTZCenter(Context context, int x, int y);

    /**
     * Continuous pan/tilt at the given signed speeds; 0, 0 stops it.
     */
    void onPTZPanTiltMove(Context context, int moveX, int moveY);

    /**
     * Continuous zoom at the given signed speed (positive zooms in); 0 stops it.
     */
    void onPTZZoomMove(Context context, int zoom);
}
