package com.tellelin.android.player.managers;

import android.content.Context;

/**
 * Process-wide singleton that mutes and unmutes the current player. It touches no view, so it may
 * be called from any thread.
 */
public class VPAudioManager {

    private static VPAudioManager instance;

    private MediaPlayerManager player;

    private boolean muted;

    private VPAudioManager() {
    }

    public static VPAudioManager getInstance(Context context) {
        if (instance == null) {
            instance = new VPAudioManager();
        }
        return instance;
    }

    /**
     * The player whose volume is driven; null when none plays. Its volume is set to the current
     * mute state at once.
     */
    public void setPlayer(MediaPlayerManager player) {
        this.player = player;
        applyVolume();
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMutePlayer(boolean mute) {
        muted = mute;
        applyVolume();
    }

    private void applyVolume() {
        MediaPlayerManager crtPlayer = player;
        if (crtPlayer != null) {
            crtPlayer.setPlayerVolume(muted ? 0 : 1);
        }
    }
}
