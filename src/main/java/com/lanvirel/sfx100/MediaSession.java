package com.lanvirel.sfx100;

import android.media.MediaFormat;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stream described by SDP: its tracks, keyed by media type ("video", "audio") in the order of
 * the description, and the decoder formats made from them.
 */
class MediaSession {

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final Map<String, MediaSubsession> subsessions = new LinkedHashMap<>();
    private boolean afdCreated;
    private boolean vfdCreated;
    private StreamInfo currentSI;
    private String selectedPayload;

    /**
     * @return the session, or null when the text holds no media section
     */
    static MediaSession parse(String sdp) {
        MediaSession session = new MediaSession();
        MediaSubsession current = null;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                // m=<media> <port> <proto> <fmt> ...
                String[] parts = line.substring(2).split(" ");
                int pt = -1;
                try {
                    pt = Integer.parseInt(parts[3]);
                } catch (RuntimeException ignored) {
                }
                current = new MediaSubsession(parts[0].toLowerCase(), pt);
                if (!session.subsessions.containsKey(current.getMediaType())) {
                    session.subsessions.put(current.getMediaType(), current);
                }
            } else if (line.startsWith("a=") && current != null) {
                current.getAttributes().parse(line.substring(2));
            }
        }
        return session.subsessions.isEmpty() ? null : session;
    }

    Map<String, MediaSubsession> getSubsessions() {
        return subsessions;
    }

    boolean checkAudio(int payloadType) {
        MediaSubsession audio = subsessions.get("audio");
        return audio != null && audio.getPayloadType() == payloadType;
    }

    void setSelectedPayload(String selectedPayload) {
        this.selectedPayload = selectedPayload;
    }

    boolean isAfdCreated() {
        return afdCreated;
    }

    boolean isVfdCreated() {
        return vfdCreated;
    }

    StreamInfo getCurrentSI() {
        return currentSI;
    }

    /**
     * The AAC decoder format: sample rate and channels from rtpmap, AudioSpecificConfig from the
     * fmtp config.
     */
    MediaFormat getAfd() {
        afdCreated = true;
        MediaSubsessionAttributes attributes = subsessions.get("audio").getAttributes();
        int rate = Integer.parseInt(attributes.getRtpMap().get("CLOCK"));
        int channels = Integer.parseInt(attributes.getRtpMap().get("CHANNELS"));
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
        String config = attributes.getFmtp().get("CONFIG");
        if (config != null) {
            byte[] csd = new byte[config.length() / 2];
            for (int i = 0; i < csd.length; i++) {
                csd[i] = (byte) Integer.parseInt(config.substring(2 * i, 2 * i + 2), 16);
            }
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
        }
        return format;
    }

    /**
     * The H.264 decoder format with SPS and PPS from sprop-parameter-sets. The size comes from
     * the SPS, else from the given values.
     *
     * @return the format, or null when the description carries no parameter sets
     */
    MediaFormat getVFD(int width, int height) {
        MediaSubsession video = subsessions.get("video");
        String sprop = video == null ? null : video.getAttributes().getFmtp().get("SPROP-PARAMETER-SETS");
        if (sprop == null) {
            return null;
        }
        String[] sets = sprop.split(",");
        byte[] sps = Base64.decode(sets[0], Base64.DEFAULT);
        byte[] pps = sets.length > 1 ? Base64.decode(sets[1], Base64.DEFAULT) : new byte[0];
        StreamInfo info = StreamInfo.fromSps(sps, video.getAttributes().getFrameRate());
        if (info.getWidth() > 0) {
            width = info.getWidth();
            height = info.getHeight();
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(sps)));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(pps)));
        if (info.getFrameRate() > 0) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(info.getFrameRate()));
        }
        currentSI = info;
        vfdCreated = true;
        return format;
    }

    private static byte[] withStartCode(byte[] nal) {
        byte[] out = new byte[START_CODE.length + nal.length];
        System.arraycopy(START_CODE, 0, out, 0, START_CODE.length);
        System.arraycopy(nal, 0, out, START_CODE.length, nal.length);
        return out;
    }
}
