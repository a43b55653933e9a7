package com.velsarix.audio;

import static com.velsarix.audio.ErrorCode.*;

/**
 * Stand-in for the binding to the audio engine's native codec library, which is not part of this
 * source. G.711 (type 1 A-law, type 2 mu-law, ITU-T G.711) is coded for real on 16-bit
 * little-endian PCM; type 0 (PCM) and types 3 to 10, whose codecs are not here, pass their bytes
 * through unchanged. A decode with no decoder opened passes through too.
 */
public class AudioCodec {
    private static final int NO_TYPE = -1;
    private static final int PCM = 0;
    private static final int G711A = 1;
    private static final int G711U = 2;
    private static final int MAX_TYPE = 10;

    private static final int[] ALAW_SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] ULAW_SEG_END = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};
    private static final int ULAW_BIAS = 0x84;
    private static final int ULAW_CLIP = 8159;

    private int mDecoderType = NO_TYPE;
    private int mEncoderType = NO_TYPE;

    public int openAudioDecoder(int audioType) {
        if (audioType < PCM || audioType > MAX_TYPE) {
            return AUDIOENGINE_E_INVALIDTYPE;
        }
        mDecoderType = audioType;
        return AUDIOENGINE_OK;
    }

    public int openAudioEncoder(int audioType) {
        if (audioType < PCM || audioType > MAX_TYPE) {
            return AUDIOENGINE_E_INVALIDTYPE;
        }
        mEncoderType = audioType;
        return AUDIOENGINE_OK;
    }

    /**
     * @return the number of PCM bytes written to out, or a negative ErrorCode
     */
    public int decodeAudioData(byte[] in, int len, byte[] out) {
        if (mDecoderType != G711A && mDecoderType != G711U) {
            return copy(in, len, out);
        }
        if (len * 2 > out.length) {
            return AUDIOENGINE_E_OVERFLOW;
        }
        for (int i = 0; i < len; i++) {
            int pcm = mDecoderType == G711A ? alawToLinear(in[i] & 0xFF) : ulawToLinear(in[i] & 0xFF);
            out[2 * i] = (byte) pcm;
            out[2 * i + 1] = (byte) (pcm >> 8);
        }
        return len * 2;
    }

    /**
     * @return the number of encoded bytes written to out, or a negative ErrorCode
     */
    public int encodeAudioData(byte[] in, int len, byte[] out) {
        if (mEncoderType != G711A && mEncoderType != G711U) {
            return copy(in, len, out);
        }
        int samples = len / 2;
        if (samples > out.length) {
            return AUDIOENGINE_E_OVERFLOW;
        }
        for (int i = 0; i < samples; i++) {
            int pcm = (in[2 * i] & 0xFF) | (in[2 * i + 1] << 8);
            out[i] = (byte) (mEncoderType == G711A ? linearToAlaw(pcm) : linearToUlaw(pcm));
        }
        return samples;
    }

    private static int copy(byte[] in, int len, byte[] out) {
        if (len > out.length) {
            return AUDIOENGINE_E_OVERFLOW;
        }
        System.arraycopy(in, 0, out, 0, len);
        return len;
    }

    private static int segment(int value, int[] ends) {
        int seg = 0;
        while (seg < ends.length && value > ends[seg]) {
            seg++;
        }
        return seg;
    }

    private static int linearToAlaw(int pcm) {
        int mask = pcm >= 0 ? 0xD5 : 0x55;
        int magnitude = (pcm >= 0 ? pcm : ~pcm) >> 3;
        int seg = segment(magnitude, ALAW_SEG_END);
        if (seg >= 8) {
            return 0x7F ^ mask;
        }
        int mantissa = (seg < 2 ? magnitude >> 1 : magnitude >> seg) & 0x0F;
        return ((seg << 4) | mantissa) ^ mask;
    }

    private static int alawToLinear(int code) {
        code ^= 0x55;
        int seg = (code & 0x70) >> 4;
        int value = ((code & 0x0F) << 4) + (seg == 0 ? 8 : 0x108);
        if (seg > 1) {
            value <<= seg - 1;
        }
        return (code & 0x80) != 0 ? value : -value;
    }

    private static int linearToUlaw(int pcm) {
        int mask = pcm >= 0 ? 0xFF : 0x7F;
        int magnitude = Math.min(Math.abs(pcm >> 2), ULAW_CLIP) + (ULAW_BIAS >> 2);
        int seg = segment(magnitude, ULAW_SEG_END);
        if (seg >= 8) {
            return 0x7F ^ mask;
        }
        return ((seg << 4) | ((magnitude >> (seg + 1)) & 0x0F)) ^ mask;
    }

    private static int ulawToLinear(int code) {
        code = ~code;
        int value = (((code & 0x0F) << 3) + ULAW_BIAS) << ((code & 0x70) >> 4);
        return (code & 0x80) != 0 ? ULAW_BIAS - value : value - ULAW_BIAS;
    }
}
