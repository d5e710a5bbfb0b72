/*
 * Checks VoiceCodec's packet format. A 320-sample frame encodes into a 174-byte block that carries
 * a speaker id and a sequence number, and it decodes back close to the input. Blocks of the wrong
 * length, or with a changed first byte, are rejected. Room names hash with 32-bit FNV-1a, and the
 * relay header must match the bytes the test relay expects.
 */
package com.dalvavo.port;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class VoiceCodecTest {
    @Test
    public void speechComesBackCloseWithSpeakerAndSequence() {
        VoiceCodec codec = new VoiceCodec();
        short[] voice = new short[320];
        short[] heard = new short[320];
        byte[] block = new byte[174];
        // Three frames of one continuous signal, since t keeps running across frames, so any state
        // the codec carries from frame to frame is exercised.
        for (int n = 0; n < 3; n++) {
            for (int i = 0; i < voice.length; i++) {
                double t = (n * 320 + i) / 16000.0;
                voice[i] = (short) (3000 * Math.sin(2 * Math.PI * 300 * t) + 1500 * Math.sin(2 * Math.PI * 1100 * t));
            }
            // Speaker -7 shows that a negative id comes back signed. Sequences 65535, 65534 and
            // 65533 show that the full unsigned 16-bit range comes back unchanged.
            codec.encode(voice, -7, 65535 - n, block);
            assertTrue(VoiceCodec.valid(block, 0, 174));
            assertEquals(-7, VoiceCodec.speaker(block, 0));
            assertEquals(65535 - n, VoiceCodec.sequence(block, 0));
            VoiceCodec.decode(block, 0, heard);
            double error = 0;
            for (int i = 0; i < voice.length; i++) error += Math.pow(voice[i] - heard[i], 2);
            // after the first block's warm-up, within about 5 % of the signal's level
            assertTrue(Math.sqrt(error / 320) < (n == 0 ? 600 : 120));
        }
    }

    @Test
    public void strayPacketsAreNotValid() {
        byte[] block = new byte[200];
        new VoiceCodec().encode(new short[320], 1, 0, block);
        // A length one short or one long is rejected, even though the 200-byte buffer holds that
        // many bytes.
        assertFalse(VoiceCodec.valid(block, 0, 173));
        assertFalse(VoiceCodec.valid(block, 0, 175));
        // Flipping just the lowest bit of the first byte is enough to fail the check.
        block[0] ^= 1;
        assertFalse(VoiceCodec.valid(block, 0, 174));
    }

    @Test
    public void roomHashIsFnv1a() {
        // The empty string hashes to the FNV-1a 32-bit offset basis itself.
        assertEquals(0x811C9DC5, VoiceCodec.roomHash(""));
        assertEquals(0xE40C292C, VoiceCodec.roomHash("a"));
        assertEquals(0xBF9CF968, VoiceCodec.roomHash("foobar"));
    }

    @Test
    public void relayHeaderIsTheOneTestRelaySends() {
        int hash = VoiceCodec.roomHash("public");
        byte[] header = new byte[16];
        VoiceCodec.relayHeader(header, 5, hash);
        ByteBuffer expected = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian layout: magic at @0, 1 at @4, type at @5, a zero u16 at @6, a zero u32 at
        // @8, and the room hash at @12.
        expected.putInt(0x52444B4D).put((byte) 1).put((byte) 5).putShort((short) 0).putInt(0).putInt(hash);
        assertArrayEquals(expected.array(), header);
        assertEquals(hash, VoiceCodec.get32(header, 12));
        // -2 round-trips, because get32 sign-extends the top byte.
        VoiceCodec.put32(header, 0, -2);
        assertEquals(-2, VoiceCodec.get32(header, 0));
    }
}
