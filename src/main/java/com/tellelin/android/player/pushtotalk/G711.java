package com.tellelin.android.player.pushtotalk;

/**
 * G.711 mu-law encoder: one 8-bit code per 16-bit linear sample.
 */
public class G711 {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    private G711() {
    }

    /**
     * @param pcm16 signed 16-bit linear sample
     * @return the mu-law code (0..255)
     */
    public static int linear2ulaw(int pcm16) {
        int sign = (pcm16 >> 8) & 0x80;
        if (sign != 0) {
            pcm16 = -pcm16;
        }
        if (pcm16 > CLIP) {
            pcm16 = CLIP;
        }
        pcm16 += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (pcm16 & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm16 >> (exponent + 3)) & 0x0F;
        return ~(sign | (exponent << 4) | mantissa) & 0xFF;
    }
}
