package com.dalvavo.port;

import java.nio.charset.StandardCharsets;

/**
 * The relay's 16-byte header, the room hash and the voice block codec.
 *
 * Relay header, little-endian, as OnlineUi.testRelay writes it:
 *
 *   @0 u32 magic   @4 u8 1   @5 u8 type   @6 u16 0   @8 u32 0   @12 u32 room hash
 *
 * A voice block is VoiceChat.BLOCK samples of 16-bit PCM, IMA ADPCM coded into VoiceChat.PACKET
 * bytes:
 *
 *   @0 u32 VOICE_MAGIC   @4 u32 speaker   @8 u16 sequence   @10 s16 predictor
 *   @12 u8 step index    @13 u8 0         @14.. two 4-bit codes per byte, low nibble first
 *
 * The encoder carries its predictor and step index from block to block; each block records the
 * ones it starts with, so every block decodes alone and a lost one does not derail the next.
 */
final class VoiceCodec {
    private static final int HEADER = 14;
    private static final int VOICE_MAGIC = 0x56444B4D;

    private static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8};

    private static final int[] STEPS = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
        307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411,
        1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
        6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350,
        22385, 24623, 27086, 29794, 32767
    };

    private int mPredictor;
    private int mIndex;

    /** 32-bit FNV-1a over the UTF-8 bytes, the same code for every player. */
    static int roomHash(String room) {
        int hash = 0x811C9DC5;
        for (byte b : room.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xFF)) * 0x01000193;
        }
        return hash;
    }

    static void relayHeader(byte[] buf, int type, int hash) {
        put32(buf, 0, VoiceChat.RELAY_MAGIC);
        buf[4] = 1;
        buf[5] = (byte) type;
        buf[6] = 0;
        buf[7] = 0;
        put32(buf, 8, 0);
        put32(buf, 12, hash);
    }

    static void put32(byte[] buf, int offset, int value) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >> 8);
        buf[offset + 2] = (byte) (value >> 16);
        buf[offset + 3] = (byte) (value >> 24);
    }

    static int get32(byte[] buf, int offset) {
        return buf[offset] & 0xFF | (buf[offset + 1] & 0xFF) << 8
                | (buf[offset + 2] & 0xFF) << 16 | buf[offset + 3] << 24;
    }

    /** Only a whole block with the voice marker and a step index in range. */
    static boolean valid(byte[] buf, int offset, int length) {
        return length == VoiceChat.PACKET && get32(buf, offset) == VOICE_MAGIC
                && (buf[offset + 12] & 0xFF) < STEPS.length;
    }

    static int speaker(byte[] buf, int offset) {
        return get32(buf, offset + 4);
    }

    /** 0..65535. */
    static int sequence(byte[] buf, int offset) {
        return buf[offset + 8] & 0xFF | (buf[offset + 9] & 0xFF) << 8;
    }

    void encode(short[] samples, int speaker, int sequence, byte[] out) {
        put32(out, 0, VOICE_MAGIC);
        put32(out, 4, speaker);
        out[8] = (byte) sequence;
        out[9] = (byte) (sequence >> 8);
        out[10] = (byte) mPredictor;
        out[11] = (byte) (mPredictor >> 8);
        out[12] = (byte) mIndex;
        out[13] = 0;
        for (int i = 0; i < VoiceChat.BLOCK; i++) {
            int step = STEPS[mIndex];
            int diff = samples[i] - mPredictor;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            if (diff >= step) {
                code |= 4;
                diff -= step;
            }
            if (diff >= step >> 1) {
                code |= 2;
                diff -= step >> 1;
            }
            if (diff >= step >> 2) {
                code |= 1;
            }
            mPredictor = predict(mPredictor, step, code);
            mIndex = nextIndex(mIndex, code);
            int at = HEADER + i / 2;
            out[at] = (byte) ((i & 1) == 0 ? code : out[at] & 0x0F | code << 4);
        }
    }

    static void decode(byte[] buf, int offset, short[] pcm) {
        int predictor = (short) (buf[offset + 10] & 0xFF | (buf[offset + 11] & 0xFF) << 8);
        int index = buf[offset + 12] & 0xFF;
        for (int i = 0; i < VoiceChat.BLOCK; i++) {
            int code = buf[offset + HEADER + i / 2] >> ((i & 1) * 4) & 0x0F;
            predictor = predict(predictor, STEPS[index], code);
            index = nextIndex(index, code);
            pcm[i] = (short) predictor;
        }
    }

    private static int predict(int predictor, int step, int code) {
        int delta = step >> 3;
        if ((code & 4) != 0) delta += step;
        if ((code & 2) != 0) delta += step >> 1;
        if ((code & 1) != 0) delta += step >> 2;
        predictor += (code & 8) != 0 ? -delta : delta;
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
    }

    private static int nextIndex(int index, int code) {
        return Math.max(0, Math.min(STEPS.length - 1, index + INDEX[code & 7]));
    }
}
