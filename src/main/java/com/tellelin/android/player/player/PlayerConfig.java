package com.tellelin.android.player.player;

/**
 * Playback settings of one player: live or replay, LAN or not, and whether the WAN fallback is on.
 */
public class PlayerConfig {

    private boolean isLive;
    private boolean isLAN;
    private boolean useFallbackComType;

    public PlayerConfig(boolean isLive) {
        this.isLive = isLive;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setIsLive(boolean isLive) {
        this.isLive = isLive;
    }

    public boolean isLAN() {
        return isLAN;
    }

    public void setIsLAN(boolean isLAN) {
        this.isLAN = isLAN;
    }

    public boolean isUseFallbackComType() {
        return useFallbackComType;
    }

    public void setUseFallbackComType(boolean useFallbackComType) {
        this.useFallbackComType = useFallbackComType;
    }
}
