/*
 * Process-wide singleton that builds PlayerManager instances bound to the Context stored on the
 * first getInstance call, each with a PlayerConfig from the caller's isLive flag.
 */
package com.tellelin.android.player.managers;

import android.content.Context;
import android.view.SurfaceHolder;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.player.PlayerConfig;

public class VideoPlayerManager {
    private static final String TAG = "VideoPlayerManager";
    private static VideoPlayerManager instance;

    private Context context;

    private VideoPlayerManager(Context context) {
    }

    /**
     * The Context is stored only when the instance is first created; later calls ignore their
     * argument.
     */
    public static VideoPlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoPlayerManager(context);
            instance.context = context;
        }

        return instance;
    }

    /**
     * The returned manager already holds the surface and params, so the caller can go straight to
     * playMediaPlayer.
     */
    public PlayerManager createPlayer(PlayerFragment playerFragment, SurfaceHolder holder, StreamingParamsDTO params, boolean isLive) {
            PlayerManager playerManager = new PlayerManager(context, new PlayerConfig(isLive), playerFragment);
            if (playerManager.createPlayer(holder, params)) {
                return playerManager;
            }
        return null;
    }
}
