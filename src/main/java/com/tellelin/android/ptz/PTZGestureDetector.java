package com.tellelin.android.ptz;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

/**
 * Turns touches on the video into PTZ commands: a double tap centres on the tapped point, a
 * one-finger swipe pans and tilts, a spread zooms in and a pinch zooms out. Moves are continuous:
 * a signed speed is sent while the gesture runs (again only when it changes) and 0 when it ends.
 */
public class PTZGestureDetector extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    /** Highest speed sent, reached when the finger has crossed half of the view. */
    static final int MAX_SPEED = 100;
    /** Speeds are sent in steps of this size so that small finger moves send no new command. */
    private static final int SPEED_STEP = 20;
    static final int ZOOM_SPEED = 50;

    private final Context context;
    private final OnPTZGestureListener listener;
    private final SurfaceView view;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    private boolean panTiltMoving;
    private int panSpeed;
    private int tiltSpeed;
    private int zoomSpeed;

    public PTZGestureDetector(Context context, OnPTZGestureListener listener, SurfaceView view) {
        this.context = context;
        this.listener = listener;
        this.view = view;
        this.gestureDetector = new GestureDetector(context, this);
        this.scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && panTiltMoving) {
            panTiltMoving = false;
            panSpeed = 0;
            tiltSpeed = 0;
            listener.onPTZPanTiltMove(context, 0, 0);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onPTZCenter(context, (int) e.getX(), (int) e.getY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
        if (start == null || current.getPointerCount() > 1) {
            return false;
        }
        // finger to the right pans right, finger up tilts up
        int pan = speed(current.getX() - start.getX(), view.getWidth());
        int tilt = speed(start.getY() - current.getY(), view.getHeight());
        if (pan != panSpeed || tilt != tiltSpeed) {
            panSpeed = pan;
            tiltSpeed = tilt;
            panTiltMoving = true;
            listener.onPTZPanTiltMove(context, pan, tilt);
        }
        return true;
    }

    /**
     * Distance as a share of half the view size, in steps, e.g. 150 px on a 1000 px view gives 20.
     */
    static int speed(float distance, int size) {
        if (size <= 0) {
            return 0;
        }
        int speed = (int) (distance * 2 * MAX_SPEED / size) / SPEED_STEP * SPEED_STEP;
        return Math.max(-MAX_SPEED, Math.min(MAX_SPEED, speed));
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        zoomSpeed = 0;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // the factor is measured from the last accepted event; small changes are let add up
        float factor = detector.getScaleFactor();
        if (factor > 0.95f && factor < 1.05f) {
            return false;
        }
        int zoom = factor > 1f ? ZOOM_SPEED : -ZOOM_SPEED;
        if (zoom != zoomSpeed) {
            zoomSpeed = zoom;
            listener.onPTZZoomMove(context, zoom);
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (zoomSpeed != 0) {
            zoomSpeed = 0;
            listener.onPTZZoomMove(context, 0);
        }
    }
}
