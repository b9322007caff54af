/*
 * Routes PTZ gestures made on a video SurfaceView to camera web-service calls. A single shared
 * instance is bound to a surface and camera by addPTZGestureDetector, which installs a touch
 * listener feeding a PTZGestureDetector. The detector calls back the center, pan-tilt and zoom
 * methods, each of which starts a CameraWSAsyncTasks request that reports to onPTZCommandExecuted.
 * The video size must be set through the setters before a center tap is mapped. The class also
 * owns the preference that decides whether the gesture showcase screen opens.
 */
package com.tellelin.android.ptz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;

public class PTZManager implements OnPTZGestureListener, PTZServiceListener {

    private static final String TAG_LOGS = PTZManager.class.getSimpleName();

    private static PTZManager instance = null;

    private CameraTO crtCamera;
    private UserManager userManager;

    private PTZGestureDetector ptzGestureDetector;

    private SurfaceView surfaceView;

    private int videoWidth;
    private int videoHeight;

    private PTZManager() {
    }

    /**
     * Lazily creates the one instance; the UserManager is fetched only on the first call, so
     * contexts passed later are ignored.
     */
    public static PTZManager getInstance(Context context) {
        if (PTZManager.instance == null) {
            PTZManager.instance = new PTZManager();
            PTZManager.instance.userManager = UserManager.getInstance(context);
        }
        return PTZManager.instance;
    }

    public void addPTZGestureDetector(final Context context, final SurfaceView surfaceView, final CameraTO crtCamera) {
        this.surfaceView = surfaceView;
        this.crtCamera = crtCamera;

        this.ptzGestureDetector = new PTZGestureDetector(context.getApplicationContext(), this, surfaceView);

        this.surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ptzGestureDetector.onTouchEvent(event);
                // Returns true so the surface consumes every touch event and keeps receiving the
                // rest of each gesture.
                return true;
            }
        });

        // The showcase opens from the given context each time a detector is attached while this
        // check passes.
        if (this.isDisplayShowcaseEnabled(context)) {
            Intent intent = new Intent(context, PTZGestureShowcaseActivity.class);
            context.startActivity(intent);
        }
    }

    public boolean isDisplayShowcaseEnabled(Context context) {
        // Live-viewer-only users get the showcase on every attach, whatever the stored flag says.
        if (userManager.isUserLiveViewerOnly()) {
            return true;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(Csts.PTZ_SHOWCASE_ENABLED_KEY, Csts.PTZ_SHOWCASE_ENABLED_DEFAULT);
    }

    @Override
    public void onPTZCenter(Context context, int x, int y) {
        // Maps the tapped point from surface to video pixels. A tap at x 540 on a surface 1080
        // wide gives a ratio of 2.0, so a 1920-wide video is sent as 960. A tap at 0 gives an
        // infinite ratio and a coordinate of 0.
        float ratioWidth = (float) this.surfaceView.getWidth() / x;
        float ratioHeight = (float) this.surfaceView.getHeight() / y;

        // The result is truncated to an int; a videoWidth or videoHeight still at 0 sends 0.
        int modifiedX = (int) (this.videoWidth / ratioWidth);
        int modifiedY = (int) (this.videoHeight / ratioHeight);

        (new CameraWSAsyncTasks(context)).panTiltMoveCenter(this.crtCamera.getCameraId(), modifiedX, modifiedY, this.videoWidth, this.videoHeight, this);
    }

    @Override
    public void onPTZCommandExecuted(boolean status) {
        if (!status) {
            Log.e(TAG_LOGS, "onPTZCommandExecuted failed");
        }
    }

    @Override
    public void onPTZPanTiltMove(Context context, int moveX, int moveY) {
        (new CameraWSAsyncTasks(context)).continuousPanTiltMove(this.crtCamera.getCameraId(), moveX, moveY, this);
    }

    @Override
    public void onPTZZoomMove(Context context, int zoom) {
        (new CameraWSAsyncTasks(context)).panTiltMoveZoom(this.crtCamera.getCameraId(), zoom, this);
    }

    /**
     * Needs a prior addPTZGestureDetector call, since surfaceView is set only there.
     */
    public void removePTZGestureDetector() {
        this.surfaceView.setOnTouchListener(null);
        this.ptzGestureDetector = null;
    }

    public void restoreDefaultSettings(Context context) {
        // Sets the flag to true rather than removing it, so the default constant is no longer
        // consulted afterward.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Csts.PTZ_SHOWCASE_ENABLED_KEY, true).apply();
    }

    public void setDisplayShowcaseEnabled(Context context, boolean status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Csts.PTZ_SHOWCASE_ENABLED_KEY, status).apply();
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }
}
