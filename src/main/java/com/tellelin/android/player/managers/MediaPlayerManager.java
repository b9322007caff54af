/*
 * Declares the operations of a media player backend. They cover loading a camera and its live
 * stream URL, creating a player on a SurfaceHolder from streaming parameters, and play, pause,
 * stop and release. The rest track live versus timeline position, the LAN and
 * fallback-communication flags, orientation, and video frame rate, resolution and volume.
 */
package com.tellelin.android.player.managers;

import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;

import java.util.Date;

public interface MediaPlayerManager {
    boolean isLAN();

    boolean isLive();
    void setIsLive(boolean isLive);
    void setTimelineTime(Date timelineTime);
    long getPlayerTime();
    void contextPaused();

    void loadCamera(long cameraId);

    void getLiveStreamCamera(long cameraId, CameraURLType streamType, String sdkVersion);
    boolean createPlayer(SurfaceHolder surfaceHolder, StreamingParamsDTO streamingParamsDTO);
    /**
     * streamUrl may be null.
     */
    void playMediaPlayer(@Nullable String streamUrl);
    void pauseMediaPlayer(boolean isOffline);
    void stopMediaPlayer();
    void releasePlayer();
    void setAdjustVideo(boolean adjustVideo);
    boolean isMediaPlayerPlaying();
    boolean isMediaPlayerCreated();

    void setVideoFrameRate(int currentFrameRate);
    void setVideoResolution(String currentSize);
    void setPlayerVolume(int newIndex);

    boolean useFallbackComType();

    void setOrientation(int newConfigOrientation);

    void setIsLAN(boolean isLAN);
    void setPlayerTime(long time);
}
