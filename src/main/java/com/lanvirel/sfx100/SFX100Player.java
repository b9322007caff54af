/*
 * Drives one stream at a time: startRTSP builds a fresh client and starts it on a daemon thread,
 * and the client's callbacks, arriving on its threads, move the state and create, feed and release
 * the decoders. Decoder use and teardown are serialised by synchronized methods, so finish cannot
 * release a codec in the middle of a frame. Per start, only the first end or failure gets through
 * finish, because later calls find STOPPED. Set the surface, resolution, frame rate and initRTSP
 * before startRTSP, since they are read when the client and decoders are made.
 */
package com.lanvirel.sfx100;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Plays an RTSP stream: a client (plain TCP on the LAN, tunnelled over HTTPS otherwise) feeds
 * H.264 to a MediaCodec decoder rendering on a Surface and AAC to a decoder playing through an
 * AudioTrack.
 * <p>
 * Listener calls come on the main thread, except playerMediaCodecError and playerStopped, which
 * come at once from the thread that ends the stream, so that a caller waiting for them is not
 * blocked. Once a stop is asked for or the stream has ended, calls still on their way are dropped
 * (the caller may have let the player go), but for the end or failure that ended it.
 */
public class SFX100Player implements ClientListener {

    private static final String TAG = "SFX100Player";
    /**
     * Ten milliseconds to wait for a free decoder input buffer; when none frees up, queue drops
     * that frame.
     */
    private static final long CODEC_TIMEOUT_US = 10000;

    /**
     * startRTSP sets STARTING, client callbacks or resumeRTSP set PLAYING and PAUSED, stopRTSP
     * sets STOPPING, and only finish sets STOPPED.
     */
    public enum Live555State {
        STOPPED,
        STARTING,
        PLAYING,
        PAUSED,
        STOPPING
    }

    public interface SFX100PlayerListener {
        void playerBuffering(boolean buffering);

        void playerEndReached();

        void playerError(int code);

        void playerMediaCodecError();

        void playerPaused();

        void playerPlaying();

        void playerStopped();

        void playerTick(long displayTime);
    }

    private final Context context;
    private final SFX100PlayerListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because client threads write it while posted callbacks read it on the main thread.
     */
    private volatile Live555State state = Live555State.STOPPED;
    private volatile boolean running;
    private ClientInterface client;
    private RTSPUrl url;
    private RTSPTime time;
    private boolean tunnelled;

    private Surface surface;
    /**
     * Fallback size from setVideoResolution, handed to the client at start; 0 when never set.
     */
    private int width;
    private int height;
    /**
     * The decoded picture size, first from the format and then from the decoder's output format.
     */
    private volatile int videoWidth;
    private volatile int videoHeight;
    /**
     * When above 0, overrides the stream's frame rate in the decoder format.
     */
    private int frameRate;
    private float volume = 1f;
    /**
     * -1 lets the first tick through even when it is 0.
     */
    private long lastTick = -1;
    /**
     * Set by the first rendered frame, which ends buffering; reset at each start.
     */
    private boolean rendered;

    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private AudioTrack audioTrack;
    /**
     * Shared by both decoders, which works because every method using it is synchronized on the
     * player.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public SFX100Player(Context context, SFX100PlayerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * @param resolution "WIDTHxHEIGHT", used when the stream does not tell its size; may be null
     */
    public void setVideoResolution(String resolution) {
        if (resolution == null) {
            return;
        }
        // For "1280X720" the lower-cased split gives width 1280 and height 720; with no 'x', the
        // width is still set, while the missing height throws, is only logged, and the old height
        // stays.
        String[] parts = resolution.toLowerCase().split("x");
        try {
            width = Integer.parseInt(parts[0].trim());
            height = Integer.parseInt(parts[1].trim());
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable resolution " + resolution);
        }
    }

    public void setVideoFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * @param tunnelled the stream is reached through an RTSP-over-HTTP tunnel
     * @param secure    the connection uses TLS
     */
    public void initRTSP(RTSPUrl url, RTSPTime time, boolean tunnelled, boolean secure) {
        this.url = url;
        this.time = time;
        // A secure connection always uses the tunnelled client.
        this.tunnelled = tunnelled || secure;
    }

    /**
     * Connects and plays on a thread of its own; a client is made for each start.
     */
    public void startRTSP() {
        // Only a stopped player starts; a call while starting, playing, paused or stopping is
        // ignored.
        if (url == null || state != Live555State.STOPPED) {
            return;
        }
        client = tunnelled ? new TunneledClientSSL() : new Client();
        client.setURL(url);
        client.setTime(time);
        client.setDelegate(this);
        client.setWidth(width);
        client.setHeight(height);
        // The state leaves STOPPED before the buffering post, so post does not drop it.
        state = Live555State.STARTING;
        running = true;
        rendered = false;
        lastTick = -1;
        post(() -> listener.playerBuffering(true));
        startThread(client::start, "SFX100-client");
    }

    /**
     * Stops the stream; playerStopped follows.
     */
    public void stopRTSP() {
        if (state == Live555State.STOPPED || state == Live555State.STOPPING) {
            return;
        }
        // Read before the state turns STOPPING, which hides PAUSED.
        boolean paused = state == Live555State.PAUSED;
        state = Live555State.STOPPING;
        // Captured so the stop thread acts on this stream's client even if a later start replaces
        // the field.
        final ClientInterface stopped = client;
        startThread(() -> {
            if (paused) {
                stopped.play(); // the read loop ends only when data comes
            }
            // When the client then reports clientStopped or clientFailed, the STOPPING state makes
            // them send playerStopped.
            stopped.stop();
        }, "SFX100-stop");
    }

    public void pauseRTSP() {
        // PAUSED is set only when the client reports clientPaused; until then the state stays
        // PLAYING.
        if (state == Live555State.PLAYING) {
            startThread(client::pause, "SFX100-pause");
        }
    }

    public void resumeRTSP() {
        if (state == Live555State.PAUSED) {
            startThread(() -> {
                client.play(); // a PLAY after a pause gets no callback from the client
                // Rechecked because a stop may have begun while PLAY was being sent.
                if (state == Live555State.PAUSED) {
                    state = Live555State.PLAYING;
                    post(listener::playerPlaying);
                }
            }, "SFX100-play");
        }
    }

    public Live555State getLive555State() {
        return state;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Synchronized with audio track creation and release, so the volume goes to the live track or
     * waits for the next one.
     */
    public synchronized void setVolume(float volume) {
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setVolume(volume);
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    private static void startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void post(Runnable runnable) {
        mainHandler.post(() -> {
            // The state is tested when the main thread runs the call, not when it is posted, so
            // calls queued before a stop are dropped.
            if (state != Live555State.STOPPING && state != Live555State.STOPPED) {
                runnable.run();
            }
        });
    }

    // ClientListener

    @Override
    public void clientStarted(int tag) {
        Log.d(TAG, "started");
    }

    @Override
    public void clientPlaying(int tag) {
        state = Live555State.PLAYING;
        post(listener::playerPlaying);
    }

    @Override
    public void clientPaused(int tag) {
        state = Live555State.PAUSED;
        post(listener::playerPaused);
    }

    @Override
    public void clientStopped(int tag) {
        // Read before finish sets STOPPED, to tell a requested stop from the stream ending by
        // itself.
        boolean asked = state == Live555State.STOPPING;
        if (!finish()) {
            return;
        }
        if (!asked) {
            // Posted on mainHandler directly because post would drop it now that the state is
            // STOPPED; playerStopped then follows at once on this thread.
            mainHandler.post(listener::playerEndReached);
        }
        listener.playerStopped();
    }

    @Override
    public void clientFailed(int code, int tag) {
        boolean asked = state == Live555State.STOPPING;
        if (!finish()) {
            return;
        }
        // After a requested stop the failure code is dropped and only playerStopped is sent;
        // otherwise only playerError is posted, with no playerStopped.
        if (asked) {
            listener.playerStopped();
        } else {
            mainHandler.post(() -> listener.playerError(code));
        }
    }

    /**
     * @return false when the stream had already ended
     */
    private synchronized boolean finish() {
        // A second end or failure finds STOPPED and is ignored, so each start reports its end
        // once.
        if (state == Live555State.STOPPED) {
            return false;
        }
        releaseCodecs();
        state = Live555State.STOPPED;
        running = false;
        return true;
    }

    @Override
    public void clientBuffering(boolean buffering, int tag) {
        post(() -> listener.playerBuffering(buffering));
    }

    @Override
    public void clientTick(long tick) {
        // Repeated ticks are not posted: the ticks 5, 5, 6 post 5 and 6.
        if (tick != lastTick) {
            lastTick = tick;
            post(() -> listener.playerTick(tick));
        }
    }

    @Override
    public synchronized void clientMediaFormatReady(MediaFormat format, StreamInfo info, int tag) {
        // Only the first format makes a decoder, and none is made once the stream has ended.
        if (videoCodec != null || state == Live555State.STOPPED) {
            return;
        }
        try {
            if (frameRate > 0) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            }
            // A format without width or height throws here and ends the stream through codecError.
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            videoCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            videoCodec.configure(format, surface, null, 0);
            videoCodec.start();
        } catch (Exception e) {
            codecError(e);
        }
    }

    @Override
    public synchronized void clientFrame(VideoFrameBuffer frame, boolean keyFrame) {
        if (videoCodec == null) {
            return; // nothing can be decoded before the format
        }
        try {
            // RTP video time runs at 90 kHz and is turned into microseconds: 180000 becomes 180000
            // * 1000000 / 90000 = 2000000 us; multiplying first keeps sub-tick precision.
            queue(videoCodec, frame.getData(), frame.getTimestamp() * 1000000L / 90000L,
                    keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            int index;
            // Drains every output ready now without waiting, rendering each to the surface.
            while ((index = videoCodec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index >= 0) {
                    videoCodec.releaseOutputBuffer(index, true);
                    if (!rendered) {
                        rendered = true;
                        // The first rendered frame ends the buffering shown since start.
                        post(() -> listener.playerBuffering(false));
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat output = videoCodec.getOutputFormat();
                    if (output.containsKey("crop-right") && output.containsKey("crop-bottom")) {
                        // Crop edges are inclusive: crop-left 0 and crop-right 1919 give a width
                        // of 1920.
                        videoWidth = output.getInteger("crop-right") - output.getInteger("crop-left") + 1;
                        videoHeight = output.getInteger("crop-bottom") - output.getInteger("crop-top") + 1;
                    } else if (output.containsKey(MediaFormat.KEY_WIDTH)) {
                        videoWidth = output.getInteger(MediaFormat.KEY_WIDTH);
                        videoHeight = output.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                }
            }
        } catch (Exception e) {
            codecError(e);
        }
    }

    @Override
    public synchronized void clientAudioMediaFormatReady(MediaFormat format, int tag) {
        if (audioCodec != null || state == Live555State.STOPPED) {
            return;
        }
        try {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // One channel plays mono; any other count plays stereo.
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                    ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int size = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096) * 2, AudioTrack.MODE_STREAM);
            audioTrack.setVolume(volume);
            audioTrack.play();
            audioCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            audioCodec.configure(format, null, null, 0);
            audioCodec.start();
        } catch (Exception e) {
            // An audio failure only drops the audio; video goes on.
            Log.e(TAG, "No audio decoder", e);
            releaseAudio();
        }
    }

    @Override
    public synchronized void clientAudioFrame(AudioFrameBuffer frame) {
        if (audioCodec == null) {
            return;
        }
        try {
            queue(audioCodec, frame.getData(), frame.getTimestamp(), 0);
            int index;
            while ((index = audioCodec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index >= 0) {
                    ByteBuffer output = audioCodec.getOutputBuffer(index);
                    // Copies the decoded PCM from the offset and size the codec reported.
                    byte[] pcm = new byte[bufferInfo.size];
                    output.position(bufferInfo.offset);
                    output.get(pcm);
                    audioTrack.write(pcm, 0, pcm.length);
                    audioCodec.releaseOutputBuffer(index, false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Audio decoding failed", e);
            releaseAudio();
        }
    }

    private static void queue(MediaCodec codec, byte[] data, long presentationUs, int flags) {
        int index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            // Data larger than the input buffer throws on put, which the callers treat as a
            // decoding failure.
            input.clear();
            input.put(data);
            codec.queueInputBuffer(index, 0, data.length, presentationUs, flags);
        }
    }

    private void codecError(Exception e) {
        Log.e(TAG, "Video decoding failed", e);
        releaseVideo();
        // Reported before stopRTSP starts a stop; stopRTSP does nothing when a stop is already
        // under way.
        listener.playerMediaCodecError();
        stopRTSP();
    }

    private synchronized void releaseCodecs() {
        releaseVideo();
        releaseAudio();
    }

    private void releaseVideo() {
        if (videoCodec != null) {
            // A decoder that fails to stop or release is logged and still dropped.
            try {
                videoCodec.stop();
                videoCodec.release();
            } catch (Exception e) {
                Log.w(TAG, "Releasing the video decoder", e);
            }
            videoCodec = null;
        }
    }

    private void releaseAudio() {
        try {
            if (audioCodec != null) {
                audioCodec.stop();
                audioCodec.release();
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
        } catch (Exception e) {
            Log.w(TAG, "Releasing the audio", e);
        }
        // Both fields are cleared even when stopping failed, so clientAudioFrame ignores later
        // audio.
        audioCodec = null;
        audioTrack = null;
    }
}
