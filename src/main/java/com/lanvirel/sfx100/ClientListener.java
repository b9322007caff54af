package com.lanvirel.sfx100;

import android.media.MediaFormat;

/**
 * Callbacks sent by a client to its owner.
 */
public interface ClientListener {

    void clientStarted(int tag);

    void clientPlaying(int tag);

    void clientPaused(int tag);

    void clientStopped(int tag);

    /**
     * @param code 401 refused credentials, 500 I/O or protocol error, 1000 no media session,
     *             1002 socket could not be opened
     */
    void clientFailed(int code, int tag);

    void clientFrame(VideoFrameBuffer frame, boolean keyFrame);

    void clientTick(long tick);

    void clientBuffering(boolean buffering, int tag);

    void clientMediaFormatReady(MediaFormat format, StreamInfo info, int tag);

    void clientAudioMediaFormatReady(MediaFormat format, int tag);

    void clientAudioFrame(AudioFrameBuffer frame);
}
