/*
 * Parses an H.264 sequence parameter set into profile, level and displayed picture size, and pairs
 * them with a frame rate the caller supplies. fromSps reads the SPS fields in order through a
 * BitReader and discards the ones it does not need. It has to read those fields anyway, because
 * each Exp-Golomb field has a variable width and the next field can only be found by consuming it.
 * BitReader tracks a byte position, a bit offset and a run of zero bytes, and drops emulation
 * prevention bytes as it goes.
 */
package com.lanvirel.sfx100;

/**
 * What the H.264 sequence parameter set tells of a video stream.
 */
public class StreamInfo {

    private int profile;
    private int level;
    private int width;
    private int height;
    /**
     * Not part of the SPS; copied from the fromSps argument.
     */
    private float frameRate;

    public int getProfile() {
        return profile;
    }

    public int getLevel() {
        return level;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    /**
     * Reads profile, level and the cropped picture size from an SPS NAL unit (header byte
     * included). Fields that cannot be read stay 0.
     */
    static StreamInfo fromSps(byte[] sps, float frameRate) {
        StreamInfo info = new StreamInfo();
        info.frameRate = frameRate;
        try {
            BitReader r = new BitReader(sps);
            r.bits(8); // NAL header
            info.profile = r.bits(8);
            r.bits(8); // constraint flags
            info.level = r.bits(8);
            r.ue(); // seq_parameter_set_id
            // Default for profiles that carry no chroma_format_idc; a value of 1 gives crop units
            // of 2 in both directions below.
            int chroma = 1;
            int p = info.profile;
            if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128) {
                chroma = r.ue();
                if (chroma == 3) {
                    r.bits(1); // separate_colour_plane_flag
                }
                r.ue(); // bit_depth_luma
                r.ue(); // bit_depth_chroma
                r.bits(1); // qpprime_y_zero_transform_bypass_flag
                if (r.bits(1) == 1) { // seq_scaling_matrix_present_flag
                    // Only lists flagged as present are skipped. There are 8 lists, or 12 with
                    // chroma 3. The first 6 hold 16 deltas and the rest 64, and a list ends early
                    // once next becomes 0.
                    for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                        if (r.bits(1) == 1) {
                            int last = 8;
                            int next = 8;
                            for (int j = 0; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                                next = (last + r.se() + 256) % 256;
                                last = next == 0 ? last : next;
                            }
                        }
                    }
                }
            }
            r.ue(); // log2_max_frame_num_minus4
            int pocType = r.ue();
            // pocType 2 has no further fields here.
            if (pocType == 0) {
                r.ue();
            } else if (pocType == 1) {
                r.bits(1);
                r.se();
                r.se();
                int n = r.ue();
                for (int i = 0; i < n; i++) {
                    r.se();
                }
            }
            r.ue(); // max_num_ref_frames
            r.bits(1); // gaps_in_frame_num_value_allowed_flag
            // Stored minus one, so a coded 119 gives 120 macroblocks, which is 1920 pixels.
            int widthMbs = r.ue() + 1;
            int heightMapUnits = r.ue() + 1;
            int frameMbsOnly = r.bits(1);
            if (frameMbsOnly == 0) {
                r.bits(1); // mb_adaptive_frame_field_flag
            }
            r.bits(1); // direct_8x8_inference_flag
            int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
            if (r.bits(1) == 1) {
                cropLeft = r.ue();
                cropRight = r.ue();
                cropTop = r.ue();
                cropBottom = r.ue();
            }
            // Crop offsets count in units, not pixels. Example: a picture coded as 1920x1088 with
            // chroma 1, frameMbsOnly 1 and cropBottom 4 gives cropY 2 and height 68*16 - 8 = 1080.
            int cropX = chroma == 1 || chroma == 2 ? 2 : 1;
            int cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
            info.width = widthMbs * 16 - (cropLeft + cropRight) * cropX;
            // With frameMbsOnly 0 the map units are field pairs, so the height in macroblocks
            // doubles.
            info.height = (2 - frameMbsOnly) * heightMapUnits * 16 - (cropTop + cropBottom) * cropY;
        } catch (RuntimeException e) {
            info.width = 0;
            info.height = 0;
        }
        return info;
    }

    /**
     * Reads bits and Exp-Golomb codes, skipping emulation prevention bytes (00 00 03).
     */
    private static class BitReader {
        private final byte[] data;
        private int pos;
        private int bit;
        /**
         * Count of consecutive zero bytes just read; two of them followed by a 3 mark an emulation
         * prevention byte.
         */
        private int zeros;

        BitReader(byte[] data) {
            this.data = data;
        }

        int bits(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                // Checked only when a new byte starts, so the skip and the zero count happen once
                // per byte.
                if (bit == 0) {
                    if (zeros >= 2 && data[pos] == 3) {
                        pos++;
                        zeros = 0;
                    }
                    zeros = data[pos] == 0 ? zeros + 1 : 0;
                }
                v = (v << 1) | ((data[pos] >> (7 - bit)) & 1);
                if (++bit == 8) {
                    bit = 0;
                    pos++;
                }
            }
            return v;
        }

        int ue() {
            int leading = 0;
            while (bits(1) == 0) {
                leading++;
            }
            // Example: the bits 00111 give leading 2 and suffix 11 = 3, so the result is 3 + 3 =
            // 6.
            return (1 << leading) - 1 + bits(leading);
        }

        int se() {
            int k = ue();
            // Maps 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
