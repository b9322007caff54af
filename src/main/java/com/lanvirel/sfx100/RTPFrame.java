/*
 * Turns parsed RTP packets into media units for a listener. processRTP takes each packet's
 * payload: for the audio payload type it strips the AU header section and passes the rest on as
 * one audio unit, and for video it handles single NAL units, STAP-A aggregates and FU-A/FU-B
 * fragments. Fragments build up in nalFragment across calls until the end flag arrives, so packets
 * must be fed in order. The session and delegate must be set before processRTP, because the
 * session decides audio versus video, supplies fmtp values and builds the MediaFormat objects
 * reported before frames.
 */
package com.lanvirel.sfx100;

import android.media.MediaFormat;

import java.io.EOFException;

import okio.Buffer;

/**
 * Message passing between the RTP layer and the NALU layer
 * Also handle the NALU spliting
 */
class RTPFrame {

    private int width;
    private int height;
    /**
     * Holds the NAL unit being rebuilt from FU packets between calls; it is null before a start
     * fragment and after the finished unit is delivered.
     */
    private NALU nalFragment;
    private MediaSession session;

    public RTPFrame() {
    }

    public int getHeight() {
        return this.height;
    }

    public MediaSession getSession() {
        return this.session;
    }

    public int getWidth() {
        return this.width;
    }

    public void processRTP(RTP p) throws EOFException {
        int limit = 0;

        if (p.getPayload() == null) {
            return;
        }

        Buffer data = p.getPayload();


        if (this.session.checkAudio(p.getPayloadType())) {
            MediaSubsessionAttributes attributes = this.session.getSubsessions().get("audio").getAttributes();
            // All three keys must be in the audio fmtp map, because parseInt rejects a null value.
            int sizeLength = Integer.parseInt(attributes.getFmtp().get("SIZELENGTH"));
            int indexLength = Integer.parseInt(attributes.getFmtp().get("INDEXLENGTH"));
            int indexDeltaLength = Integer.parseInt(attributes.getFmtp().get("INDEXDELTALENGTH"));
            if (data.size() < 3) {
                return;
            }

            //AU headers are only present when sizelength is set
            if (sizeLength > 0) {
                int headerLength = 0;
                byte[] b = new byte[2];
                // Read the AU-headers-length field (16bits)
                b[0] = data.readByte();
                b[1] = data.readByte();
                // The two bytes form a big-endian 16-bit count of header bits, e.g. 0x00 0x10 is
                // 16 bits.
                headerLength = b[0] & 0xff;
                headerLength = headerLength << 8;
                headerLength |= b[1] & 0xff;
                // Convert bits -> bytes (round up)
                headerLength = (headerLength + 7) / 8;
                //Check if we can read the AU headers (AU Header Section)
                if (data.size() < headerLength) {
                    return;
                }


                //Payload start after 2 bytes header length + AU headers section.
                data.skip(headerLength);
            } else {
                //No AU header section, payload starts right away
                data.skip(limit);
            }


            // All bytes left after the header section become a single audio unit.
            AudioNALU audioNalu = new AudioNALU(data.readByteArray());

            audioNalu.setTimestamp(p.getTimestamp());

            audioNalu.setSession(this.session);
            // The audio format is reported before the audio unit whenever the session says it has
            // not been created yet.
            if (!this.session.isAfdCreated()) {
                MediaFormat format = this.session.getAfd();
                this.delegate.audioMediaFormatReady(format);

            }
            this.delegate.newAudioNALUnit(audioNalu.getSampleBuffer(), audioNalu.getTimestamp());

        } else {
            if (data.size() < 1) {
                return;
            }

            //Get NALU type
            int type = data.getByte(0) & 0xff;
            // The forbidden bit and NRI stay in their top-bit positions, so adding a 5-bit type
            // later forms a full header byte.
            int nri = (type & 0xe0); //forbidden bit + NRI
            type = type & 0x1f; //NAL unit type

            boolean stap = (type == STAP_A); //STAP-A: after its header byte, each unit behind a 16bits size
            // Types 1 to 23 are single NAL units; type 24 is unpacked one unit at a time in the
            // loop below.
            if (((type <= 23) && (type > 0)) || stap) //Single NALU, or each unit of a STAP-A
            {
                if (stap) {
                    data.skip(1);
                }
                do {
                    Buffer unit = data;
                    if (stap) {
                        unit = new Buffer();
                        // Each aggregated unit follows its 16-bit size; a size of 0x0005 moves the
                        // next 5 bytes into unit, whose own first byte gives its NRI and type.
                        data.read(unit, data.readShort() & 0xffff);
                        nri = (unit.getByte(0) & 0xe0);
                        type = unit.getByte(0) & 0x1f;
                    }
                    //SPS/PPS are not passed on as frames
                    if (type != 7 && type != 8) {
                        NALU nal = new NALU(unit.readByteArray(), 0, false);
                        nal.setNri(nri);
                        nal.setType(type);
                        nal.setTimestamp(p.getTimestamp());
                        nal.setTick(p.getTick());
                        nal.setSession(this.session);
                        this.delegate.newNALUnit(nal.getSampleBuffer(), nal.isKeyFrame(), nal.getTimestamp());
                    }
                } while (stap && data.size() > 2);
                data.clear();
            } else if ((type == FU_A) || (type == FU_B)) {
                // FU-A needs its indicator and header (2 bytes); FU-B adds a 16-bit decoding order
                // number, hence 4.
                if (data.size() < (type == FU_B ? 4 : 2)) {
                    return;
                }

                //Get Fragmentation Unit header
                int fuHeader = data.getByte(1) & 0xff;
                // The start flag is bit 7, the end flag bit 6 and the original NAL type the low 5
                // bits; 0x85 is a start fragment of type 5.
                int fuStart = (fuHeader & 0x80) >> 7;
                int fuEnd = (fuHeader & 0x40) >> 6;
                int fuType = (fuHeader & 0x1F);

                //Skip FU indicator + FU header (FU-B also carries a 16bits DON)
                data.skip(type == FU_B ? 4 : 2);

                //Start
                if (fuStart == 1) {
                    //Rebuild the NAL header from the NRI and the original type
                    this.nalFragment = new NALU(data.readByteArray(), nri + fuType, true);
                    this.nalFragment.setNri(nri);
                    this.nalFragment.setType(fuType);
                    this.nalFragment.setTimestamp(p.getTimestamp());
                    this.nalFragment.setTick(p.getTick());
                    this.nalFragment.setSession(this.session);
                } else {
                    // A continuation with no start fragment before it is discarded, because the
                    // unit cannot be rebuilt.
                    if (this.nalFragment == null) {
                        data.clear();
                        return;
                    }
                    byte[] b = data.readByteArray();
                    this.nalFragment.appendData(b);
                }

                if (fuEnd == 1) {
                    // The session is asked for the video format before a complete fragmented unit
                    // is delivered; mediaFormatReady fires only once the session reports the
                    // format created, otherwise the attempt repeats with the next unit.
                    if (!this.session.isVfdCreated()) {
                        MediaFormat vfd = this.session.getVFD(this.width, this.height);
                        if (this.session.isVfdCreated()) {
                            this.delegate.mediaFormatReady(vfd, this.session.getCurrentSI());

                        }
                    }
                    this.delegate.newNALUnit(this.nalFragment.getSampleBuffer(), this.nalFragment.isKeyFrame(), this.nalFragment.getTimestamp());
                    // Later continuations are then dropped until a new start fragment arrives.
                    this.nalFragment = null;
                }
            } else {
                // Types 0, 25 to 27, 30 and 31 are ignored, and their bytes stay in the payload.
                return;
            }

        }
        data.clear();

    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSession(MediaSession session) {
        this.session = session;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Every delivery path calls this listener.
     */
    public OnRTSPFrameListener delegate;

    public interface OnRTSPFrameListener {
        void newNALUnit(VideoFrameBuffer sampleBuffer, boolean keyFrame, long timestamp);

        void mediaFormatReady(MediaFormat mediaFormat, StreamInfo info);

        void newAudioNALUnit(AudioFrameBuffer sampleBuffer, long timestamp);

        void audioMediaFormatReady(MediaFormat mediaFormat);
    }

    /**
     * NAL unit type codes for the aggregation and fragmentation packets that processRTP
     * recognises.
     */
    public static final int STAP_A = 24;
    public static final int FU_A = 28;
    public static final int FU_B = 29;
}
