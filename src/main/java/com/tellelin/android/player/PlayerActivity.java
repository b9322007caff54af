/*
 * Hosts the PlayerFragment declared in the activity_player layout and uses the launching intent's
 * extras to start its player in one of three modes: live camera, recorded clip or event replay. A
 * missing media type ends the activity at once, and the loading indicator is hidden only when a
 * player was actually initialized. The activity also serves as the fragment's
 * PlayerFragmentListener: it toggles immersive fullscreen by orientation, shows OK alerts and
 * reports the memory-released result. The player is released on back press and on detach from the
 * window.
 */
package com.tellelin.android.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.notifications.VPMessagingService;
import com.tellelin.android.ui.OkAlert;

public class PlayerActivity extends AppCompatActivity implements PlayerFragmentListener {

    /* Log tags */
    private static final String TAGS_LOG = PlayerActivity.class.getSimpleName();

    /* Public identifiers for PlayerFragment usage */
    public static final String BUNDLE_TAG_MEDIATYPE = "BUNDLE_TAG_MEDIATYPE";
    /**
     * Intent extra key for a serialized CameraTO. Its string value differs from the constant's
     * name, so senders and readers must both use the constant rather than a literal.
     */
    public static final String BUNDLE_TAG_CAMERA = "BUNDLE_TAG_CAMERADTO";
    public static final String BUNDLE_TAG_CAMERA_ID = "BUNDLE_TAG_CAMERA_ID";
    public static final String BUNDLE_TAG_RECORDDTO = "BUNDLE_TAG_RECORDDTO";
    public static final String BUNDLE_TAG_EVENTDTO = "BUNDLE_TAG_EVENTDTO";

    /* Date when event has started (event replay mode)*/
    private long eventDateMillis = -1;

    @Override
    public void modeFullScreen() {
        // Below KitKat the method does nothing. From KitKat on, landscape hides the system bars in
        // sticky immersive mode and any other orientation shows them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d(TAGS_LOG, "Change UI FLAG to fullscreen immersive mode");

                // sticky immersive fullscreen
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            else {
                Log.d(TAGS_LOG, "Change UI FLAG to default");

                // default UI: the system bars are shown
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment is looked up by its layout id and may be null, so release is skipped in
        // that case.
        PlayerFragment playerFragm = (PlayerFragment) getFragmentManager().findFragmentById(R.id.playerFragment);

        // release the player
        if (playerFragm != null) {
            playerFragm.releasePlayer();
        }

        // finish() is called instead of the default back handling, after the player has been
        // released.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAGS_LOG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        PlayerFragment playerFragm = (PlayerFragment) getFragmentManager()
                .findFragmentById(R.id.playerFragment);
        // The surface is resized before the new orientation is passed on, so the fragment can
        // switch its own layout to or from fullscreen.
        playerFragm.resizeSurfaceView();

        // on change layout to fullscreen
        playerFragm.setOrientation(newConfig.orientation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAGS_LOG, "onCreate");

        super.onCreate(savedInstanceState);
        // The layout must be set first, because the fragment fetched later by R.id.playerFragment
        // comes from this layout.
        setContentView(R.layout.activity_player);
        View loadingIndicator = findViewById(R.id.playeractivity_loadingIndicator);

        // Get params from calling activity
        Intent sourceIntent = getIntent();
        // This extra is optional. When it is absent, eventDateMillis stays -1, which the EVENT branch treats as no date.
        if (sourceIntent.getExtras().containsKey(VPMessagingService.EVENT_DATE_MS)) {
            eventDateMillis = sourceIntent.getExtras().getLong(VPMessagingService.EVENT_DATE_MS);
        }

        Csts.MediaType mediaType = (Csts.MediaType) sourceIntent.getSerializableExtra(BUNDLE_TAG_MEDIATYPE);
        // With no media type no mode can be chosen, so the activity finishes and returns before
        // touching the fragment.
        if(mediaType == null) {
            Log.e(TAGS_LOG, "finish playerActivity because mediaType or user was null!");
            finish();
            return;
        }

        PlayerFragment playerFragm = (PlayerFragment) getFragmentManager().findFragmentById(R.id.playerFragment);

        // For CAMERA a full CameraTO is preferred over a bare id, and -1 marks an absent id. If
        // neither is present the player is not initialized and the loading indicator stays
        // visible.
        if (mediaType.equals(Csts.MediaType.CAMERA)) {
            CameraTO currentCamera = (CameraTO) sourceIntent.getSerializableExtra(BUNDLE_TAG_CAMERA);
            long currentCameraId = sourceIntent.getLongExtra(BUNDLE_TAG_CAMERA_ID, -1L);

            // initialize the player with the right camera
            if (currentCamera != null) {
                playerFragm.initializePlayer(currentCamera);
                loadingIndicator.setVisibility(View.GONE);
            } else if(currentCameraId != -1) {
                playerFragm.initializePlayer(currentCameraId);
                loadingIndicator.setVisibility(View.GONE);
            }
        }
        else if (mediaType.equals(Csts.MediaType.RECORD)) {
            RecordTO currentRecord = (RecordTO) sourceIntent.getSerializableExtra(BUNDLE_TAG_RECORDDTO);

            // initialize the player with the right record
            if (currentRecord != null) {
                playerFragm.initializePlayer(currentRecord);
                loadingIndicator.setVisibility(View.GONE);
            }
        }
        else if (mediaType.equals((Csts.MediaType.EVENT))) {
            // Event replay needs both a camera id and a start date. For example, with id 42 but no
            // EVENT_DATE_MS extra, eventDateMillis is still -1, so nothing is initialized.
            long currentCameraId = sourceIntent.getLongExtra(BUNDLE_TAG_CAMERA_ID, -1L);

            if ((currentCameraId != -1) && (eventDateMillis >= 0)) {
                // initialize the player with the right event
                playerFragm.initializePlayer(currentCameraId, eventDateMillis);
                loadingIndicator.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAGS_LOG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d(TAGS_LOG, "onDetachedFromWindow");

        PlayerFragment playerFragm = (PlayerFragment) getFragmentManager().findFragmentById(R.id.playerFragment);
        if (playerFragm != null) {
            playerFragm.releasePlayer();
        }
        // The player is released before the superclass handles the detach.
        super.onDetachedFromWindow();
    }

    @Override
    public void onMemoryReleased() {
        Log.d(TAGS_LOG, "onMemoryReleased");
        // This only records the result code, which the calling activity receives once this
        // activity finishes.
        setResult(Csts.ACTIVITY_RESULT_MEMORY_RELEASED);
    }

    @Override
    protected void onPause() {
        Log.d(TAGS_LOG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAGS_LOG, "onResume");
        // Fullscreen is reapplied on every resume, so the bars are hidden again in landscape when
        // the activity returns to the foreground.
        super.onResume();

        // re-activate full screen//immersive mode
        modeFullScreen();
    }

    @Override
    protected void onStop() {
        Log.d(TAGS_LOG, "onStop");
        super.onStop();
    }

    /* PlayerFragmentListener methods */

    @Override
    public void showOkAlert(int messageId) {
        new OkAlert(this, messageId, false);
    }
}
